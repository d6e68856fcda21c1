package dk.allavan.net.ftp;

import dk.allavan.net.FtpError;
import dk.allavan.net.FtpReply;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class Transfer
{
    protected static final int CR = 0x0d;
    protected static final int LF = 0x0a;

    /**
     * CRLF is the line ending on the wire in ASCII mode.
     */
    static final byte [] CRLF = {CR, LF};
    /**
     * LINESEP is the platform line ending, written to local files.
     */
    protected static final byte [] LINESEP = System.getProperty ("line.separator", "\n").getBytes ();

    protected static final int PROGRESS_INTERVAL = 1000;

    protected Ftp ftp;
    protected volatile Socket dataSocket; // the real deal for handling data transfer
    protected String command;
    protected volatile boolean aborted; // true if we abort

    TransferEvent state;

    public Transfer (Ftp ftp, String command)
    {
	this.ftp = ftp;
	this.command = command;
    }

    public void start () throws FtpError, IOException
    {
	aborted = false;
	ServerSocket acceptSocket = null; // for opening up socket
	try
	{	
	    // PORT clears the server's restart marker, so before() runs after it: a REST it sends
	    // must come right before the transfer command. accept waits until the server connects.
	    acceptSocket = openDataConnection ();
	    before ();
	    ftp.command (command);
	    dataSocket = acceptSocket.accept ();
	    int timeout = ftp.getTimeout ();
	    // A timeout of zero or less leaves reads with no timeout.
	    if (timeout > 0)
		dataSocket.setSoTimeout (timeout);
	
	    doIt ();
	
	    // If abort() was called (e.g. from another thread) while doIt()
	    // ran, tell the server to abort as well.
	    if (aborted)
		checkAborted ();
	
	    // A negative reply (4xx or 5xx) to the transfer is an error.
	    ftp.readReply ();
	    int type = ftp.getReply ().getType ();
	    if ((type == FtpReply.TRANSIENT_NEGATIVE) || (type == FtpReply.PERMANENT_NEGATIVE))
		throw new FtpError (ftp.getReply ());
	    after ();
	}
	finally
	{
	    // dataSocket may already be null after abort() or a completed put, and is read once, as
	    // abort() may clear it meanwhile.
	    Socket socket = dataSocket;
	    if (socket != null)
		socket.close ();
	    if (acceptSocket != null)
		acceptSocket.close ();
	}
    }

    public void abort ()
    {
	// Abort the transfer by closing the data socket. The thread running
	// the transfer will then get some kind of exception.
	aborted = true;
	try
	{
	    // If called before accept, dataSocket is null; the catch also swallows that.
	    dataSocket.close ();
	}
	catch (Exception e)
	{
	}
	dataSocket = null;
    }
    
    protected ServerSocket openDataConnection ()
	throws FtpError, IOException
    {
	// Open a listening socket and tell the server where to connect with PORT.
	ServerSocket acceptSocket = new ServerSocket (0);
	int timeout = ftp.getTimeout ();
	if (timeout > 0)
	    acceptSocket.setSoTimeout (timeout);
		
	// The server connects back to the address the control connection uses.
	String ip = ftp.controlSocket.getLocalAddress ().getHostAddress ();
	int port = acceptSocket.getLocalPort ();
	ftp.command (new StringBuffer ("PORT ")
	.append (ip.replace ('.', ',')).append (",")
	.append ((port & 0xff00) >> 8).append (",")
	.append (port & 0x00ff)
	.toString ());

	 return acceptSocket;
    }	

    protected void before () throws FtpError, IOException
    {
    }

    protected void after () throws FtpError, IOException
    {
    }

    protected abstract void doIt () throws IOException;

    protected void checkAborted () throws FtpError, IOException
    {
	if (aborted)
	{
	    try
	    {
		// An error reply to ABOR is ignored so that start() still reads the transfer reply.
		ftp.command ("ABOR");
	    }
	    catch (FtpError e)
	    {
	    }
	}
    }
}
