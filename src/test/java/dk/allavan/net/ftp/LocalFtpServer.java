package dk.allavan.net.ftp;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs Apache FtpServer on localhost with one user who may write, for the
 * tests and, through {@link #main}, by hand.
 */
public class LocalFtpServer
{
    FtpServer server;
    Listener listener;


    /**
     * Start the server.
     *
     * @param port      port to listen on, 0 for any free one
     * @param home      the user's home folder, created if missing
     * @param rate      bytes per second the user may move, 0 for no limit
     */
    public LocalFtpServer(int port, File home, String user, String password, int rate)
        throws Exception
    {
        home.mkdirs();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        listener = listenerFactory.createListener();
        serverFactory.addListener("default", listener);

        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(home.getAbsolutePath());
        List<Authority> authorities = new ArrayList<Authority>();
        authorities.add(new WritePermission());
        if (rate > 0)
            authorities.add(new TransferRatePermission(rate, rate));
        u.setAuthorities(authorities);
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        userManager.save(u);
        serverFactory.setUserManager(userManager);

        server = serverFactory.createServer();
        server.start();
    }


    /**
     * Get the port the server listens on.
     */
    public int getPort()
    {
        return listener.getPort();
    }


    public void stop()
    {
        server.stop();
    }


    /**
     * Arguments: port, home folder, user, password.
     */
    public static void main(String[] args) throws Exception
    {
        LocalFtpServer s = new LocalFtpServer(Integer.parseInt(args[0]), new File(args[1]),
                                              args[2], args[3], 0);
        System.out.println("FTP server on localhost:"+s.getPort()+", home "+args[1]);
    }
}
