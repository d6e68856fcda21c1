package dk.allavan.net.ftp;

import java.io.File;
import java.io.RandomAccessFile;

// A file transfer that copies between the data socket's streams and a
// local RandomAccessFile.
public abstract class StreamTransfer extends FileTransfer
{
    protected RandomAccessFile raf;
    protected long start;
    protected long lastEvent;
    /**
     * Bytes moved so far. On restart, before() uses it as the resume offset.
     */
    protected long total;

    public StreamTransfer (Ftp ftp, File localFile,
				String remoteName, String command)
    {
	super (ftp, localFile, remoteName, command);
    }
}
