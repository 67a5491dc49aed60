package oracle.adfinternal.controller.security;

import java.util.Collections;

import oracle.adfinternal.controller.test.Browser;
import oracle.adfinternal.controller.test.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Task-flow permissions of the sample application (WEB-INF/adf-security.properties) for the
 * container's users: mary is a manager, who may use the approvals task flow; carl, a clerk,
 * may not.
 */
public class SecurityTest
{
  @Test
  public void userWithoutThePermissionIsRefused()
  {
    Browser carl = loggedIn("carl").click("approve");
    // carl is logged in but lacks the permission, so he gets 401 rather than the login page.
    assertEquals(401, carl.getStatus());
  }

  @Test
  public void userWithThePermissionGetsIn()
  {
    Browser mary = loggedIn("mary").click("approve");
    assertEquals("Approvals", mary.getTitle());
    assertEquals("mary", mary.getText("user"));
  }

  @Test
  public void anonymousUserLogsInAndTheNavigationGoesOn()
  {
    Browser browser = new Browser().get("/faces/security")
      .click("approve", Collections.singletonMap("note", "urgent"));
    assertEquals("Log in", browser.getTitle());

    // The container's users have their name as password.
    browser.login("mary", "mary");
    assertEquals("Approvals", browser.getTitle());
    // The note typed before the login survives it, so the suspended navigation goes on.
    assertEquals("urgent", browser.getText("note"));
    assertEquals("Security", browser.click("finish").getTitle());
  }

  @Test
  public void urlInvokeOfAProtectedTaskFlowAsksForLoginThenRunsOrIsRefused()
  {
    String invoke = "/faces/adf.task-flow?adf.tfDoc=/WEB-INF/flows/secure/approvals.xml" +
      "&adf.tfId=approvals&note=hi";
    String home = TestServer.getBaseUrl() + "/faces/home";
    // home has no "&" or "?", so it goes into the query unencoded.
    Browser mary = new Browser().get(invoke + "&_task-flow-return=" + home);
    assertEquals("Log in", mary.getTitle());
    assertEquals("Approvals", mary.login("mary", "mary").getTitle());
    assertEquals("hi", mary.getText("note"));
    // the return URL of the invocation outlives the login
    String url = mary.click("finish").getUrl();
    assertTrue(url, url.startsWith(home + "?") && url.endsWith("&_task-flow-outcome=approved"));

    Browser carl = new Browser().get(invoke);
    assertEquals("Log in", carl.getTitle());
    // carl passes the login only to be refused by the permission check.
    assertEquals(401, carl.login("carl", "carl").getStatus());
  }

  @Test
  public void plainLoginGoesBackAndDropsAnEarlierSuspendedNavigation()
  {
    Browser browser = new Browser().get("/faces/security");
    assertEquals("Log in", browser.click("approve").getTitle());

    // The plain login goes to its success_url, and the navigation suspended above is not resumed.
    browser.get(LOGIN).login("mary", "mary");
    assertEquals("Security", browser.getTitle());
    assertEquals("mary", browser.getText("user"));

    // a success URL that is not a path of this server is not followed
    assertEquals(404, browser.get(LOGIN.replace("=/", "=" + TestServer.getBaseUrl() + "/"))
                 .getStatus());
  }

  private static Browser loggedIn(String user)
  {
    Browser browser = new Browser().get(LOGIN).login(user, user);
    assertEquals("Security", browser.getTitle());
    return browser;
  }

  /** The "Log in" link of the sample's security page. */
  private static final String LOGIN =
    "/faces/adf.login-success?_adf.authenticate=true&success_url=/faces/security";
}
