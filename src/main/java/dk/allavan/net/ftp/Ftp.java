package dk.allavan.net.ftp;

import dk.allavan.net.FtpClient;
import dk.allavan.net.FtpError;
import dk.allavan.net.FtpReply;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * FTP client which works as Java Bean.
 *
 * <h2>Usage</h2>
 * To run a FTP conversation with a remote server the following steps are
 * required:
 * <ol>
 *  <li>Get an instance of an <code>Ftp</code> object.</li>
 *  <li>Make it connect to the remote host.</li>
 *  <li>Login specifying username and password etc</li>
 *  <li>Run commands such as <code>dir</code> or <code>get</code></li>
 *  <li>Finally disconnect.</li>
 * </ol>
 *
 * <p>The <code>Ftp</code> class can be used as Java Bean, hence it is
 * serializable.</p>
 *
 * <h3>Example</h3>
 * This example connects to the remote host, logs in and logs out again.
 * <pre><code>
 *   try
 *       {
 *           Ftp ftp = new Ftp();
 *           ftp.connect(host);
 *           ftp.login(user, password);
 *           ftp.logout();
 *           ftp.disconnect();
 *       }
 *   catch (Exception e)
 *       {
 *           ...
 *       }
 * </code></pre>
 *
 * <h2>Design</h2>
 *
 * <b>Class design notes</b>
 * <p>This class controls the FTP protocol text command and reply
 * communication with the remote host. The {@link dk.allavan.net.ftp.Transfer}
 * class takes care of sending and receiving data through the data connection.</p>
 * <p>The class is designed as Java Bean.</p>
 */
public class Ftp implements FtpClient, Serializable
{
    /**
     * Bound property name. Unsigned integer. Default 21.
     *
     * @see #getPort
     * @see #setPort
     */
    public final static String PORT = "port";


    /**
     * Bound property name. Integer. Default 4096.
     *
     * @see #getBufferSize
     * @see #setBufferSize
     */
    public final static String BUFFER_SIZE = "bufferSize";


    /**
     * Bound property name. Boolean.
     *
     * @see #isConnected
     */
    public final static String CONNECTED = "connected";


    /**
     * Bound property name. String.
     *
     * @see #getHost
     * @see #setHost
     */
    public final static String HOST = "host";


    /**
     * Bound property name. String.
     *
     * @see #getPassword
     * @see #setPassword
     */
    public final static String PASSWORD = "password";


    /**
     * Bound property name. Integer.
     *
     * @see #getTimeout
     * @see #setTimeout
     */
    public final static String TIMEOUT = "timeout";


    /**
     * Bound property name. Boolean.
     *
     * @see #getTrace
     * @see #setTrace
     */
    public final static String TRACE = "trace";


    /**
     * Bound property name. PrintWriter.
     *
     * @see #getTraceDestination
     * @see #setTraceDestination
     */
    public final static String TRACE_DESTINATION = "traceDestination";


    /**
     * Bound property name. Character.
     *
     * @see #getType
     * @see #setType
     */
    public final static String TYPE = "type";


    /**
     * Bound property name. String.
     *
     * @see #getUser
     * @see #setUser
     */
    public final static String USER = "user";


    /**
     * Character sequence which signals end-of-line on all text
     * transfered over the FTP sockets.
     */
    protected static final String CRLF = "\r\n";


    /**
     * Formatter for the date format used by the MDTM command.
     */
    protected static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss z");


    /**
     * FTP port is a standard designation (21 unless some other value
     * set using {@link #setPort}).
     */
    protected int port = 21;


    /**
     * Hostname of the remote host.
     */
    protected String host = "";
    
    
    /**
     * The username to login as.
     */
    protected String user = "anonymous";


    /**
     * The user's password. Warning: the password could be seen
     * in a memory dump!
     */
    protected String password = "";


    /**
     * The account.
     */
    protected String account = "";


    /**
     * Flag indicating if the client is connected to the remote host.
     * Should be set when control connection is opened, cleared when it is
     * closed.
     */
    protected transient boolean connected = false;


    /**
     * Buffer size for sending/receiving data through FTP sockets.
     */
    protected int bufferSize = 4096;


