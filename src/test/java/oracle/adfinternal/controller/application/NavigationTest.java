/*
 * Drives the sample application's page navigation through Browser clicks and checks page titles,
 * redirect status and Location, and the _adf.ctrl-state token in each page. The token helper
 * scrapes the first token from a page, so two windows of one browser can be compared before and
 * after they navigate.
 */
package oracle.adfinternal.controller.application;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfinternal.controller.test.Browser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Action outcomes of the sample application's pages, routed along the control-flow rules of
 * its adfc-config.xml.
 */
public class NavigationTest
{
  @Test
  public void outcomeRoutesToTheViewOfItsControlFlowCase()
  {
    Browser browser = new Browser().get("/faces/home");
    assertEquals("Home", browser.getTitle());
    // Outcome next from Home leads to Second.
    assertEquals("Second", browser.click("next").getTitle());
  }

  @Test
  public void caseWithFromActionWinsAndWildcardRuleAppliesEverywhere()
  {
    Browser browser = new Browser().get("/faces/home");
    // save leads to Third; help from Home and, below, from Second both lead to Help through the
    // wildcard rule.
    assertEquals("Third", browser.click("save").getTitle());
    assertEquals("Help", browser.click("home").get("/faces/home").click("help").getTitle());

    browser.get("/faces/home");
    assertEquals("Second", browser.click("done").getTitle());
    assertEquals("Help", browser.click("help").getTitle());
  }

  @Test
  public void outcomeWithoutCaseStaysOnThePage()
  {
    Browser browser = new Browser().get("/faces/home");
    // An outcome that no case matches keeps Home with a normal 200.
    assertEquals("Home", browser.click("nowhere").getTitle());
    assertEquals(200, browser.getStatus());
  }

  @Test
  public void urlViewRedirectsToItsUrl()
  {
    // Browser(false) does not follow the redirect, so the 302 and its Location stay visible.
    Browser browser = new Browser(false).get("/faces/home").click("docs");
    assertEquals(302, browser.getStatus());
    assertEquals("https://example.com/docs", browser.getHeader("Location"));
  }

  @Test
  public void eachWindowKeepsItsOwnStateToken()
  {
    Browser first = new Browser().get("/faces/home");
    String firstToken = token(first);
    Browser second = first.newWindow().get("/faces/home");
    String secondToken = token(second);
    // Each window gets its own token; the clicks below show that navigating keeps that window's
    // token unchanged, and that the first window still works after the second has navigated.
    assertNotEquals(firstToken, secondToken);

    assertEquals("Second", first.click("next").getTitle());
    assertEquals(firstToken, token(first));
    assertEquals("Third", second.click("save").getTitle());
    assertEquals(secondToken, token(second));
    assertEquals("Help", first.click("help").getTitle());
  }

  private static String token(Browser browser)
  {
    Matcher token = TOKEN.matcher(browser.getPage());
    // Asserting non-null turns a page without a token into a plain test failure, rather than the
    // IllegalStateException that group(1) throws without a match.
    assertNotNull(token.find() ? token.group(1) : null);
    return token.group(1);
  }

  /**
   * The token is word characters and hyphens after _adf.ctrl-state=, and only the first occurrence
   * in a page is used.
   */
  private static final Pattern TOKEN = Pattern.compile("_adf\\.ctrl-state=([\\w-]+)");
}
