/*
 * Drives the sample application's /regions page through a Browser and checks page and region
 * elements by their text: the first test moves the region forward and back while posting form
 * values, and the second checks that two windows keep separate region steps.
 */
package oracle.adf.controller.internal.binding;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.adfinternal.controller.test.Browser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The region of the sample application's /regions page, which runs the steps task flow
 * (two page fragments) in a child view port.
 */
public class RegionTest
{
  @Test
  public void regionMovesThroughItsFragmentsWhileThePageKeepsItsValues()
  {
    Browser browser = new Browser().get("/faces/regions");
    assertEquals("one", browser.getText("r1:step"));
    assertEquals("Hello", browser.getText("r1:greeting"));

    // LinkedHashMap keeps the posted fields in insertion order; "note" is an outer page field and
    // "r1:name" a region field.
    Map<String, String> values = new LinkedHashMap<String, String>();
    values.put("note", "kept");
    values.put("r1:name", "Ann");
    browser.click("r1:next", values);
    assertEquals("Region", browser.getTitle());
    assertEquals("two", browser.getText("r1:step"));
    assertEquals("Ann", browser.getText("r1:name"));
    assertEquals("kept", browser.getText("noteShown"));
    // The name posted to the region does not show up in the outer page's outerName element, which
    // stays empty.
    assertEquals("", browser.getText("outerName"));

    browser.click("r1:back");
    assertEquals("one", browser.getText("r1:step"));
    assertEquals("kept", browser.getText("noteShown"));
  }

  @Test
  public void eachWindowHasItsOwnRegionWithItsOwnBackingBeanScope()
  {
    Browser first = new Browser().get("/faces/regions");
    assertEquals("1", first.getText("hits"));
    assertEquals("1", first.getText("r1:hits"));
    assertEquals("two", first.click("r1:next").getText("r1:step"));

    Browser second = first.newWindow().get("/faces/regions");
    assertEquals("one", second.getText("r1:step"));
    assertEquals("two", second.click("r1:next").getText("r1:step"));
    // Going back in the first window leaves the second window at step two until it goes back
    // itself.
    assertEquals("one", first.click("r1:back").getText("r1:step"));
    assertEquals("one", second.click("r1:back").getText("r1:step"));
  }
}
