package dk.allavan.net.ftp;

import dk.allavan.net.FtpError;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;

// This one takes a File object of the local file, and the
// name of the remote file.
public class StreamPut extends StreamTransfer
{
    public StreamPut (Ftp ftp, File f, String remoteName,
		      boolean append)
    {
	// append selects APPE; otherwise STOR replaces the remote file.
	super (ftp, f, remoteName,
	       new StringBuffer (append ? "APPE " : "STOR ")
	       .append (remoteName).toString ());
    }

    public StreamPut (Ftp ftp, File f, boolean append)
    {
	// The remote name defaults to the local file's name.
	this (ftp, f, f.getName (), append);
    }

    protected void before () throws FtpError, IOException
    {
	// On a restart, continue from the size of the file already on the
	// server.
	raf = new RandomAccessFile (localFile, "r");
	if (restart)
	{
	    // The server's size is the resume offset, so only the tail of the local file is sent.
	    total = ftp.size (remoteName);
	    raf.seek (total);
	    ftp.command (new StringBuffer ("REST ").append (total).toString ());
	}
    }

    protected void doIt () throws IOException
    {
	OutputStream os = null;

	try
	{
	    os = dataSocket.getOutputStream ();

	    // Prepare for a put.
	    state = new TransferEvent (ftp, TransferEvent.PUT,
					localFile.getName (), localFile.length ());
	    if (restart)
		state.setStartsize (total); // already on the server
	    start = System.currentTimeMillis ();
	    lastEvent = start;
	    ftp.fireTransferStartedEvent (state);
	
	    try
	    {
		// A file put. Anything else is Ftp errors and such,
		// which we'll let propagate
		char type = ftp.getType ();
		if (type == 'A')
		    asciiPut (os);
		else
		    binaryPut (os);
	    }
	    catch (SocketException e)
	    {
		// If we're not doing an abort, it is an "uncaught" exn.
		if (!aborted)
		    throw e;
	    }
	
	    // Update the last event, because we are done.
	    state.update (total, System.currentTimeMillis () - start);
	    state.setState (aborted ? TransferEvent.ABORTED : TransferEvent.COMPLETED);
	    ftp.fireTransferEndedEvent (state);
	
	    // Only close the socket here if we were not aborted.
	    if (!aborted)
	    {
		dataSocket.close ();
		dataSocket = null;
	    }
	}
	finally
	{
	    if (os != null)
		os.close ();
	    if (raf != null)
		raf.close ();
	}
    }

    protected void binaryPut (OutputStream os) throws IOException
    {
	int read = -1;
	byte [] data = new byte [ftp.getBufferSize ()];
	// Everything is data pass right through...fast.
	while ((read = raf.read (data)) > -1)
	{
	    os.write (data, 0, read);
	    total += read;
	    if (System.currentTimeMillis () > lastEvent + Transfer.PROGRESS_INTERVAL)
	    {
		lastEvent = System.currentTimeMillis ();
		state.update (total, lastEvent - start);
		ftp.fireTransferProgressEvent (state);
	    }
	}
    }

    protected void asciiPut (OutputStream os) throws IOException
    {
	int b;
	BufferedOutputStream bos = null;
	try
	{
	    bos = new BufferedOutputStream (os);
	    // Input is read a byte at a time; only the socket side is buffered.
	    b = raf.read ();
	    while (b != -1)
	    {
		switch (b)
		{
		// Example: local "a\nb" sends "a\r\nb", and total grows by 2 for the LF. Progress is
		// checked only at line ends.
		case Transfer.LF: // assume local files should end in \r\n
		    bos.write (Transfer.CRLF);
		    total += 2;
		    if (System.currentTimeMillis () > lastEvent + Transfer.PROGRESS_INTERVAL)
		    {
			lastEvent = System.currentTimeMillis ();
			state.update (total, lastEvent - start);
			ftp.fireTransferProgressEvent (state);
		    }
		    break;
		// Because CR is dropped, a local "a\r\nb" is also sent as "a\r\nb".
		case Transfer.CR: // drop '\r' silently
		    break;
		default: // For everything else, just pass data
		    bos.write (b);
		    total++;
		    break;
		}	// switch
		b = raf.read ();
	    }	// while
	}
	finally
	{
	    // Closing bos flushes its buffer and closes os with it.
	    if (bos != null)
		bos.close ();
	}
    }

}
