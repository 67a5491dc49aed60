package oracle.adfinternal.controller.activity;

import java.util.Map;

import oracle.adfinternal.controller.test.Browser;
import oracle.adfinternal.controller.util.UrlParams;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The bookmarkable product page of the sample application (WEB-INF/adfc-scopes.xml): its
 * url-parameter id is converted, set into #{pageFlowScope.product.id}, and the bookmark
 * method looks the product up.
 */
public class BookmarkTest
{
  @Test
  public void bookmarkedUrlShowsTheProductOfItsParameter()
  {
    // The parameter is converted and looked up. A later GET with another id shows the other
    // product.
    Browser browser = new Browser().get("/faces/product?id=1");
    assertEquals("Tea", browser.getText("name"));
    assertEquals("Coffee", browser.get("/faces/product?id=2").getText("name"));

    // navigating to the page gives its bookmark URL
    browser.get("/faces/catalog").click("show", Map.of("id", "1"));
    // The controller's own parameters come first, and the bookmark parameter is appended last.
    assertTrue(browser.getUrl(), browser.getUrl().contains("/faces/product?") &&
               browser.getUrl().endsWith("&id=1"));
    assertEquals("Tea", browser.getText("name"));
  }

  @Test
  public void bookmarkRedirectComesBackToTheWindowStateWithoutDereferencingAgain()
  {
    // Browser(false) does not follow the redirect, so its Location header can be read.
    Browser window = new Browser(false).get("/faces/catalog").click("show", Map.of("id", "2"));
    String location = window.getHeader("Location");
    assertTrue(location,
               location.matches("/faces/product\\?_adf\\.ctrl-state=[^&]+&jfwid=[^&]+&id=2"));
    // the redirect GET shows the product Show loaded: its url-parameter is not applied again
    assertEquals("Coffee", window.get(location.replace("id=2", "id=1")).getText("name"));
  }

  @Test
  public void urlParameterReplacesOnlyTheParameterOfItsWholeName() throws Exception
  {
    // "ids" is left alone although it starts with "id". Only the whole name "id" is replaced in
    // place, 2 becoming 3.
    assertEquals("/faces/product?ids=1&id=3",
                 UrlParams.encodeBookmarkUrl("/faces/product?ids=1&id=2", Map.of("id", 3)));
  }

  @Test
  public void valueTheConverterCannotConvertGivesItsError()
  {
    Browser browser = new Browser().get("/faces/product?id=abc");
    // The page escapes HTML, so the quotes of the converter's message appear as &quot;.
    assertEquals(500, browser.getStatus());
    assertTrue(browser.getPage(), browser.getPage().contains("For input string: &quot;abc&quot;"));
  }
}
