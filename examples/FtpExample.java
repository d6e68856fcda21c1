import dk.allavan.net.FtpError;
import dk.allavan.net.ftp.Ftp;

/**
 * Connects to an FTP server, logs in, prints the working directory and its
 * listing, and logs out again, with the trace on.
 * Arguments: host, port, user, password.
 */
public class FtpExample
{
    public static void main(String[] args) throws Exception
    {
        Ftp ftp = new Ftp();
        ftp.setPort(Integer.parseInt(args[1]));
        ftp.setTrace(true);
        try
            {
                ftp.connect(args[0]);
                ftp.login(args[2], args[3]);
                System.out.println("Working directory: "+ftp.pwd());
                String[] lines = ftp.dir();
                for (int i=0; i<lines.length; i++)
                    System.out.println(lines[i]);
                ftp.logout();
            }
        catch (FtpError e)
            {
                System.out.println("Refused with reply code "+e.getReplyCode()+": "+e.getMessage());
            }
        finally
            {
                ftp.disconnect();
            }
    }
}