    /**
     * Timeout for control socket listening and data socket reading. Indicates
     * the maximum time a communication thread will wait for socket events.
     */
    protected int timeout;


    /**
     * Transfer type. Default ASCII.
     *
     * @see #ASCII
     * @see #IMAGE
     * @see #BINARY
     */
    protected char type = ASCII;


    /**
     * The field must be set true while connected to write
     * all sent and received commands and data to
     * the trace destination.
     *
     * @see #connect(String)
     * @see #disconnect
     * @see #setTraceDestination
     */
    protected boolean trace = false;


    /**
     * Output stream for trace data.
     *
     * @see #setTrace
     * @see #setTraceDestination
     */
    protected transient PrintWriter traceDestination =
    new PrintWriter(System.out, true);


    /**
     * Current reply from the server or the last if no reply expected.
     */
    protected transient FtpReply reply;


    /**
     * TCP/IP socket for the control connection.
     */
    protected transient Socket controlSocket;


    /**
     * Line oriented reader for reading the control connection.
     * Instances are created when connecting by {@link #connect(String)} and
     * closed when disconnecting by {@link #disconnect()}.
     * The reader is used in the internal method {@link #readReply} only.
     */
    protected transient BufferedReader controlIn;


    /**
     * Stream writer for writing text to the control connection
     * socket. Instances are created when connecting by {@link #connect(String)} and
     * closed when disconnecting by {@link #disconnect()}.
     */
    protected transient OutputStreamWriter controlOut;


    /**
     * The current or last transfer (STOR/RETR/NLST/LIST).
     */
    protected transient Transfer transfer;


    /*------------------------------------------------------------------------
     * Java Bean accessors and modifiers.
     *----------------------------------------------------------------------*/

    /**
     * Set TCP/IP port used for the control connection. This may only be changed
     * while disconnected (before {@link #connect}).
     *
     * @param p port number
     */
    public void setPort(int p)
    {
        if (p != port)
            {
                int old = port;
                // Takes effect at the next connect; an open control socket keeps its port.
                port = p;
                changes.firePropertyChange(PORT, new Integer(old), new Integer(port));
            }
    }


    /**
     * Get the TCP/IP port used for the control connection.
     */
    public int getPort()
    {
        return port;
    }


    /**
     * Set bufferSize (integer) property.
     */
    public void setBufferSize(int i)
    {
        if (i != bufferSize)
            {
                int old = bufferSize;
                bufferSize = i;
                changes.firePropertyChange(BUFFER_SIZE, new Integer(old), new Integer(bufferSize));
            }
    }


    /**
     * Get bufferSize (integer) property.
     */
    public int getBufferSize()
    {
        return bufferSize;
    }


    /**
     * Set timeout for control socket listening
     * and data socket reading.
     *
     * @see #getTimeout
     */
    public synchronized void setTimeout(int t) throws SocketException
    {
        if (timeout != t)
            {
                int old = timeout;
                timeout = t;
                changes.firePropertyChange(TIMEOUT, new Integer(old), new Integer(t));
                // A live control socket gets the new timeout at once; otherwise connect applies
                // it, but only when it is above 0. Zero means reads never time out.
                if (controlSocket != null)
                    controlSocket.setSoTimeout(t);
            }
    }


    /**
     * Get timeout for control socket listening
     * and data socket reading.
     *
     * @see #setTimeout
     */
    public int getTimeout()
    {
        return timeout;
    }


    /**
     * Set name or IP address of the remote host.
     *
     * @see #connect()
     */
    public void setHost(String h)
    {
        // A null argument throws NullPointerException here; an equal value fires no event. The
        // same holds for setUser and setPassword.
        if (!h.equals(host))
            {
                String old = host;
                host = h;
                changes.firePropertyChange(HOST, old, host);
            }
    }


    /**
     * Get name or IP address of the remote host.
     */
    public String getHost()
    {
        return host;
    }


    /**
     * Set user.
     *
     * @see #login()
     */
    public void setUser(String u)
    {
        if (!u.equals(user))
            {
                String old = user;
                user = u;
                changes.firePropertyChange(USER, old, user);
            }
    }


    /**
     * Get user.
     */
    public String getUser()
    {
        return user;
    }


