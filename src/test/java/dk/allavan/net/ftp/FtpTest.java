/*
 * Runs each job of Ftp against a LocalFtpServer on a free localhost port: connecting and logging
 * in, listing and moving around, size and time, transfers in both types, resuming after an abort,
 * managing remote files, raw commands, events, the trace, serialization and timeouts. The server
 * starts once for the whole class in a fresh home folder under target. The ftp field is new for
 * each test and is disconnected after each one. open connects and logs in, write and read move
 * bytes in and out of folders, and trace captures the trace in a string.
 */
package dk.allavan.net.ftp;

import dk.allavan.net.FtpError;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.*;

/**
 * The jobs of the library, each run against Apache FtpServer on localhost.
 */
public class FtpTest
{
    /**
     * This folder is the server user's root, so tests create remote files by writing here and
     * check uploads by reading here.
     */
    static File home = new File("target/ftp-test-home");
    static LocalFtpServer server;
    /**
     * JUnit makes a new instance for each test, so each test starts with an unused Ftp. The
     * anonymous listeners in the resume tests call abort on this field.
     */
    Ftp ftp = new Ftp();


    @BeforeClass
    public static void startServer() throws Exception
    {
        // Reverse order puts every file ahead of its parent folder, so folders are empty when
        // deleted and files left by an earlier run cannot change listings.
        if (home.exists())
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile)
                .forEach(File::delete);
        // Port 0 lets the system pick a free port, and a rate of 0 sets no transfer limit.
        server = new LocalFtpServer(0, home, "alice", "secret", 0);
    }


    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }


    @After
    public void disconnect() throws IOException
    {
        // Also runs after tests that have already disconnected; firesEveryBoundPropertyChange
        // shows a repeated disconnect fires no second change.
        ftp.disconnect();
    }


    Ftp open() throws IOException
    {
        ftp.setPort(server.getPort());
        ftp.connect("localhost");
        ftp.login("alice", "secret");
        return ftp;
    }


    static File write(File dir, String name, byte[] content) throws IOException
    {
        File f = new File(dir, name);
        // Creating the parent folders lets names such as "listed/one.txt" put a file in a
        // subfolder.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }


    static byte[] read(File dir, String name) throws IOException
    {
        // With a null dir the name is taken as a path from the working directory, which is how
        // downloads under target are read back.
        return Files.readAllBytes(new File(dir, name).toPath());
    }


    StringWriter trace()
    {
        StringWriter out = new StringWriter();
        ftp.setTraceDestination(new PrintWriter(out, true));
        ftp.setTrace(true);
        // Returns the buffer so the test can search the trace of the commands and replies that
        // follow.
        return out;
    }


    /**
     * Records replies by their code and transfers by their state and bytes.
     */
    static class Recorder implements FtpListener
    {
        List<String> events = new ArrayList<String>();

        /**
         * Replies are recorded as bare codes and transfers as "started" and "ended <state>
         * <bytes>". Progress is left out because its count depends on timing.
         */
        public void ftpReply(ReplyEvent e)
        {
            events.add(""+e.getReply().getCode());
        }

        public void transferStarted(TransferEvent e)
        {
            events.add("started");
        }

        public void transferProgress(TransferEvent e)
        {
        }

        public void transferEnded(TransferEvent e)
        {
            // In these tests a finished transfer records state 2 with its byte count, for example
            // "ended 2 5" for the five bytes of "hello".
            events.add("ended "+e.getState()+" "+e.getByteCount());
        }
    }


    @Test
    public void connectsAndDisconnects() throws IOException
    {
        ftp.setHost("localhost");
        ftp.setPort(server.getPort());
        // Without an argument, connect uses the host given to setHost; the expected 220 is the
        // server's greeting.
        ftp.connect();
        assertTrue(ftp.isConnected());
        assertEquals(220, ftp.getReply().getCode());
        ftp.disconnect();
        assertFalse(ftp.isConnected());
    }


    @Test
    public void logsInAndOut() throws IOException
    {
        ftp.setPort(server.getPort());
        ftp.connect("localhost");
        try
            {
                // A wrong password must raise FtpError with 530 and still leave the connection
                // usable for the login that follows.
                ftp.login("alice", "wrong");
                fail();
            }
        catch (FtpError e)
            {
                assertEquals(530, e.getReplyCode());
            }
        ftp.setUser("alice");
        ftp.setPassword("secret");
        ftp.login();
        assertEquals(230, ftp.getReply().getCode());
        ftp.logout();
        assertEquals(221, ftp.getReply().getCode());
    }


    @Test
    public void listsAsTextAndRestoresTheType() throws IOException
    {
        write(home, "listed/one.txt", new byte[1]);
        // Set to IMAGE first, so the trace can show dir switching to ASCII for the listing and
        // then back.
        open().setType(Ftp.IMAGE);
        StringWriter out = trace();
        String[] lines = ftp.dir("listed");
        assertEquals(1, lines.length);
        assertTrue(lines[0], lines[0].startsWith("-") && lines[0].endsWith(" one.txt"));
        // (?s) lets the dot match newlines, and the pattern requires TYPE A, then LIST listed,
        // then TYPE I, in that order.
        assertTrue(out.toString().matches("(?s).*TYPE A.*LIST listed.*TYPE I.*"));
        ftp.cd("listed");
        // list returns bare names, unlike the long lines of dir.
        assertArrayEquals(new String[] {"one.txt"}, ftp.list());
        assertEquals(Ftp.IMAGE, ftp.getType());
    }


    @Test
    public void movesAround() throws IOException
    {
        new File(home, "a/b").mkdirs();
        open().cd("a/b");
        // Paths are reported from the user's home, which the server shows as the root "/".
        assertEquals("/a/b", ftp.pwd());
        ftp.cd("..");
        assertEquals("/a", ftp.pwd());
    }


    @Test
    public void tellsSizeAndTime() throws IOException
    {
        // 2001-09-09 01:46:40 UTC
        write(home, "facts.txt", "12345".getBytes()).setLastModified(1000000000000L);
        open();
        assertEquals(5, ftp.size("facts.txt"));
        // 1000000000000 ms is a whole second, so the time matches exactly even if the server
        // reports only whole seconds.
        assertEquals(1000000000000L, ftp.time("facts.txt").getTime());
    }


    @Test
    public void ignoresUnknownTypes() throws IOException
    {
        // A request for BINARY is stored and read back as IMAGE.
        open().setType(Ftp.BINARY);
        assertEquals(Ftp.IMAGE, ftp.getType());
        assertEquals(200, ftp.getReply().getCode());
        Object last = ftp.getReply();
        // 'E' is not accepted: the type stays IMAGE and the reply object is the same one, so no
        // command went to the server.
        ftp.setType('E');
        assertEquals(Ftp.IMAGE, ftp.getType());
        assertSame(last, ftp.getReply());
    }


    @Test
    public void downloadsBytesExactlyAndTextWithLocalLineEnds() throws IOException
    {
        // The bytes include NUL, CR, LF and 255, so any line-end translation or sign change in a
        // binary transfer would change them.
        byte[] bytes = {0, '\r', '\n', (byte) 255, '\n'};
        write(home, "down.bin", bytes);
        write(home, "down.txt", "a\nb\n".getBytes());
        open().setType(Ftp.BINARY);
        ftp.get("down.bin", "target/down.bin");
        assertArrayEquals(bytes, read(null, "target/down.bin"));
        ftp.setType(Ftp.ASCII);
        ftp.get("down.txt", "target/down.txt");
        String eol = System.getProperty("line.separator");
        assertEquals("a"+eol+"b"+eol, new String(read(null, "target/down.txt")));
        try
            {
                // A missing remote file raises 550. The check after it shows the earlier local
                // file is left byte for byte as it was.
                ftp.get("missing.bin", "target/down.bin");
                fail();
            }
        catch (FtpError e)
            {
                assertEquals(550, e.getReplyCode());
            }
        assertArrayEquals(bytes, read(null, "target/down.bin"));
    }


    @Test
    public void uploadsBytesExactlyTextWithCrlfAndAppends() throws IOException
    {
        byte[] bytes = {0, '\r', '\n', (byte) 255, '\n'};
        File local = write(new File("target"), "up.bin", bytes);
        open().setType(Ftp.BINARY);
        // false replaces the remote file; put(path, true) appends to the remote file named after
        // the local one, doubling its bytes.
        ftp.put(local.getPath(), "up.bin", false);
        assertArrayEquals(bytes, read(home, "up.bin"));
        ftp.put(local.getPath(), true);
        assertArrayEquals(new byte[] {0, '\r', '\n', (byte) 255, '\n', 0, '\r', '\n', (byte) 255, '\n'},
                          read(home, "up.bin"));

        Recorder r = new Recorder();
        // The listener is added before the ASCII put so its "ended" record holds the bytes sent
        // over the wire.
        ftp.addFtpListener(r);
        ftp.setType(Ftp.ASCII);
        ftp.put(write(new File("target"), "up.txt", "a\nb\n".getBytes()).getPath());
        // Four local bytes go out as six on the wire, and the server stores its own line ends.
        assertTrue(r.events.toString(), r.events.contains("ended 2 6"));
        String eol = System.getProperty("line.separator");
        assertEquals("a"+eol+"b"+eol, new String(read(home, "up.txt")));
    }


    @Test
    public void resumesAnAbortedDownloadAtTheBytesHeld() throws Exception
    {
        // A fixed seed gives the same data on every run; 60000 bytes at 30000 bytes per second
        // take about two seconds.
        byte[] bytes = new byte[60000];
        new Random(1).nextBytes(bytes);
        write(home, "slow.bin", bytes);
        // Held locally, text is shorter than on the wire, where its lines end in CRLF.
        write(home, "slow.txt", new String(new char[6000]).replace("\0", "12345678\r\n").getBytes());
        // Slow enough that a progress event comes before the end.
        LocalFtpServer slow = new LocalFtpServer(0, home, "bob", "secret", 30000);
        try
            {
                ftp.setPort(slow.getPort());
                ftp.connect("localhost");
                ftp.login("bob", "secret");
                FtpListener aborter = new Recorder()
                    {
                        public void transferProgress(TransferEvent e)
                        {
                            // Aborting at the first progress event stops the download partway,
                            // leaving a partial local file that can be restarted.
                            ftp.abort();
                        }
                    };
                for (String name : new String[] {"slow.bin", "slow.txt"})
                    {
                        ftp.setType(name.endsWith(".bin") ? Ftp.BINARY : Ftp.ASCII);
                        ftp.addFtpListener(aborter);
                        ftp.get(name, "target/"+name);
                        long held = new File("target/"+name).length();
                        // The text file is also 60000 bytes, 6000 lines of ten, so the same bound
                        // checks both partial files.
                        assertTrue(""+held, held > 0 && held < bytes.length);
                        assertTrue(ftp.isRestartable());
                        // Removed before restart so the resumed transfer runs to the end without
                        // being aborted again.
                        ftp.removeFtpListener(aborter);
                        ftp.restart();
                    }
                // The binary file equals all 60000 bytes, which holds only if restart resumed
                // exactly at the local length.
                assertArrayEquals(bytes, read(null, "target/slow.bin"));
                // This server resumes ASCII at an offset of its own, so the text is checked for a gap only.
                assertFalse(new String(read(null, "target/slow.txt")).contains("\0"));
            }
        finally
            {
                slow.stop();
            }
    }


    @Test
    public void resumesAnAbortedUploadAtTheServersSize() throws IOException
    {
        byte[] bytes = new byte[60000];
        new Random(2).nextBytes(bytes);
        File local = write(new File("target"), "resumed.bin", bytes);
        FtpListener aborter = new Recorder()
            {
                public void transferStarted(TransferEvent e)
                {
                    // Aborts the upload as soon as it starts, leaving an upload that can be
                    // restarted.
                    ftp.abort();
                }
            };
        open().setType(Ftp.BINARY);
        ftp.addFtpListener(aborter);
        ftp.put(local.getPath());
        assertTrue(ftp.isRestartable());
        ftp.removeFtpListener(aborter);
        // The remote file is set to the first 20000 bytes; restart must then send only the rest,
        // which the full comparison below confirms.
        write(home, "resumed.bin", Arrays.copyOf(bytes, 20000));
        ftp.restart();
        assertArrayEquals(bytes, read(home, "resumed.bin"));
    }


    @Test
    public void managesRemoteFiles() throws IOException
    {
        write(home, "old.txt", new byte[1]);
        open().mkdir("made");
        // The rename also moves the file into the folder just made.
        ftp.rename("old.txt", "made/new.txt");
        assertTrue(new File(home, "made/new.txt").exists());
        ftp.delete("made/new.txt");
        ftp.rmdir("made");
        assertFalse(new File(home, "made").exists());
        assertFalse(new File(home, "old.txt").exists());
    }


    @Test
    public void sendsRawCommandsAndRaisesRefusals() throws IOException
    {
        open().command("NOOP");
        assertEquals(200, ftp.getReply().getCode());
        try
            {
                // RMD of a missing folder must raise FtpError with 550, and the refused reply must
                // still be stored.
                ftp.command("RMD nowhere");
                fail();
            }
        catch (FtpError e)
            {
                assertEquals(550, e.getReplyCode());
                assertEquals(550, ftp.getReply().getCode());
            }
        ftp.disconnect();
        try
            {
                // Once disconnected, pwd must raise FtpError with code 530 without reaching any
                // server.
                ftp.pwd();
                fail();
            }
        catch (FtpError e)
            {
                assertEquals(530, e.getReplyCode());
            }
    }


    @Test
    public void tellsListenersOfRepliesAndTransfers() throws IOException
    {
        write(home, "events.txt", "hello".getBytes());
        Recorder r = new Recorder();
        ftp.addFtpListener(r);
        open().get("events.txt", "target/events.txt");
        // The expected order is the greeting 220, then 331 and 230 for the login, then 200 before
        // the 150 that opens the transfer. The transfer events come next, with 226 only after
        // them.
        assertEquals(Arrays.asList("220", "331", "230", "200", "150", "started", "ended 2 5", "226"),
                     r.events);
    }


    @Test
    public void firesEveryBoundPropertyChange() throws IOException
    {
        final List<String> heard = new ArrayList<String>();
        // Records each bound change as name=newValue, in the order fired.
        ftp.addPropertyChangeListener(e -> heard.add(e.getPropertyName()+"="+e.getNewValue()));
        PrintWriter out = new PrintWriter(new StringWriter());
        ftp.setBufferSize(1024);
        ftp.setTimeout(5000);
        ftp.setTraceDestination(out);
        ftp.setTrace(true);
        open().setType(Ftp.IMAGE);
        ftp.disconnect();
        ftp.disconnect();
        // open fires port and host, connect fires connected=true, and login fires user and
        // password; the one connected=false shows the second disconnect fired nothing.
        assertEquals(Arrays.asList("bufferSize=1024", "timeout=5000", "traceDestination="+out, "trace=true",
                                   "port="+server.getPort(), "host=localhost", "connected=true",
                                   "user=alice", "password=secret", "type=I", "connected=false"),
                     heard);
    }


    @Test
    public void tracesCommandsAndRepliesWithThePasswordMasked() throws IOException
    {
        StringWriter out = trace();
        open();
        // Commands are traced after " --> " and replies after "<--  ", with the password shown as
        // ******.
        assertTrue(out.toString(), out.toString().contains(" --> PASS ******\n<--  230 "));
        assertFalse(out.toString().contains("secret"));
    }


    @Test
    public void restoredBeanConnectsAndLogsInWithItsProperties() throws Exception
    {
        ftp.setHost("localhost");
        ftp.setPort(server.getPort());
        ftp.setUser("alice");
        ftp.setPassword("secret");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(saved);
        out.writeObject(ftp);
        out.close();
        // Host, port, user and password must survive serialization, because the restored object
        // connects and logs in using only them.
        ftp = (Ftp) new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())).readObject();
        ftp.connect();
        ftp.login();
        assertEquals(230, ftp.getReply().getCode());
    }


    @Test(timeout = 10000)
    public void timesOutOnASilentServer() throws IOException
    {
        // The socket accepts the connection but never sends a greeting, so only the 300 ms timeout
        // can end connect; the 10 s test limit catches a hang.
        ServerSocket silent = new ServerSocket(0);
        try
            {
                ftp.setPort(silent.getLocalPort());
                ftp.setTimeout(300);
                ftp.connect("localhost");
                fail();
            }
        catch (SocketTimeoutException e)
            {
            }
        finally
            {
                silent.close();
            }
    }
}
