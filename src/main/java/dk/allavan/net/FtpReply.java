package dk.allavan.net;

/**
 * Represents a reply from the FTP service.
 */
public interface FtpReply
{
    /**
     * Positive Preliminary is a 1xx reply
     */
    public final static int POSITIVE_PRELIMINARY = 1;

    /**
     * Positive Completion is a 2xx reply
     */
    public final static int POSITIVE_COMPLETION = 2;

    /**
     * Positive Intermediate is a 3xx reply
     */
    public final static int POSITIVE_INTERMEDIATE = 3;

    /**
     * Transient Negative is a 4xx reply
     */
    public final static int TRANSIENT_NEGATIVE = 4;

    /**
     * Permanent Negative is a 5xx reply
     */
    public final static int PERMANENT_NEGATIVE = 5;

    /**
     * Get the message from the reply
     * @return reply message
     */
    public String getMessage();


    /**
     * Get the code form the reply
     *
     * @return  a 3 digit code sent from the FTP service.
     */
    public int getCode();


    /**
     * Get the type of the reply as the left most digit of the code.
     */
    public int getType();
}
