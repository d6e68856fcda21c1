package dk.allavan.net.ftp;

import dk.allavan.net.FtpReply;

import java.io.Serializable;

/**
 * Encapsulates a reply sent from the server.
 *
 * @see FtpReply
 */

class FtpReplyImpl implements FtpReply, Serializable
{
    /**
     * code comes from three parsed digits, or 530 when disconnected, so getType yields 0 to 9.
     */
    int code;
    String reply;

    /**
     * Creates a FtpReplyImpl object using the supplied code and message.
     *
     * @param code  the integer code
     * @param reply the verbose message from the host
     */
    public FtpReplyImpl(int code, String reply)
    {
        this.code = code;
        this.reply = reply;
    }

    /**
     * Returns a verbose description of the code.
     *
     * @return  message from the FTP host
     */
    public String getMessage()
    {
        return reply;
    }

    /**
     * Returns the integer code at the first of the message.
     *
     * @return  code sent from the FTP host
     */
    public int getCode()
    {
        return code;
    }

    /**
     * Get the type of the reply as the left most digit of the code.
     */
    public int getType()
    {
        // Integer division keeps the first digit, e.g. 550 gives 5 and 227 gives 2.
        return code/100;
    }


    public String toString()
    {
        // Same "code message" shape that the trace prints.
        return ""+code+" "+reply;
    }
}
