/*
 * Drives the sample application's dialog end to end with Browser sessions. The caller's pick
 * action queues a dialog, and dialogUrl scrapes the adfDialog link from the caller's page. A new
 * window of the same Browser then opens that link, submits the dialog, and the caller is reloaded
 * to read the returned value. Order matters: the link appears only after pick is clicked, and a
 * dialog URL answers just once.
 */
package oracle.adfinternal.controller.activity;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.test.Browser;
import oracle.adfinternal.controller.test.RequestProbe;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The sample application's /dialogs page calls the colour-dialog task flow as a dialog: the
 * page links to the dialog's window, and the dialog's task flow returns the colour picked.
 */
public class DialogTest
{
  @Test
  public void dialogOpensAndItsReturnValueShowsOnTheCallingPage()
  {
    Browser caller = new Browser().get("/faces/dialogs");
    // Clicking pick with item Bike queues the dialog but leaves the caller on its own Dialogs
    // page, as the next assertion checks.
    caller.click("pick", Collections.singletonMap("item", "Bike"));
    assertEquals("Dialogs", caller.getTitle());

    // A second window of the same browser requests the scraped link; the dialog page shows the
    // item the caller passed.
    Browser dialog = caller.newWindow().get(dialogUrl(caller));
    assertEquals("Pick a colour", dialog.getTitle());
    assertEquals("Bike", dialog.getText("item"));
    dialog.click("ok", Collections.singletonMap("colour", "Red"));
    assertEquals("Dialog closed", dialog.getTitle());
    // the close of its window is reported: the window's view port is released
    String windowId = dialog.getUrl().replaceAll(".*jfwid=", "");
    // RequestProbe runs the lambda inside a real /faces/home request in yet another window, so the
    // live controller state is read; it holds only if no root view port still carries the dialog's
    // window id.
    assertTrue(RequestProbe.run(caller.newWindow(), "/faces/home", fc ->
      AdfcContext.getCurrentInstance().getControllerState().getRootViewPorts().values().stream()
        .noneMatch(root -> windowId.equals(root.getWindowId()))));

    // The caller's page was rendered before the dialog returned, so it is fetched again to show
    // the colour.
    assertEquals("Red", caller.get(caller.getUrl()).getText("colour"));
  }

  @Test
  public void dialogClosedWithoutValueReturnsNothing()
  {
    Browser caller = new Browser().get("/faces/dialogs").click("pick");
    caller.newWindow().get(dialogUrl(caller)).click("ok", Collections.singletonMap("colour", "Red"));
    assertEquals("Red", caller.get(caller.getUrl()).getText("colour"));

    caller.click("pick");
    Browser dialog = caller.newWindow().get(dialogUrl(caller));
    dialog.click("cancel", Collections.singletonMap("colour", "Blue"));
    assertEquals("Dialog closed", dialog.getTitle());
    // The empty text follows the earlier round trip that had shown Red, so cancelling, even with
    // Blue posted, leaves no returned colour rather than keeping the old one.
    assertEquals("", caller.get(caller.getUrl()).getText("colour"));
  }

  @Test
  public void dialogRequestWithoutQueuedDialogIsNotFound()
  {
    Browser caller = new Browser().get("/faces/dialogs").click("pick");
    String url = dialogUrl(caller);
    // The same dialog URL answers 200 on its first request and 404 on the second, so a queued
    // dialog serves one request only.
    assertEquals(200, caller.newWindow().get(url).getStatus());
    assertEquals(404, caller.newWindow().get(url).getStatus());
    assertEquals(404, new Browser().get("/faces/adf.dialog-request").getStatus());
  }

  /**
   * @return the URL of the dialog window that the calling page opens
   */
  public static String dialogUrl(Browser caller)
  {
    // Searches the caller's current HTML and fails with the page as message if no adfDialog link
    // exists, for example when pick was not clicked first.
    Matcher link = DIALOG_LINK.matcher(caller.getPage());
    assertTrue(caller.getPage(), link.find());
    // The href is HTML-escaped, so a?x=1&amp;y=2 becomes a?x=1&y=2 before it is requested.
    return link.group(1).replace("&amp;", "&");
  }

  /**
   * Captures the href of the first anchor with id adfDialog; it expects the id attribute to come
   * before href.
   */
  private static final Pattern DIALOG_LINK =
    Pattern.compile("<a id=\"adfDialog\"[^>]*href=\"([^\"]*)\"");
}
