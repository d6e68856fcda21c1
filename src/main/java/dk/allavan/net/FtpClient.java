/*
 * Declares an FTP client that opens and closes a control connection, logs in, lists directories,
 * transfers files and manages remote files and directories. FtpError, a kind of IOException,
 * reports expected server refusals, and getReply returns the last server reply.
 */
package dk.allavan.net;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;

public interface FtpClient
{
    public final static char ASCII = 'A';
    public final static char IMAGE = 'I';
    /**
     * BINARY is only an alias, so setType(BINARY) and setType(IMAGE) behave the same.
     */
    public final static char BINARY = IMAGE;

    public void connect(String host) throws UnknownHostException, IOException;
    public boolean isConnected();
    public void disconnect() throws IOException;

    public void login(String user, String password) throws FtpError, IOException;
    public void login(String user, String password, String account) throws FtpError, IOException;
    public void logout() throws FtpError, IOException;

    /**
     * In Ftp, dir sends LIST and list sends NLST, returning one array element per line.
     */
    public String[] dir() throws FtpError, IOException;
    public String[] dir(String path) throws FtpError, IOException;
    public String[] list() throws FtpError, IOException;
    public String[] list(String path) throws FtpError, IOException;

    public long size(String path) throws FtpError, IOException;
    public Date time(String path) throws FtpError, IOException;
    public void cd(String path) throws FtpError, IOException;
    public String pwd() throws FtpError, IOException;

    public void setType(char type) throws FtpError, IOException;
    public char getType();

    /**
     * In Ftp, this saves to a local file of the same name.
     */
    public void get(String remoteName) throws FtpError, IOException;
    public void get(String remoteName, String localName) throws FtpError, IOException;

    public void put(String localName) throws FtpError, IOException;
    public void put(String localName, boolean restart) throws FtpError, IOException;

    /**
     * In Ftp, this is true only when the last file transfer stopped with an error or abort.
     */
    public boolean isRestartable();
    public void restart() throws IOException, FtpError;
    
    public void rename(String from, String to) throws FtpError, IOException;
    public void delete(String path) throws FtpError, IOException;
    public void mkdir(String path) throws FtpError, IOException;
    public void rmdir(String path) throws FtpError, IOException;

    public void abort() throws FtpError, IOException;
    public FtpReply getReply();
}
