/*
 * Checks rules of Ftp without a server. fed swaps Ftp's control reader and writer for in-memory
 * streams, so replies come from a string and commands collect in the shared buffer sent, where the
 * test can compare them exactly. Other tests call StreamGet and TransferEvent directly. Together
 * they cover multi-line and transient replies, when PASS and ACCT are sent, reading the size from
 * a 150 reply, line ends in text downloads, and the numbers and text of transfer events.
 */
package dk.allavan.net.ftp;

import dk.allavan.net.FtpError;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.file.Files;

import static org.junit.Assert.*;

/**
 * Rules the jobs rest on, with replies and data a server seldom sends fed
 * into Ftp's control streams and a transfer's copy.
 */
public class FtpRulesTest
{
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty buffer;
     * a test calls reset to clear it partway through.
     */
    ByteArrayOutputStream sent = new ByteArrayOutputStream();


    Ftp fed(String replies)
    {
        Ftp ftp = new Ftp();
        ftp.controlIn = new BufferedReader(new StringReader(replies));
        ftp.controlOut = new OutputStreamWriter(sent);
        // Set by hand because connect is never called, so no socket lies behind these streams.
        ftp.connected = true;
        return ftp;
    }


    @Test
    public void readsMultiLineRepliesAndRaisesTransientRefusals() throws IOException
    {
        // The first reply spans two lines. The test expects the stored message to keep the first
        // line whole, followed by only the text of the last line, joined by a newline.
        Ftp ftp = fed("230-Hi\r\n230 OK\r\n450 Busy\r\n");
        ftp.command("NOOP");
        assertEquals(230, ftp.getReply().getCode());
        assertEquals("230-Hi\nOK", ftp.getReply().getMessage());
        try
            {
                // A 4xx reply, here 450, is expected to raise FtpError carrying that code.
                ftp.command("NOOP");
                fail();
            }
        catch (FtpError e)
            {
                assertEquals(450, e.getReplyCode());
            }
    }


    @Test
    public void sendsPassAndTheStoredAcctOnlyWhenAsked() throws IOException
    {
        // Because 230 comes straight after USER, neither PASS nor ACCT is sent, so only the USER
        // line is written.
        fed("230 In\r\n").login("u", "p", "a");
        assertEquals("USER u\r\n", sent.toString());
        sent.reset();
        String asksAll = "331 Password\r\n332 Account\r\n230 In\r\n";
        Ftp ftp = fed(asksAll+asksAll);
        ftp.login("u", "p", "a");
        // The no-argument login reuses the user, password and account from the earlier call, so it
        // sends the same three lines again.
        ftp.login();
        assertEquals("USER u\r\nPASS p\r\nACCT a\r\nUSER u\r\nPASS p\r\nACCT a\r\n", sent.toString());
    }


    @Test
    public void readsTheHostFileSizeFromTheReply()
    {
        Ftp ftp = new Ftp();
        StreamGet get = new StreamGet(ftp, new File("x"), "x");
        // The size comes from the "(1234 bytes)" part of the reply; without that part the result
        // is -1.
        ftp.reply = new FtpReplyImpl(150, "Opening BINARY mode data connection for x (1234 bytes).");
        assertEquals(1234, get.getHostFileSize());
        ftp.reply = new FtpReplyImpl(150, "Opening BINARY mode data connection for x.");
        assertEquals(-1, get.getHostFileSize());
    }


    @Test
    public void dropsEveryLineFeedOfATextDownload() throws IOException
    {
        File local = new File("target/feeds.txt");
        local.delete();
        StreamGet get = new StreamGet(new Ftp(), local, "feeds.txt");
        get.raf = new RandomAccessFile(local, "rw");
        get.state = new TransferEvent(this, TransferEvent.GET, "feeds.txt", -1);
        // For "a\nb\r\nc" the expected result is "ab"+eol+"c": a lone LF disappears, and CRLF ends
        // the line with the local separator.
        get.asciiGet(new ByteArrayInputStream("a\nb\r\nc".getBytes()));
        get.raf.close();
        String eol = System.getProperty("line.separator");
        assertEquals("ab"+eol+"c", new String(Files.readAllBytes(local.toPath())));
    }


    @Test
    public void reportsPercentRateAndText()
    {
        TransferEvent e = new TransferEvent(this, TransferEvent.GET, "f", 2048);
        e.setStartsize(12);
        // Percent is 524 of 2048, which is 25.6 and truncates to 25. Rate is (524-12) bytes in 500
        // ms, which gives 1024 bytes per second.
        e.update(524, 500);
        assertEquals(25, e.getPercent());
        assertEquals(1024, e.getTransferRate());
        assertEquals("Getting f 25% of 2048 bytes at 1024 bytes/sec", e.toString());
        e.setState(TransferEvent.ABORTED);
        // An aborted transfer reports the bytes counted so far, 524, not the full size.
        assertEquals("Get f 2048 bytes aborted after 524 bytes", e.toString());
        e.setState(TransferEvent.COMPLETED);
        // COMPLETED reports 100 percent even though only 524 of 2048 bytes were counted.
        assertEquals(100, e.getPercent());
        assertEquals("Did get f 2048 bytes at 1024 bytes/sec", e.toString());
        // When the size is unknown (-1), the percent is -1 too.
        assertEquals(-1, new TransferEvent(this, TransferEvent.PUT, "f", -1).getPercent());
    }
}
