/*
 * An event carrying one FtpReply with its source, handed back unchanged by getReply.
 */
package dk.allavan.net.ftp;

import dk.allavan.net.FtpReply;

import java.util.EventObject;

public class ReplyEvent extends EventObject
{
    protected FtpReply reply;

    public ReplyEvent (Object src, FtpReply reply)
    {
	super (src);
	this.reply = reply;
    }

    public FtpReply getReply ()
    {
	return reply;
    }
}
