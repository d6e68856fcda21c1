package dk.allavan.net;

import java.io.IOException;

/**
 * Error which may occur in <b>expected</b> ways during normal operation with
 * the FTP server such as permission denied or file not found.
 * Unexpected errors such as communication failure will result in the standard
 * {@link IOException}.
 *
 * @see dk.allavan.net.ftp.ReplyEvent
 */
public class FtpError extends IOException
{
    FtpReply reply;

    /**
     * The reply must be non-null; its text becomes the exception message and its full three-digit
     * code stays reachable through getReplyCode.
     */
    public FtpError(FtpReply reply)
    {
        super(reply.getMessage());
        this.reply = reply;
    }

    /**
     * Get the reply code associated with this error.
     *
     * @return  FTP reply code
     */
    public int getReplyCode()
    {
        return reply.getCode();
    }
}