    /**
     * Set password.
     *
     * @see #login()
     */
    public void setPassword(String p)
    {
        if (!p.equals(password))
            {
                String old = password;
                password = p;
                changes.firePropertyChange(PASSWORD, old, password);
            }
    }


    /**
     * Get password.
     */
    public String getPassword()
    {
        return password;
    }


    /**
     * Set trace ON/OFF.
     *
     * @see #setTraceDestination
     * @see #getTrace
     */
    public void setTrace(boolean b)
    {
        if (trace != b)
            {
                trace = b;
                // Only reached on a real change, so the old value is the negation of the new one.
                changes.firePropertyChange(TRACE, new Boolean(!trace), new Boolean(trace));
            }
    }


    /**
     * Get trace flag.
     */
    public boolean getTrace()
    {
        return trace;
    }


    /**
     * Set stream to which to write data during tracing.
     * Default is System.out.
     *
     * @param out   the output stream
     * @see #setTrace
     * @see #getTraceDestination
     */
    public void setTraceDestination(PrintWriter out)
    {
        // Compared by identity, so any different writer fires an event.
        if (traceDestination != out)
            {
                PrintWriter old = traceDestination;
                traceDestination = out;
                changes.firePropertyChange(TRACE_DESTINATION, old, traceDestination);
            }
    }


    /**
     * Get PrintWriter to which to write data during tracing.
     *
     * @see #setTraceDestination
     * @see #getTrace
     */
    public PrintWriter getTraceDestination()
    {
        return traceDestination;
    }


    /**
     * Restore a saved bean. The trace destination is not saved, so it is
     * the default, System.out, again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        traceDestination = new PrintWriter(System.out, true);
    }


    /*------------------------------------------------------------------------
     * Public methods.
     *----------------------------------------------------------------------*/

    /**
     * Establish control connection with the remote host previously set using
     * {@link #setHost}. This method creates and initializes
     * a control socket as well as its input/output streams.
     *
     * @exception UnknownHostException
     *            the host name has not been set or could not be resolved
     * @exception IOException
     *            I/O error during the control socket
     *            opening or during reading the reply.
     * @see #getHost
     * @see #isConnected
     * @see #login()
     */
    public synchronized void connect() throws UnknownHostException, IOException
    {
        connect(host);
    }


    /**
     * Establish control connection with a remote host.
     *
     * @param h name of the remote host.
     */
    public synchronized void connect(String h) throws UnknownHostException, IOException
    {
        /* If old connection exists disconnect to clean-up resources
         */
        if (isConnected())
            disconnect();

        // Fires a HOST event before any socket exists, so a failed connect still leaves the host
        // changed.
        setHost(h);

        if (trace==true)
            traceDestination.println(" --> Connecting to "+h);

        // port is read here, so setPort must be called before connect.
        controlSocket = new Socket(h, port);

        if (timeout > 0)
            controlSocket.setSoTimeout(timeout);

        controlIn =
            new BufferedReader(new InputStreamReader(controlSocket.getInputStream()));
        controlOut = new OutputStreamWriter(controlSocket.getOutputStream());

        // Reads the greeting directly rather than through command(), because command() treats the
        // client as disconnected until the flag below is set.
        readReply();

        connected = true;
        // The old value is always false, even on a reconnect, because any earlier connection was
        // closed above.
        changes.firePropertyChange(CONNECTED, new Boolean(false), new Boolean(true));
    }


    /**
     * Check if this client is connected to the remote host.
     */
    public boolean isConnected()
    {
        return connected;
    }


    /**
     * Disconnect from remote host and free resources.
     * Can be called any state in order to fully reset this client.
     *
     * <p>The method releases the following resources (in order):</p>
     * <ol>
     *   <li>Set internal connected flag false.</li>
     *   <li>Close control reader.</li>
     *   <li>Close control writer.</li>
     *   <li>Close control socket.</li>
     * </ol>
     *
     * @see #isConnected
     * @see #connect()
     */
    public synchronized void disconnect() throws IOException
    {
        // Cleared first, with a CONNECTED event only when it was set. Each resource is nulled after
        // closing, so a second call skips the closes.
        if (connected)
            {
                connected = false;
                changes.firePropertyChange(CONNECTED, new Boolean(true), new Boolean(false));
            }
        
        if (controlIn != null)
            {
                controlIn.close();
                controlIn = null;
            }
        if (controlOut != null)
            {
                controlOut.close();
                controlOut = null;
            }
        if (controlSocket != null)
            {
                controlSocket.close();
                controlSocket = null;
            }
    }


