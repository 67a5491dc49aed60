/*
 * Checks the checkout train of the sample application by reading each stop's button from the page.
 * Each stop is recorded as its label plus " disabled" when the button is disabled. The tests
 * follow the current and visited stops across navigation, and check that the train starts afresh
 * when its flow is called again.
 */
package oracle.adfinternal.controller.train;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfinternal.controller.test.Browser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The sample application's checkout train (/faces/train): its page lists the stops, and a
 * stop's button routes to it.
 */
public class TrainModelTest
{
  @Test
  public void trainKeepsItsCurrentAndVisitedStops()
  {
    Browser browser = new Browser().get("/faces/train").click("start");
    assertEquals("Shipping", browser.getTitle());
    // At start only Shipping is visited, and Confirm is disabled because it is not yet reachable.
    assertEquals(List.of("Shipping (current) (visited) disabled", "Payment", "Confirm disabled"),
                 stops(browser));

    // Once all stops are visited, going back to the first stop enables every later one.
    browser.click("stops:1:go").click("stops:2:go").click("stops:0:go");
    assertEquals("Shipping", browser.getTitle());
    assertEquals(List.of("Shipping (current) (visited) disabled", "Payment (visited)",
                         "Confirm (visited)"), stops(browser));
    assertEquals("Confirm", browser.click("stops:2:go").getTitle());
  }

  @Test
  public void trainStartsAfreshWhenItsTaskFlowIsCalledAgain()
  {
    Browser browser = new Browser().get("/faces/train").click("start")
      .click("stops:1:go").click("stops:2:go").click("finish");
    assertEquals("Train", browser.getTitle());
    assertEquals(List.of("Shipping (current) (visited) disabled", "Payment", "Confirm disabled"),
                 stops(browser.click("start")));
  }

  private static List<String> stops(Browser browser)
  {
    List<String> stops = new ArrayList<String>();
    Matcher stop = STOP.matcher(browser.getPage());
    // Buttons are matched in page order, so the list index equals the stop index.
    while (stop.find())
      stops.add(stop.group(2) + (stop.group().contains("disabled") ? " disabled" : ""));
    return stops;
  }

  /**
   * Group 1 is the stop index and group 2 the button label.
   */
  private static final Pattern STOP =
    Pattern.compile("<input id=\"f:stops:(\\d+):go\"[^>]* value=\"([^\"]*)\"[^>]*>");
}
