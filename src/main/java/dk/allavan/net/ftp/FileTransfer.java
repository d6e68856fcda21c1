package dk.allavan.net.ftp;

import dk.allavan.net.FtpError;

import java.io.File;
import java.io.IOException;

/**
 * Base for all File transfers. Rembers name and type of file to operate on,
 * controls restart.
 */
public abstract class FileTransfer extends Transfer
{
    protected File localFile;
    protected String remoteName;

    /**
     * Stream Transfers will by default be non-restartable.
     * Set when {@link #restart()} is called to restart the transfer.
     */
    protected boolean restart = false;


    /**
     * cmd goes to Transfer unchanged; localFile and remoteName stay fixed, so a restart targets
     * the same file pair.
     */
    public FileTransfer(Ftp ftp, File f, String remote, String cmd)
    {
        super(ftp, cmd);
        localFile = f;
        remoteName = remote;
    }


    /**
     * Check if this transfer is restartable.
     * Call {@link #restart()} to resume transfer.
     *
     * @return  True if the transfer has stopped temporarily - waiting for a restart.
     */
    public boolean isRestartable()
    {
        // Only ERROR and ABORTED count; a null state counts as not restartable.
        if ((state != null) &&
            (state.getState() == TransferEvent.ERROR
             || state.getState() == TransferEvent.ABORTED))
            return true;
        else
            return false;
    }


    /**
     * Restart the transfer.
     *
     * @throws FtpError
     * @throws IOException
     */
    public void restart() throws IOException, FtpError
    {
        if (isRestartable())
            {
                // Set before start() so the flag is already true while the rerun executes; nothing
                // here clears it again.
                restart = true;
                start();
            }
    }


    /* Returns the size of the file on the host or -1 if we couldn't get the
     * size
     */
    protected int getHostFileSize()
    {
        // Every failure maps to -1: no " bytes)" marker (lastIndexOf gives -1 and charAt throws),
        // no digits before it, or a value beyond int range.
        int size = -1;

        try
            {
                String msg = ftp.getReply().getMessage();
                // Reads the size from the last reply text, e.g. "... (1234 bytes)": p1 points at "
                // bytes)", p0 walks back over the digits, and "1234" is parsed.
                int p1 = msg.lastIndexOf(" bytes)");
                int p0 = p1-1;
                while (Character.isDigit(msg.charAt(p0))) p0--;
                return Integer.parseInt(msg.substring(p0+1, p1));
            }
        catch (Exception ignore) {}
        return size;
    }
}