    /**
     * Log-in to remote host using user and password previously
     * set by {@link #setUser}/{@link #setPassword}.
     * This method sends the USER, PASS and ACCT commands depending on
     * the server response.
     *
     * @exception FtpError  Reply code 4xx or 5xx is returned.
     * @exception IOException
     * @see #setUser
     * @see #setPassword
     * @see #login
     * @see #logout
     */
    public synchronized void login() throws FtpError, IOException
    {
        login(user, password, account);
    }


    /**
     * Log-in to remote host with a user and password. This methods set
     * the user and password properties.
     *
     * <p>This method sends the USER, PASS and ACCT commands depending on
     * the server response.</p>
     *
     * @param u user
     * @param p password
     *
     * @exception FtpError  Reply code 4xx or 5xx is returned.
     * @exception IOException
     */
    public synchronized void login(String u, String p) throws FtpError, IOException
    {
        login(u, p, "");
    }


    /**
     * Log-in to remote host with a user, password and account. This methods
     * also set the user, password and account properties.
     *
     * @param u user
     * @param p password
     * @param a account
     *
     * @exception FtpError
     *            Reply code 4xx or 5xx is returned
     * @exception IOException
     *            IO error occured while reading reply from the server
     * @see #connect
     * @see #logout
     */
    public synchronized void login(String u, String p, String a) throws FtpError, IOException
    {
        // The properties are set through their setters, so USER and PASSWORD events fire, and the
        // new values stay even if the login fails.
        setUser(u);
        setPassword(p);
        account = a;
        command("USER "+u);
        // PASS is sent only after a 3xx reply to USER, and ACCT only after a 3xx reply to PASS. A
        // 2xx reply ends the login early as success, and 4xx or 5xx replies throw from command().
        if (getReply().getType() == FtpReply.POSITIVE_INTERMEDIATE)
            {
                command("PASS "+p);
                if (getReply().getType() == FtpReply.POSITIVE_INTERMEDIATE)
                    command("ACCT "+a);
            }
    }


    /**
     * Disconnect from FTP server. Sends the standard QUIT command
     * which closes the control connection after sending a reply. It does
     * not release or free resources.
     *
     * @see #connect
     * @see #login
     */
    public synchronized void logout() throws FtpError, IOException
    {
        // Sends QUIT only; the socket and streams stay open until disconnect() is called.
        command("QUIT");
    }


    /**
     * Get directory listing of the current directory. The method first sets the
     * ASCII transfer type and then executes the LIST server-side command.
     *
     * @return  list of strings - one per line
     * @see #dir(String)
     * @see #list()
     * @see #list(String)
     * @see #getType
     * @see #setType
     * @see #ASCII
     */
    public synchronized String[] dir() throws FtpError, IOException
    {
        return getList(null, true);
    }


    /**
     * Get directory listing of a directory. The method first sets the
     * ASCII transfer type and then executes the LIST server-side command.
     *
     * @param path    specifies the path of the directory to list
     * @return        list of strings - one per line
     * @see #dir()
     * @see #list()
     * @see #list(String)
     * @see #getType
     * @see #setType(char)
     * @see #ASCII
     */
    public synchronized String[] dir(String path) throws FtpError, IOException
    {
        return getList(path, true);
    }


    /**
     * Get nominal listing of the current directory. The exact format is server
     * dependent. The method first sets the
     * ASCII transfer type and then executes the NLST server-side command.
     * While the <code>dir()</code> methods return a listing which may include
     * attributes, <code>list()</code> methods return only a list of files.
     *
     * @return list of strings - one per line
     * @see #list(String)
     * @see #dir()
     * @see #dir(String)
     * @see #getType
     * @see #setType(char)
     * @see #ASCII
     */
    public synchronized String[] list() throws FtpError, IOException
    {
        return getList(null, false);
    }


