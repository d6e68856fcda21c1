package dk.allavan.net.ftp;

import java.util.EventListener;

/**
 * Listener which listens to communication events fired
 * from an {@link dk.allavan.net.ftp.Ftp} object.
 *
 * @see dk.allavan.net.ftp.Ftp
 */

public interface FtpListener extends EventListener
{
    /**
     * Listen to the reply code and message.
     *
     * @param e reply event
     */
    public void ftpReply(ReplyEvent e);

    /**
     * A transfer is about to start.
     *
     * @param event transfer event
     */
    public void transferStarted(TransferEvent event);

    /**
     * Supply transfer progress an listener can calculate speed of transfer etc...
     *
     * @param event transfer event
     */
    public void transferProgress(TransferEvent event);

    /**
     * A transaction has ended with either success or failure.
     *
     * @param event transfer event
     */
    public void transferEnded(TransferEvent event);
}
