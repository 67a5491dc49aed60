/*
 * Drives save points of the sample trip flow through the HTTP Browser. A save point is made with
 * the page's Save button or directly with SavePointManagerImpl inside a probe request, then
 * restored either by the save-point-restore activity or by the adf.task-flow URL, the latter also
 * in a new session. The tests cover unknown ids, a save point owned by another user, time to live,
 * and the implicit save point stored when a session ends while a dialog of a critical task flow is
 * open. That last case reads the ADFC_SAVE_POINT table through the application's JNDI data source.
 */
package oracle.adfinternal.controller.savepoint;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adfinternal.controller.activity.DialogTest;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.test.Browser;
import oracle.adfinternal.controller.test.RequestProbe;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Save points of the sample application's trip task flow, made with the page's Save button
 * and restored by the save-point-restore activity of /savepoints or by
 * /faces/adf.task-flow?_save-point-id=...
 */
public class SavePointTest
{
  @Test
  public void restoresThePageOfTheSavePointWithItsPageFlowScopeAlsoInANewSession()
  {
    Browser browser = new Browser().get("/faces/savepoints").click("start");
    browser.click("save", Map.of("destination", "Paris"));
    // The id shown on the page after Save is the only handle used for the later restores.
    String id = browser.getText("savePointId");
    // Changing the destination after saving lets the restore show whether it brings back the saved
    // value.
    browser.click("next", Map.of("destination", "Oslo"));
    assertEquals("Trip /trip/step3", browser.click("next").getTitle());

    // The restore must show step1 with Paris, the state when the save point was made, not Oslo or
    // step3.
    browser.get("/faces/savepoints").click("restore", Map.of("savePointId", id));
    assertStep1WithParis(browser);
    // Navigation continues normally from the restored page.
    assertEquals("Trip /trip/step2", browser.click("next").getTitle());

    // A new Browser has no session cookie, so this shows that a restore by URL works in a fresh
    // session.
    assertStep1WithParis(new Browser().get("/faces/adf.task-flow?_save-point-id=" + id));
  }

  @Test
  public void unknownIdIsReportedAsNotFound()
  {
    Browser browser = new Browser().get("/faces/savepoints").click("restore",
                                                                   Map.of("savePointId", "x1"));
    // The two entry points report the same message with different statuses: 500 through the
    // restore activity, 404 through the URL.
    assertEquals(500, browser.getStatus());
    assertTrue(browser.getPage().contains("ADFC-SAVE_POINT_NOT_FOUND: Save point x1 does not"));

    browser.get("/faces/adf.task-flow?_save-point-id=x2");
    assertEquals(404, browser.getStatus());
    assertTrue(browser.getPage().contains("ADFC-SAVE_POINT_NOT_FOUND: Save point x2 does not"));
  }

  @Test
  public void savePointOfAnotherUserOrPastItsTimeToLiveIsNotFound()
  {
    Browser browser = new Browser();
    // The save point is made for user alice, while this browser never logs in, so restoring it
    // here must give 404.
    String ofAlice = RequestProbe.run(browser, "/faces/savepoints", fc ->
    {
      AdfcContext adfcContext = AdfcContext.getCurrentInstance();
      return SavePointManagerImpl.getInstance().createSavePoint(
        adfcContext, null, null, adfcContext.getCurrentRootViewPort(), null, "alice");
    });
    // A time to live of 0 makes the save point already expired when it is restored; the 60 below
    // keeps it alive.
    String expired = RequestProbe.run(browser, "/faces/savepoints", fc ->
      SavePointManagerImpl.getInstance().createSavePoint(new SavePointAttributes(null, null, 0L)));
    assertEquals(404, browser.get("/faces/adf.task-flow?_save-point-id=" + ofAlice).getStatus());
    assertEquals(404, browser.get("/faces/adf.task-flow?_save-point-id=" + expired).getStatus());

    String kept = RequestProbe.run(browser, "/faces/savepoints", fc ->
      SavePointManagerImpl.getInstance().createSavePoint(new SavePointAttributes(null, null, 60L)));
    // The kept save point restores the page where it was made, /faces/savepoints.
    assertEquals("Save points",
                 browser.get("/faces/adf.task-flow?_save-point-id=" + kept).getTitle());
  }

  @Test
  public void sessionEndingWithADialogOpenFromACriticalTaskFlowStoresAnImplicitSavePoint()
  {
    // no critical task flow: nothing is stored
    endSessionWithDialogOpen(new Browser().get("/faces/dialogs"));
    // The paint flow is started by URL invocation; only this session is expected to leave an
    // implicit save point.
    Browser paint = new Browser().get("/faces/adf.task-flow?adf.tfDoc=/WEB-INF/flows/paint.xml" +
                                      "&adf.tfId=paint");
    endSessionWithDialogOpen(paint);

    // The table is read inside a request, where the application's JNDI names resolve.
    List<String> ids = RequestProbe.run(new Browser(), "/faces/home", fc -> implicitSavePoints());
    assertEquals(1, ids.size());
    Browser restored = new Browser().get("/faces/adf.task-flow?_save-point-id=" + ids.get(0));
    assertEquals("Dialogs", restored.getTitle());
    // The restored dialog page still holds the item typed before the session ended.
    assertTrue(restored.getPage().contains("name=\"f:item\" type=\"text\" value=\"Bike\""));
  }

  /**
   * Calls the colour-dialog task flow from the page, opens its window, and expires the
   * session in the server.
   */
  private static void endSessionWithDialogOpen(Browser caller)
  {
    caller.click("pick", Map.of("item", "Bike"));
    // The dialog opens in a second window of the same session, at the URL DialogTest derives from
    // the caller page.
    assertEquals("Pick a colour",
                 caller.newWindow().get(DialogTest.dialogUrl(caller)).getTitle());
    // The session is invalidated in the server inside a probe request, so its end runs in the
    // container as on a real timeout; getSession(false) finds the session shared through the
    // cookie.
    RequestProbe.run(caller, "/faces/home", fc ->
      (HttpSession)fc.getExternalContext().getSession(false)).invalidate();
  }

  private static List<String> implicitSavePoints()
  {
    List<String> ids = new ArrayList<String>();
    try (Connection connection = ((DataSource)new InitialContext()
           .lookup("java:comp/env/jdbc/savePoints")).getConnection();
         ResultSet rs = connection.createStatement().executeQuery(
           "SELECT SAVE_POINT_ID FROM ADFC_SAVE_POINT WHERE IMPLICIT_FLAG"))
    {
      // Each row is one implicit save point; the query keeps only rows whose IMPLICIT_FLAG is
      // true.
      while (rs.next())
        ids.add(rs.getString(1));
    }
    catch (NamingException | SQLException e)
    {
      // Lookup and SQL failures become unchecked, so the helper can serve as a RequestProbe task.
      throw new IllegalStateException(e);
    }
    return ids;
  }

  private static void assertStep1WithParis(Browser browser)
  {
    assertEquals("Trip /trip/step1", browser.getTitle());
    // The exact input markup pins both the field id and its restored value.
    assertTrue(browser.getPage().contains("id=\"f:destination\" name=\"f:destination\" " +
                                          "type=\"text\" value=\"Paris\""));
  }
}
