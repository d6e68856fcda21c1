/*
 * A progress snapshot of one transfer that the transfer code updates and listeners read. The
 * transfer code sets type and size at construction, sets startsize on a restart, calls update with
 * byte count and elapsed milliseconds, and finally calls setState; the setters are protected, so
 * only package code changes it. Rate, percent and the message from toString are all derived from
 * these fields.
 */
package dk.allavan.net.ftp;

import java.util.EventObject;

// The TransferEvent is an Event object that is passed to Tranferlisteners.
// It contains the file name, its size, byte count and other data useful
// in monitoring transfers.
public class TransferEvent extends EventObject
{
    // My types
    public final static int GET = 1;
    /**
     * Type and state codes overlap (GET and ACTIVE are both 1), so compare each only with its own
     * field.
     */
    public final static int PUT = 2;

    // Event state
    public final static int ACTIVE = 1;
    public final static int COMPLETED = 2;
    public final static int ABORTED = 3;
    public final static int ERROR = 4;

    protected String filename;
    protected int type;
    protected int state;
    /**
     * Bytes already present when a restarted transfer began; they are left out of the transfer
     * rate.
     */
    protected long startsize;
    protected long byteCount;
    /**
     * A negative size is treated as unknown by toString, which then omits the size text.
     */
    long filesize;
    protected long duration;

    public TransferEvent (Object src, int type, String filename, long filesize)
    {
	super (src);
	this.type = type;
	this.filename = filename;
	this.filesize = filesize;
	this.state = ACTIVE;
	this.byteCount = 0;
	this.duration = 0;
	this.startsize = 0;
    }

    protected void setStartsize (long startsize)
    {
	this.startsize = startsize;
    }

    public String getFilename ()
    {
	return filename;
    }

    public long getFilesize ()
    {
	return filesize;
    }

    public int getType ()
    {
	return type;
    }

    public int getState ()
    {
	return state;
    }

    protected void setState (int state)
    {
	this.state = state;
    }

    public long getByteCount ()
    {
	return byteCount;
    }

    protected void setByteCount (long byteCount)
    {
	this.byteCount = byteCount;
    }

    public long getDuration ()
    {
	return duration;
    }

    protected void setDuration (long duration)
    {
	this.duration = duration;
    }

    public int getTransferRate ()
    {
	// Counts only bytes moved in this session, per second: byteCount 3000, startsize 1000 and
	// duration 500 ms give 1000*2000/500 = 4000; a zero duration gives 0 rather than dividing.
	if (duration != 0)
	    return (int) (1000 * (byteCount - startsize) / duration);
	return 0;
    }

    // Percent done, or -1 if the file size is unknown
    public int getPercent ()
    {
	int ret = -1;
	// A size of 0 or less gives -1. COMPLETED is reported as 100 whatever the count; otherwise 250
	// bytes of 1000 gives 25, with the multiplication done in long before the division.
	if (filesize > 0)
	{
	    if (state == COMPLETED)
		ret = 100;
	    else
		ret = (int) (100 * byteCount / filesize);
	}
	return ret;
    }

    /**
     * Leaves state unchanged; setState is called separately to end the transfer.
     */
    protected void update (long byteCount, long duration)
    {
	this.byteCount = byteCount;
	this.duration = duration;
    }

    public String toString ()
    {
	String ret = null;
	// A state other than the four constants leaves ret null.
	switch (state)
	{
	case ACTIVE:
	    ret = new StringBuffer (type == GET ? "Getting " : "Putting ")
		.append (filename).append (" ")
		.append ((filesize >= 0)
			 ? new StringBuffer (String.valueOf (getPercent ()))
			 .append ("% of ").append (filesize).append (" bytes")
			 .toString () : "")
		.append (" at ")
		.append (getTransferRate ())
		.append (" bytes/sec").
		toString ();
	    break;
	case COMPLETED:
	    ret =  new StringBuffer (type == GET ? "Did get " : "Did put ")
		.append (filename).append (" ")
		.append ((filesize >= 0)
			 ? new StringBuffer ()
			 .append (filesize).append (" bytes")
			 .toString () : "")
		.append (" at ")
		.append (getTransferRate ())
		.append (" bytes/sec").
		toString ();
	    break;
	case ABORTED:
	    ret =  new StringBuffer (type == GET ? "Get " : "Put ")
		.append (filename).append (" ")
		.append ((filesize >= 0)
			 ? new StringBuffer ()
			 .append (filesize).append (" bytes")
			 .toString () : "")
		.append (" aborted after ")
		.append (byteCount)
		.append (" bytes")
		.toString ();
	    break;
	case ERROR:
	    ret =  new StringBuffer (type == GET ? "Get " : "Put ")
		.append (filename).append (" ")
		.append ((filesize >= 0) ? new StringBuffer (String.valueOf (filesize))
			 .append (" bytes")
			 .toString () : "")
		.append (" failed after ")
		.append (byteCount)
		.append (" bytes")
		.toString ();
	    break;
	}
	return ret;
    }
}
