package ch.talnofen.pgam.androidautomagic;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * A real FTP server (Apache FtpServer) on loopback, at a port chosen when it starts, with one user
 * whose home is the given folder. The FTP picker's tests and FtpPickerProgram (README) use it.
 */
public class FtpTestServer {

  public final FtpServer server;
  public final int port;

  public FtpTestServer(File home, String username, String password) throws Exception {
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    // Port 0 lets the system pick a free port. The real one is read once the server runs.
    listener.setPort(0);
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName(username);
    user.setPassword(password);
    user.setHomeDirectory(home.getAbsolutePath());
    // WritePermission grants the user write access; without it the user could only read.
    user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
    factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
    factory.getUserManager().save(user);
    server = factory.createServer();
    server.start();
    // This must follow start(), since only then does the listener hold the bound port.
    port = factory.getListener("default").getPort();
  }
}