    /**
     * Get a nominal list of directory contents. The method first sets the
     * ASCII transfer type and then executes the NLST server-side command.
     * While the <code>dir()</code> methods return a listing which may include
     * attributes, <code>list()</code> methods return only a list of files.
     *
     * @param path    specifies the path of the directory to list
     * @return        list of strings - one per line
     * @see #list()
     * @see #dir()
     * @see #dir(String)
     * @see #getType
     * @see #setType(char)
     * @see #ASCII
     */
    public synchronized String[] list(String path) throws FtpError, IOException
    {
        return getList(path, false);
    }


    /**
     * Get listing of the server. The method sets the ASCII
     * transfer type, requests the data connection from the remote host
     * and then issues the command.
     *
     * @param path    path of the files to list
     * @param longForm  false: nominal listing, true: full listing
     * @return  list of files
     * @exception FtpError
     *            Reply code 4xx or 5xx is returned
     * @see #list()
     * @see #dir()
     */
    protected synchronized String[] getList(String path, boolean longForm)
        throws FtpError, IOException
    {
        // Kept in the field so that abort() from another thread can reach a running listing.
        transfer = new ListTransfer(this, path, longForm);
        return ((ListTransfer)transfer).getList();
    }


    /**
     * Change the working directory.
     *
     * @param path  path of the new directory as a syntactical path name
     *              (e.g. "/usr/local" or "xyz"), <code>..</code> is
     *              interpreted as upper level directory.
     */
    public synchronized void cd(String path) throws FtpError, IOException
    {
        // Only the exact string ".." maps to CDUP; anything else, including "../x", goes out as
        // CWD.
        command(path.equals("..") ? "CDUP" : "CWD "+path);
    }


    /**
     * Get the name of the working directory. The real format depends
     * on the server host. If an error occurrs the method
     * throws an error instead of returning null.
     *
     * @return  path of the working directory
     */
    public synchronized String pwd() throws FtpError, IOException
    {
        command("PWD");
        String msg = getReply().getMessage();
        // Expects the reply text to begin with the quoted directory, e.g. "\"/home/u\" is cwd"
        // yields /home/u. Without a closing quote, substring throws
        // StringIndexOutOfBoundsException.
        return msg.substring(1,  msg.indexOf('\"',1));
    }


    /**
     * Set transfer type to either ASCII or IMAGE. Sends the FTP command TYPE
     * only if connected to the FTP server and the value is known.
     * If the type is set to one of the supported types then save
     * the type property and send TYPE A or TYPE I.
     *
     * <p>Types supported by this implementation:</p>
     * <ul>
     * <li><code>ASCII</code></li>
     * <li><code>BINARY</code> (==<code>IMAGE</code>)</li>
     * </ul>
     *
     * @param t ASCII, BINARY, IMAGE (for unknown types the type
     *          is NOT changed).
     * @see #getType
     * @see #ASCII
     * @see #IMAGE
     * @see #BINARY
     */
    public synchronized void setType(char t) throws FtpError, IOException
    {
        // Other letters are ignored, with no error and no TYPE command.
        if (t==ASCII || t==IMAGE)
            {
                if (type != t)
                    {
                        char old = type;
                        // The property changes before the server is asked, so an FtpError from
                        // TYPE still leaves the new value stored.
                        type = t;
                        changes.firePropertyChange(TYPE, new Character(old), new Character(type));
                    }
                // TYPE is sent even when the value did not change. While disconnected, only the
                // property changes.
                if (isConnected())
                    command("TYPE "+type);
            }
    }


    /**
     * Get transfer type.
     * @see #ASCII
     * @see #IMAGE
     * @see #setType
     */
    public char getType()
    {
        return type;
    }


    /**
     * Setup a Transfer object to retrieve a file from the remote host.
     * The transfer is started immediately.
     *
     * @param remoteName    the path of the file to get
     * @see #transfer
     * @see #restart
     * @see #isRestartable
     */
    public synchronized void get(String remoteName) throws FtpError, IOException
    {
        get(remoteName, remoteName);
    }


