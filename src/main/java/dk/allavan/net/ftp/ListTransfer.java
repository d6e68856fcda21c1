package dk.allavan.net.ftp;

import dk.allavan.net.FtpError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * This Transfer receives data from the FTP server and buffers it as
 * a String array. The array contains one line per element.
 */
public class ListTransfer extends Transfer
{
    String[] result;


    /**
     * Receives a file listing from the FTP server. If longForm is true the
     * transfer uses the server LIST command, else the server NLST command.
     *
     * @param path  The file to list
     * @param longForm
     */
    public ListTransfer(Ftp ftp, String path, boolean longForm)
    {
        // Example: longForm with path "pub" sends "LIST pub"; a null path sends a bare "LIST" or
        // "NLST".
        super(ftp, (longForm ? "LIST" : "NLST")+(path != null ? " "+path : ""));
    }


    public String[] getList() throws FtpError, IOException
    {
        // The result is cached, so a later call returns the same array without contacting the
        // server. An empty listing is a zero-length array, not null.
        if (result == null)
            start();
        return result;
    }


    protected void before() throws FtpError, IOException
    {
        // Sends TYPE A through command() rather than setType(), so the type property keeps the
        // caller's choice.
        if (ftp.getType() != Ftp.ASCII)
            ftp.command("TYPE "+Ftp.ASCII);
    }


    protected void doIt() throws IOException
    {
        BufferedReader in =
        new BufferedReader(new InputStreamReader(dataSocket.getInputStream()));

        Vector v = new Vector();
        String s = in.readLine();
        // Ends at end of stream, when readLine returns null; every line, empty ones included,
        // becomes one element.
        while (s != null)
            {
                v.addElement(s);
                s = in.readLine();
            }

        in.close();
        result = new String[v.size()];
        v.copyInto(result);
    }


    protected void after() throws FtpError, IOException
    {
        // Restores the caller's type, which is still readable because before() left the property
        // untouched.
        if (ftp.getType() != Ftp.ASCII)
            ftp.command("TYPE "+ftp.getType());
    }
}
