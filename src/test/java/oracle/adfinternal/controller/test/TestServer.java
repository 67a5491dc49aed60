package oracle.adfinternal.controller.test;

import demo.DemoServer;

import org.apache.catalina.startup.Tomcat;

/**
 * The sample application, started once per test run on a free port of localhost.
 */
public final class TestServer
{
  private TestServer()
  {
  }

  /**
   * @return the base URL of the running sample application, e.g. http://localhost:41234
   */
  public static synchronized String getBaseUrl()
  {
    if (sTomcat == null)
    {
      try
      {
        // Port 0 lets the system pick a free port. The server is started once and shared by all
        // tests in this JVM.
        sTomcat = DemoServer.start(0);
      }
      catch (Exception e)
      {
        throw new IllegalStateException("Cannot start the sample application", e);
      }
    }
    return "http://localhost:" + DemoServer.getPort(sTomcat);
  }

  private static Tomcat sTomcat;
}