    /**
     * Setup a Transfer object to retrieve a file from the remote host.
     * The transfer is started immediately.
     *
     * @param remoteName    the path of the file to get
     * @param localName     name of file into which to place data
     * @see #transfer
     * @see #restart
     * @see #isRestartable
     */
    public synchronized void get(String remoteName, String localName) throws FtpError, IOException
    {
        // The new transfer replaces the previous one, so isRestartable and restart then refer to
        // this one.
        transfer = new StreamGet(this, new File(localName), remoteName);
        transfer.start();
    }


    /**
     * Set up a Transfer object to store a file on the remote host
     * under the local file's name. The transfer is started immediately.
     *
     * @param localName name of local file to send
     * @see #transfer
     * @see #restart
     * @see #isRestartable
     */
    public synchronized void put(String localName) throws FtpError, IOException
    {
        // The remote name is the last path element, e.g. "/tmp/a.txt" is stored as "a.txt".
        put(localName, new File(localName).getName(), false);
    }


    /**
     * Set up a Transfer object to store a file on the remote host
     * under the local file's name. The transfer is started immediately.
     *
     * @param localName         name of local file to send
     * @param restart           restart flag passed on to the transfer
     * @see #transfer
     * @see #restart
     * @see #isRestartable
     */
    public synchronized void put(String localName, boolean restart) throws FtpError, IOException
    {
        put(localName, new File(localName).getName(), restart);
    }


    /**
     * Setup a Transfer object to put a file on the remote host.
     * The transfer is started immediately.
     *
     * @param localName         the path of the local file to send
     * @param remoteName        name of remote file into which to place data
     * @param restart           restart flag passed on to the transfer
     * @see #transfer
     * @see #restart
     * @see #isRestartable
     */
    public synchronized void put(String localName, String remoteName, boolean restart)
        throws FtpError, IOException
    {
        transfer = new StreamPut(this, new File(localName), remoteName, restart);
        transfer.start();
    }


    /**
     * Checks if last transfer is restartable.
     * @see #restart
     */
    public synchronized boolean isRestartable()
    {
        // Listings are not FileTransfers, so after dir() or list() this is false.
        if (transfer != null && transfer instanceof FileTransfer)
            return ((FileTransfer)transfer).isRestartable();
        else
            return false;
    }


    /**
     * Restarts last stream transfer.
     * @see #transfer
     * @see #get
     * @see #put
     * @see #isRestartable
     */
    public synchronized void restart() throws FtpError, IOException
    {
        if (transfer != null && transfer instanceof FileTransfer)
            ((FileTransfer)transfer).restart();
    }


    /**
     * Rename file on the remote host.
     */
    public synchronized void rename(String from, String to) throws FtpError, IOException
    {
        // RNTO is sent only if RNFR was not refused, since command() throws on 4xx and 5xx.
        command("RNFR "+from);
        command("RNTO "+to);
    }


    /**
     * Delete file on the remote host.
     */
    public synchronized void delete(String remote) throws FtpError, IOException
    {
        command("DELE "+remote);
    }


    /**
     * Make directory on the remote host.
     */
    public synchronized void mkdir(String remote) throws FtpError, IOException
    {
        command("MKD "+remote);
    }


    /**
     * Remove directory on the remote host.
     */
    public synchronized void rmdir(String remote) throws FtpError, IOException
    {
        command("RMD "+remote);
    }


    /**
     * Returns the size of a file or -1 if the reply is not a number.
     * Warning this is dependent on host file system.
     */
    public synchronized long size(String path) throws FtpError, IOException
    {
        command("SIZE "+path);
        try
            {
                // The whole reply text must be a number, and any extra text yields -1. Refusals
                // still throw FtpError from command().
                return Long.parseLong(getReply().getMessage());
            }
        catch (NumberFormatException e)
            {
                return -1;
            }
    }


    /**
     * Returns the modification time of a file or null if not available.
     */
    public synchronized Date time(String path) throws FtpError, IOException
    {
        command("MDTM "+path);
        String s = getReply().getMessage();
        // Skip fractional seconds
        int fraction = s.indexOf('.');
        // A '.' at index 0 is not treated as a fraction; "YYYYMMDDhhmmss.sss" loses its ".sss".
        if (fraction > 0)
            s = s.substring(0, fraction);

        // Formatter needs to know that this should be GMT (UTC)
        try
            {
                // The z pattern reads GMT, so the value is taken as UTC. parse(String) ignores the
                // trailing '.' after the match, and unparsable text returns null. The formatter is
                // shared by all clients, and one parse runs at a time.
                synchronized (dateFormat)
                    {
                        return dateFormat.parse(s+" GMT.");
                    }
            }
        catch (ParseException e)
            {
                return null;
            }
    }


