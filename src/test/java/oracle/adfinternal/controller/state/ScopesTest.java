package oracle.adfinternal.controller.state;

import oracle.adfinternal.controller.test.Browser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Counters of the sample application in each scope (WEB-INF/adfc-scopes.xml): each counts
 * the pages that showed it during the lifetime of its scope.
 */
public class ScopesTest
{
  @Test
  public void eachCounterLivesAsLongAsItsScope()
  {
    Browser browser = new Browser().get("/faces/counters");
    // Read at the start because this counter is shared by every session of the server; it is
    // compared only with ">=" at the end.
    int application = Integer.parseInt(browser.getText("application"));
    assertCounters(browser, "Counters", 1, 1, 1);

    browser.click("stay");
    assertCounters(browser, "Counters", 2, 2, 2);
    browser.click("more");
    // Another view gets a new viewScope, so view restarts at 1, while the unbounded flow's
    // pageFlowScope keeps counting, here to 3.
    assertCounters(browser, "More counters", 3, 1, 3);
    browser.click("back");
    // Back on Counters the viewScope is new again (1), but pageFlow goes on from 3 to 4.
    assertCounters(browser, "Counters", 4, 1, 4);

    // a task flow instance has a pageFlowScope of its own; the caller's comes back
    browser.click("flow");
    // The called flow starts its own pageFlowScope at 1, while session keeps counting to 5.
    assertCounters(browser, "Counter flow", 1, 1, 5);
    assertEquals("10", browser.getText("flowCounter"));
    browser.click("stay");
    assertCounters(browser, "Counter flow", 2, 2, 6);
    assertEquals("20", browser.getText("flowCounter"));
    browser.click("done");
    // The caller's pageFlowScope is back: 4 before the call, plus this page, gives 5.
    assertCounters(browser, "Counters", 5, 1, 7);

    // another window of the session, then another session
    assertCounters(browser.newWindow().get("/faces/counters"), "Counters", 1, 1, 8);
    Browser other = new Browser().get("/faces/counters");
    assertCounters(other, "Counters", 1, 1, 1);
    // The first session showed 8 pages since it read the counter; other tests may add more, hence
    // ">=".
    assertTrue(Integer.parseInt(other.getText("application")) >= application + 8);
  }

  private static void assertCounters(Browser browser, String title, int pageFlow, int view,
                                     int session)
  {
    assertEquals(title, browser.getTitle());
    assertEquals("pageFlow", String.valueOf(pageFlow), browser.getText("pageFlow"));
    assertEquals("view", String.valueOf(view), browser.getText("view"));
    assertEquals("backingBean", "1", browser.getText("backingBean"));
    assertEquals("request", "1", browser.getText("request"));
    assertEquals("session", String.valueOf(session), browser.getText("session"));
  }
}
