package oracle.adfinternal.controller.engine;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import oracle.adfinternal.controller.test.Browser;
import oracle.adfinternal.controller.test.TestServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Task flows run from a URL (/adf.task-flow), and exceptions routed to a task flow's
 * exception handler, in the sample application.
 */
public class ControlFlowEngineTest
{
  @Test
  public void urlRunsTaskFlowWithConvertedParameterAndReturnRedirectsToReturnUrl()
  {
    String home = TestServer.getBaseUrl() + "/faces/home";
    // The return URL is encoded so its own characters stay inside the one _task-flow-return value.
    Browser browser = new Browser(false)
      .get(ITEM + "&quantity=12&_task-flow-return=" + URLEncoder.encode(home, StandardCharsets.UTF_8));
    // The page shows the value as text, but quantityClass shows it reached the flow converted to
    // an Integer.
    assertEquals("12", browser.getText("quantity"));
    assertEquals("java.lang.Integer", browser.getText("quantityClass"));

    // Save ends the flow with a redirect, so the return URL is read from the Location header and
    // not from a page.
    String location = browser.click("save").getHeader("Location");
    assertEquals(302, browser.getStatus());
    assertTrue(location, location.startsWith(home + "?"));
    // The outcome and the quantity return value are appended as query parameters after those
    // already in the return URL.
    assertTrue(location, location.contains("&_task-flow-outcome=saved&quantity=12"));
  }

  @Test
  public void urlInvokeRefusesOrReportsWhatItCannotRun()
  {
    String orders = "/faces/adf.task-flow?adf.tfDoc=/WEB-INF/flows/orders.xml&adf.tfId=";
    // Each call expects its own status: a refused invoke 403, an unknown flow id 500, a missing
    // required parameter 400 and an unconvertible value 500.
    assertEquals(403, new Browser().get(orders + "orders&customer=Dan").getStatus());
    assertError(500, "TASKFLOW_NOT_FOUND", new Browser().get(orders + "nothing"));
    assertError(400, "is missing", new Browser().get(ITEM));
    assertError(500, "many", new Browser().get(ITEM + "&quantity=many"));
  }

  @Test
  public void exceptionWhileAnActivityRunsRoutesToTheExceptionHandler()
  {
    // R2D2 fails the customer check while the order activity runs, so the flow's exception handler
    // page is shown.
    Browser browser = new Browser().get("/faces/home").click("order", Map.of("customerName", "R2D2"));
    assertEquals("Orders cannot be taken", browser.getTitle());
    assertEquals("Not a customer name: R2D2", browser.getText("error"));
    // Cancel from the handler page rolls the flow's transaction back.
    assertEquals("rollback", browser.click("cancel").getText("transaction"));
  }

  private static void assertError(int status, String message, Browser browser)
  {
    assertEquals(status, browser.getStatus());
    assertTrue(browser.getPage(), browser.getPage().contains(message));
  }

  private static final String ITEM =
    "/faces/adf.task-flow?adf.tfDoc=/WEB-INF/flows/item.xml&adf.tfId=item";
}