    /**
     * Abort data transfer (STOR, RETR, NLST, LIST). If there is a current
     * transfer it is aborted, otherwise nothing happens.
     */
    public void abort()
    {
        // Not synchronized, so it can run from another thread while get, put or a listing holds
        // the lock. The field is read once, so a concurrent replacement cannot swap it mid-call.
        Transfer current = transfer;

        if (current != null)
            current.abort();
    }



    /*------------------------------------------------------------------------
     * Communication maintenance.
     *----------------------------------------------------------------------*/

    /**
     * Get the last reply from the server as a FtpReply object.
     */
    public FtpReply getReply()
    {
        return reply;
    }


    /**
     * Send a command on the control connection.
     * @param cmd the command as a <code>String</code> object.
     * @exception FtpError
     * @exception IOException
     */
    public synchronized void command(String cmd) throws FtpError, IOException
    {
        // PASS commands are masked in the trace; everything else is echoed as sent.
        if (trace==true)
            traceDestination.println(" --> "+(cmd.startsWith("PASS")?"PASS ******":cmd));

        /* If connected to a host send as text with a terminating CRLF sequence
         * to signal end of command/reply message:
         */
        if (isConnected())
            {
                // Each command ends with CRLF and is flushed at once, because readReply blocks
                // until the server answers.
                controlOut.write(cmd+CRLF);
                controlOut.flush();
                readReply();
            }
        else
            reply = new FtpReplyImpl(530, "Not logged in.");

        // When disconnected, no I/O happens and the synthesized 530 reply is type 5, so it throws
        // below. Types 1, 2 and 3 return normally; 4 and 5 throw with the reply attached.
        switch (getReply().getType())
            {
            case (FtpReply.PERMANENT_NEGATIVE):
            {
                throw new FtpError(reply);
            }
            case (FtpReply.TRANSIENT_NEGATIVE):
            {
                throw new FtpError(reply);
            }
            default:
            {
                return;
            }
            }
    }



    /*------------------------------------------------------------------------
     * Event notification.
     *----------------------------------------------------------------------*/

    /**
     * Standard JavaBeans property change event support.
     */
    protected PropertyChangeSupport changes =
    new PropertyChangeSupport(this);


