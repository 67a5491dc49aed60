/*
 * Exercises a remote task-flow call in the sample application. The call action moves the browser
 * to the quote flow's /adf.task-flow URL, and accepting there brings the outcome and price back to
 * the caller. The second test sends returns by hand to /adf.task-flow-return, using the return URL
 * recovered from the redirect's Location. It shows that returns nobody awaits are refused while
 * the real call stays outstanding.
 */
package oracle.adfinternal.controller.activity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import oracle.adfinternal.controller.test.Browser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The sample application's remote call: /faces/remote calls the quote task flow through the
 * URL of the same application, and the return resumes the caller.
 */
public class RemoteTaskFlowCallTest
{
  @Test
  public void remoteCallResumesTheCallerWithOutcomeAndReturnValue()
  {
    // Amount 5 becomes the quote flow's input and is shown on its page.
    Browser browser = new Browser().get("/faces/remote").click("call", Map.of("amount", "5"));
    assertEquals("Quote", browser.getTitle());
    assertEquals("5", browser.getText("amount"));
    assertTrue(browser.getUrl(), browser.getUrl().contains("/faces/adf.task-flow?"));

    browser.click("accept", Map.of("price", "42"));
    assertEquals("Accepted", browser.getTitle());
    assertEquals("42", browser.getText("price"));
  }

  @Test
  public void returnThatNoOutstandingCallAwaitsIsRefused()
  {
    // This fresh Browser made no call, so a return for quote has nothing to resume and fails with
    // INVALID_REMOTE_TASK_FLOW_RETURN.
    Browser browser = new Browser().get(RETURN + "?" + QUOTE + "&_task-flow-outcome=accepted");
    assertEquals(500, browser.getStatus());
    assertTrue(browser.getPage().contains("INVALID_REMOTE_TASK_FLOW_RETURN"));

    browser = new Browser(false).get("/faces/remote").click("call", Map.of("amount", "5"));
    // Browser(false) stops at the redirect; the Location is decoded so the nested
    // _task-flow-return value can be cut out by the regex.
    String location = URLDecoder.decode(browser.getHeader("Location"), StandardCharsets.UTF_8);
    // Keeps the text after _task-flow-return= up to the next &; further parameters are then
    // appended to it with &.
    String returnUrl = location.replaceAll(".*_task-flow-return=([^&]*).*", "$1");
    // A return naming item.xml#item instead of the called quote flow is refused.
    browser.get(returnUrl + "&adf.tfDoc=/WEB-INF/flows/item.xml&adf.tfId=item&_task-flow-outcome=saved");
    assertEquals(500, browser.getStatus());
    assertTrue(browser.getPage(), browser.getPage().contains("item.xml#item is not the called task flow"));
    // the call is still outstanding
    assertEquals("Accepted", browser.get(returnUrl + "&" + QUOTE + "&_task-flow-outcome=accepted").getTitle());
  }

  private static final String RETURN = "/faces/adf.task-flow-return";
  /**
   * Names the called flow by its document and id as query parameters.
   */
  private static final String QUOTE = "adf.tfDoc=/WEB-INF/flows/quote.xml&adf.tfId=quote";
}
