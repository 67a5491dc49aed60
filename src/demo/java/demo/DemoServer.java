package demo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the sample web application (src/demo/webapp) in an embedded Tomcat, with MyFaces
 * and the controller on the class path. Usage: DemoServer [port], default 8080.
 */
public final class DemoServer
{
  private DemoServer()
  {
  }

  public static void main(String[] args)
    throws Exception
  {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
    Tomcat tomcat = start(port);
    System.out.println("Sample application: http://localhost:" + getPort(tomcat) + "/faces/home");
    tomcat.getServer().await();
  }

  /**
   * Starts the sample application on localhost.
   * @param port the port, or 0 for a free one
   */
  public static Tomcat start(int port)
    throws LifecycleException, IOException
  {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(Files.createTempDirectory("adfc-tomcat").toString());
    tomcat.setHostname("localhost");
    tomcat.setPort(port);
    tomcat.getConnector().setProperty("address", "localhost");
    tomcat.enableNaming();
    // The container's users of the sample (login config in web.xml, grants in
    // WEB-INF/adf-security.properties): mary is a manager, carl a clerk.
    tomcat.addUser("mary", "mary");
    tomcat.addRole("mary", "manager");
    tomcat.addUser("carl", "carl");
    tomcat.addRole("carl", "clerk");
    Context context = tomcat.addWebapp("", new File(WEBAPP).getAbsolutePath());
    context.setParentClassLoader(DemoServer.class.getClassLoader());
    tomcat.start();
    return tomcat;
  }

  public static int getPort(Tomcat tomcat)
  {
    return tomcat.getConnector().getLocalPort();
  }

  private static final String WEBAPP = "src/demo/webapp";
}