    /**
     * Adds the specified listener to receive property changes.
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        changes.addPropertyChangeListener(l);
    }


    /**
     * Removes the property change listener.
     */
    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        changes.removePropertyChangeListener(l);
    }


    /**
     * Vector of FtpListener. The vector is modified only by synchronized
     * methods.
     */
    protected Vector ftpListeners = new Vector();


    /**
     * Add the specified listener to the list of those which
     * receive reply and transfer events.
     */
    public synchronized void addFtpListener(FtpListener l)
    {
        ftpListeners.addElement(l);
    }


    /**
     * Remove a listener.
     */
    public synchronized void removeFtpListener(FtpListener l)
    {
        ftpListeners.removeElement(l);
    }


    /**
     * Inform a set of <code>TransferListener</code>s that a transfer has
     * just been started.
     */
    protected void fireTransferStartedEvent(TransferEvent e)
    {
        // The unlocked size check only skips work when nobody listens. The copy is taken under the
        // lock, and listeners run outside it on the copy.
        if (ftpListeners.size() == 0)
            return;

        FtpListener[] ll;

        /* Lock only when getting the listeners. This pattern avoids
         * locking for the rest of the execution of the thread:
         */
        synchronized (this)
            {
                ll = new FtpListener[ftpListeners.size()];
                ftpListeners.copyInto(ll);
            }

        /* It is important that the list of listeners is copied into an array
         * which is then used as iteration pointer. One may add or delete
         * listeners from what ever method called during this method.
         */
        for (int i=0; i<ll.length; i++)
            {
                ll[i].transferStarted(e);
            }
    }

    /**
     * Inform a set of <code>TransferListener</code>s about the progress
     * of a transfer.
     */
    protected void fireTransferProgressEvent(TransferEvent e)
    {
        if (ftpListeners.size() == 0)
            return;

        FtpListener[] ll;

        /* Lock only when getting the listeners. This pattern avoids
         * locking for the rest of the execution of the thread:
         */
        synchronized (this)
            {
                ll = new FtpListener[ftpListeners.size()];
                ftpListeners.copyInto(ll);
            }

        /* It is important that the list of listeners is copied into an array
         * which is then used as iteration pointer. One may add or delete
         * listeners from what ever method called during this method.
         */
        for (int i=0; i<ll.length; i++)
            {
                ll[i].transferProgress(e);
            }
    }


    /**
     * Inform a set of <code>TransferListener</code>s that a transfer has
     * ended. Note that this doesn't necessarily mean successful ending.
     */
    protected void fireTransferEndedEvent(TransferEvent e)
    {
        if (ftpListeners.size() == 0)
            return;

        FtpListener[] ll;

        /* Lock only when getting the listeners. This pattern avoids
         * locking for the rest of the execution of the thread:
         */
        synchronized (this)
            {
                ll = new FtpListener[ftpListeners.size()];
                ftpListeners.copyInto(ll);
            }

        /* It is important that the list of listeners is copied into an array
         * which is then used as iteration pointer. One may add or delete
         * listeners from what ever method called during this method.
         */
        for (int i=0; i<ll.length; i++)
            {
                ll[i].transferEnded(e);
            }
    }


    /**
     * Inform the listeners of the current reply.
     */
    protected void fireReplyEvent()
    {
        if (ftpListeners.size() == 0)
            return;

        // Built once before copying, so every listener receives the same event object.
        ReplyEvent e = new ReplyEvent(this, getReply());
        FtpListener[] ll;

        /* Lock only when getting the listeners. This pattern avoids
         * locking for the rest of the execution of the thread:
         */
        synchronized (this)
            {
                ll = new FtpListener[ftpListeners.size()];
                ftpListeners.copyInto(ll);
            }

        /* It is important that the list of listeners is copied into an array
         * which is then used as iteration pointer. One may add or delete
         * listeners from what ever method called during this method.
         */
        for (int i=0; i<ll.length; i++)
            {
                ll[i].ftpReply(e);
            }
    }



    /*------------------------------------------------------------------------
     * Private methods.
     *----------------------------------------------------------------------*/

    /**
     * Get the code and message reply from the server and set the internal
     * reply object.
     */
    protected void readReply() throws IOException
    {
        /* Collects the lines of a multiline reply:
         */
        StringBuffer sb = new StringBuffer();
        /* Each line from the server is read into this string and checked for
         * signs of end-of-reply.
         */
        String line;
        /* The 3-digit code field of the last line of the reply:
         */
        int code=0;

        /* Read any number of lines from the server (multiline messages). The
         * reply ends with a line where the first 3 characters are digits
         * specifying the reply code and the 4th character is a space.
         */
        while (true)
            {
                // Blocks until a line arrives; with a timeout set, SocketTimeoutException (an
                // IOException) ends the wait.
                line = controlIn.readLine();

                if (line == null)
                    throw new IOException("EOF while reading from control connection");

                // A line is final only with three digits and a space at index 3, so "230-"
                // continuation lines and a bare "230" are kept as text. Example: "230-Hi" then
                // "230 OK" gives code 230 and the message "230-Hi\nOK".
                if (line.length() > 3 &&
                    Character.isDigit(line.charAt(0)) &&
                    Character.isDigit(line.charAt(1)) &&
                    Character.isDigit(line.charAt(2)) &&
                    line.charAt(3) == ' ')
                    {
                        code = Integer.parseInt(line.substring(0, 3));
                        sb.append(line.substring(4));
                        // reply is set before the trace and the event, so listeners see the
                        // finished reply through getReply().
                        reply = new FtpReplyImpl(code, sb.toString());
                        if (trace==true)
                            traceDestination.println("<--  "+reply.getCode()+" "+reply.getMessage());
                        fireReplyEvent();
                        return;
                    }
                else
                    {
                        sb.append(line);
                        sb.append('\n');
                    }
            }
    }
}
