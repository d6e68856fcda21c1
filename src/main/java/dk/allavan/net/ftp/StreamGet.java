package dk.allavan.net.ftp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;

// A StreamGet will be instantiated when we want to start getting a file.
// We present the local file f, and the name of the remote one.
public class StreamGet extends StreamTransfer
{
    public StreamGet (Ftp ftp, File f, String remoteName)
    {
	super (ftp, f, remoteName, new StringBuffer ("RETR ").append (remoteName).toString ());
    }

    protected void before () throws IOException
    {
	raf = new RandomAccessFile (localFile, "rw");
	// On restart, total, the bytes received, is the REST offset, and writing goes on at the end of
	// the bytes held: in ASCII mode the local file is shorter than what came over the wire.
	if (restart)
	{
	    raf.seek (raf.length ());
	    ftp.command (new StringBuffer ("REST ").append (total).toString ());
	}
    }
	
    protected void doIt () throws IOException
    {
	InputStream is = null;
	try
	{
	    is = dataSocket.getInputStream ();
	    // A "rw" RandomAccessFile does not truncate, so a replace empties the local file here, once
	    // the server sends the new one, and a refused get keeps it.
	    if (!restart)
		raf.setLength (0);

	    // Prepare for a get.
	    state = new TransferEvent (ftp, TransferEvent.GET,
				       remoteName, getHostFileSize ());
	    // The rate then counts only the bytes moved in this session.
	    if (restart)
		state.setStartsize (total);
	    start = System.currentTimeMillis ();
	    lastEvent = start;
	    ftp.fireTransferStartedEvent (state);

	    try
	    {
		// A file get. Anything else is Ftp errors and such,
		// which we'll let propagate
		char type = ftp.getType ();
		// Type 'A' rewrites line endings; every other type copies bytes unchanged.
		if (type == 'A')
		    asciiGet (is);
		else
		    binaryGet (is);
	    }
	    catch (SocketException e)
	    {
		// If we're not doing an abort, it is an "uncaught" exn.
		if (!aborted)
		    throw e;
	    }
	
	    // Update the last event, because we are done.
	    state.update (total, System.currentTimeMillis () - start);
	    state.setState (aborted ? TransferEvent.ABORTED :
			    TransferEvent.COMPLETED);
	    ftp.fireTransferEndedEvent (state);
	}
	finally
	{
	    // Both are closed even when the copy throws.
	    if (raf != null)
		raf.close ();
	    if (is != null)
		is.close ();
	}
    }

    protected void binaryGet (InputStream is) throws IOException
    {
	int read = 0;
	byte [] data = new byte [ftp.getBufferSize ()];
	// Everything is data pass right through...fast.
	while ((read = is.read (data)) > -1)
	{
	    raf.write (data, 0, read);
	    total += read;
	    // Progress events fire at most once per PROGRESS_INTERVAL (1000 ms).
	    if (System.currentTimeMillis () > lastEvent + Transfer.PROGRESS_INTERVAL)
	    {
		lastEvent = System.currentTimeMillis ();
		state.update (total, lastEvent - start);
		ftp.fireTransferProgressEvent (state);
	    }
	}
    }

    // An optimized ascii get: CR becomes the local line separator, LF is dropped
    protected void asciiGet (InputStream is) throws IOException
    {
	int read = 0;
	byte [] data = new byte [ftp.getBufferSize ()];

	while ((read = is.read (data)) > -1)
	{
	    int offset = 0;
	    int count = 0;
	    for (int i = 0; i < read; i++)
	    {
		switch (data [i])
		{
		// Example: "a\r\nb" writes "a", then LINESEP, then "b". The CR flushes the pending run and
		// the LF after it is skipped.
		case Transfer.CR:
		    if (count > 0)
			raf.write (data, offset, count);
		    raf.write (Transfer.LINESEP);
		    count = 0;
		    break;
		// An LF is dropped: it ends the pending run, which is written without it.
		case Transfer.LF:
		    if (count > 0)
			raf.write (data, offset, count);
		    count = 0;
		    break;
		default:
		    // offset marks the first byte of the current run, so each run is written with one
		    // call.
		    if (count++ == 0)
			offset = i;
		    break;
		}	// switch
	    }	// for
	    if (count > 0)
		raf.write (data, offset, count);
	    // total counts bytes received, not bytes written, so in ASCII mode it can exceed the local
	    // file's length.
	    total += read;
	    if (System.currentTimeMillis () > lastEvent + Transfer.PROGRESS_INTERVAL)
	    {
		lastEvent = System.currentTimeMillis ();
		state.update (total, lastEvent - start);
		ftp.fireTransferProgressEvent (state);
	    }
	}
    }
}
