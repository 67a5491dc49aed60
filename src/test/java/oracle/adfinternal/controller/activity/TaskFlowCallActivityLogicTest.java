/*
 * Checks calls of bounded task flows in the sample application: input and return values for the
 * orders call from home, a missing required input, and reentry through an old state. formAction
 * scrapes the action URL of form f as rendered. Requesting that URL again after the flow has ended
 * is how the reentry test gets back in.
 */
package oracle.adfinternal.controller.activity;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfinternal.controller.test.Browser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Calls of the sample application's bounded task flows: the orders task flow called from
 * home, and the item task flow run from a URL.
 */
public class TaskFlowCallActivityLogicTest
{
  @Test
  public void callPassesInputParameterAndReturnValueBackToTheCaller()
  {
    // customerName Alice from home becomes the orders flow's customer input.
    Browser browser = new Browser().get("/faces/home").click("order", Map.of("customerName", "Alice"));
    assertEquals("Orders", browser.getTitle());
    assertEquals("Alice", browser.getText("customer"));

    // Finish with count 3 returns to Second with the count as return value, and the caller still
    // shows Alice.
    browser.click("finish", Map.of("count", "3"));
    assertEquals("Second", browser.getTitle());
    assertEquals("3", browser.getText("orderCount"));
    assertEquals("Alice", browser.getText("customerName"));
  }

  @Test
  public void requiredInputParameterLeftOutKeepsThePageAndSaysWhy()
  {
    // Without customerName the required customer parameter is missing, so the page stays Home and
    // shows the reason.
    Browser browser = new Browser().get("/faces/home").click("order");
    assertEquals("Home", browser.getTitle());
    assertTrue(browser.getPage().contains("Required input parameter 'customer'"));
  }

  @Test
  public void oldStateTokenReentersOnlyATaskFlowThatAllowsReentry()
  {
    Browser browser = new Browser().get("/faces/home").click("order", Map.of("customerName", "Bob"));
    // Captured while Orders is shown, before finish ends the flow.
    String list = formAction(browser);
    browser.click("finish", Map.of("count", "2"));
    // Requesting the old action re-enters orders with Bob kept, and finishing again returns the
    // new count 5.
    browser.get(list);
    assertEquals("Orders", browser.getTitle());
    assertEquals("Bob", browser.getText("customer"));
    assertEquals("5", browser.click("finish", Map.of("count", "5")).getText("orderCount"));

    // The item flow is run from its URL; after save, its old action is refused with status 500 and
    // TASKFLOW_REENTRY_FORBIDDEN.
    browser.get(ITEM + "&quantity=1");
    String edit = formAction(browser);
    assertEquals("Second", browser.click("save").getTitle());
    browser.get(edit);
    assertEquals(500, browser.getStatus());
    assertTrue(browser.getPage().contains("TASKFLOW_REENTRY_FORBIDDEN"));
  }

  private static String formAction(Browser browser)
  {
    Matcher action = ACTION.matcher(browser.getPage());
    assertTrue(action.find());
    // Turns &amp; in the attribute back into & before the URL is reused.
    return action.group(1).replace("&amp;", "&");
  }

  /**
   * Package-private so TaskFlowReturnActivityLogicTest can reuse it; callers append the quantity
   * parameter.
   */
  static final String ITEM = "/faces/adf.task-flow?adf.tfDoc=/WEB-INF/flows/item.xml&adf.tfId=item";
  private static final Pattern ACTION = Pattern.compile("<form id=\"f\"[^>]*action=\"([^\"]*)\"");
}
