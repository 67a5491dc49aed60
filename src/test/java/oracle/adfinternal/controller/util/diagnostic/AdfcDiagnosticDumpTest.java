/*
 * Takes the controller's diagnostic dump inside a request of the sample application that runs in a
 * bounded flow. It checks that the text names the request path, the flow definition, the current
 * view, the page-flow-scope values and the calling view.
 */
package oracle.adfinternal.controller.util.diagnostic;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfinternal.controller.test.Browser;
import oracle.adfinternal.controller.test.RequestProbe;

import oracle.dfw.dump.DumpContext;
import oracle.dfw.incident.IncidentFacts;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The controller's diagnostic dump, taken synchronously in a request of the sample
 * application, as the diagnostic framework of an application server takes it.
 */
public class AdfcDiagnosticDumpTest
{
  @Test
  public void dumpInsideBoundedFlowNamesFlowViewAndPageFlowScope()
  {
    Browser browser = new Browser().get("/faces/home");
    // Calling the order flow with a customer name puts Alice into its page flow scope.
    browser.click("order", Map.of("customerName", "Alice"));
    Matcher token = TOKEN.matcher(browser.getPage());
    assertTrue(browser.getPage(), token.find());

    // The probe request carries the same _adf.ctrl-state token, so the dump sees the orders flow's
    // state and not a new one.
    String dump = RequestProbe.run(browser, "/faces/orders/list?_adf.ctrl-state=" + token.group(1),
                                   fc -> dump());
    assertContains(dump, "Request Path=/orders/list");
    assertContains(dump, "<task-flow-definition id=\"orders\">");
    assertContains(dump, "Taskflow ID: /WEB-INF/flows/orders.xml#orders");
    assertContains(dump, "Current View ID: /WEB-INF/flows/orders.xml#orders:list");
    assertContains(dump, "- customer --> Alice");
    assertContains(dump, "Calling View Activity: home");
  }

  private static String dump()
  {
    try
    {
      DumpContext context = new DumpContext(new IncidentFacts(true));
      return new AdfcDiagnosticDump().executeDump(context).getText();
    }
    catch (Exception e)
    {
      // Checked failures become an AssertionError so the helper can serve as a RequestProbe task.
      throw new AssertionError(e);
    }
  }

  private static void assertContains(String text, String part)
  {
    assertTrue("No '" + part + "' in:\n" + text, text.contains(part));
  }

  /**
   * The token is the controller state id that the page embeds in its URLs.
   */
  private static final Pattern TOKEN = Pattern.compile("_adf\\.ctrl-state=([\\w-]+)");
}
