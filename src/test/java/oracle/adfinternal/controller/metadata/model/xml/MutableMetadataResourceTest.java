/*
 * Edits task-flow documents the way a design-time tool does. openMutable gets a mutable resource
 * from MetadataService, and the tests change it through the XML model's setters and add methods.
 * They check each setter's boolean result, the DOM children left behind and the SEVERE DTRT_ log
 * records. The first test writes the edited document beside its source as edited.xml, then loads
 * it through the normal path in a second request, so the write must come first. The helpers build
 * control-flow-case and reentry elements in the flow's own document and parse them with the flow's
 * parsing context.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.ControlFlowCase;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.DialogDisplayType;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowReentry;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adfinternal.controller.test.Browser;
import oracle.adfinternal.controller.test.RequestProbe;

import org.junit.Test;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Edits a task-flow document as a design-time tool does: opens it mutable through the
 * metadata service, changes it through the model's setters, writes it out and loads it again.
 */
public class MutableMetadataResourceTest
{
  @Test
  public void editedDocumentLoadsAgainWithItsChanges()
  {
    RequestProbe.run(new Browser(), "/faces/home", fc -> {
      MetadataResource resource = openMutable();
      TaskFlowDefinitionXmlImpl flow =
        (TaskFlowDefinitionXmlImpl)resource.getMutableTaskFlowDefinition("edit");
      // Moves the default activity to second; a setter returns true when its change is applied.
      assertTrue(flow.setDefaultActivityId("second"));
      // Adds a stay case from first back to first beside the existing cases.
      assertTrue(rule(flow).addControlFlowCase(parseCase(flow, "stay", "first")));
      // The lambda's value is write's null; what matters is the file it writes.
      return write(resource, "edited.xml");
    });

    TaskFlowId id = new TaskFlowId(EDITED, "edit");
    // A fresh request loads edited.xml through the regular, non-mutable service call.
    TaskFlowDefinition flow = RequestProbe.run(new Browser(), "/faces/home", fc ->
      MetadataService.getInstance().getMetadataResources(new ParsingConfigImpl(EDITED)).get(0)
        .getTaskFlowDefinitions().get(id));
    assertEquals(new ActivityId(id, "second"), flow.getDefaultActivityId());
    ControlFlowRule rule = flow.getControlFlowRules().get(new ActivityId(id, "first"));
    assertEquals(new ActivityId(id, "first"),
                 rule.getControlFlowCase(null, "stay").getTargetActivityId());
    // The next case from first to second is still there alongside the added stay case.
    assertEquals(new ActivityId(id, "second"),
                 rule.getControlFlowCase(null, "next").getTargetActivityId());
  }

  @Test
  public void newElementsGoWhereTheSchemaPutsThem()
  {
    RequestProbe.run(new Browser(), "/faces/home", fc -> {
      TaskFlowDefinitionXmlImpl flow =
        (TaskFlowDefinitionXmlImpl)openMutable().getMutableTaskFlowDefinition("edit");
      // The initializer goes after default-activity and before the views, in schema order, rather
      // than at the end.
      assertTrue(flow.setInitializer("#{bean.init}"));
      assertEquals(List.of("default-activity", "initializer", "view", "view", "control-flow-rule"),
                   childNames(flow.getNode()));
      // newCase inserted to-activity-id first, yet from-outcome ends up before it.
      assertEquals(List.of("from-outcome", "to-activity-id"),
                   childNames(newCase(flow, "stay", "first")));
      return null;
    });
  }

  @Test
  public void setterThatCannotApplyItsChangeReportsWhy()
  {
    List<String> reports = new ArrayList<String>();
    // A handler on the model package's logger collects SEVERE messages that start with DTRT_; it
    // is removed in finally so it never outlives the test, even when an assertion fails.
    Logger model = Logger.getLogger("oracle.adfinternal.controller.metadata.model.xml");
    Handler handler = new Handler()
    {
      public void publish(LogRecord record)
      {
        if (record.getLevel() == Level.SEVERE && record.getMessage().startsWith("DTRT_"))
          reports.add(record.getMessage());
      }

      public void flush()
      {
      }

      public void close()
      {
      }
    };
    model.addHandler(handler);
    try
    {
      RequestProbe.run(new Browser(), "/faces/home", fc -> {
        TaskFlowDefinitionXmlImpl flow =
          (TaskFlowDefinitionXmlImpl)openMutable().getMutableTaskFlowDefinition("edit");
        // Setting the default to first is refused and reported as a value already specified.
        assertFalse(flow.setDefaultActivityId("first"));
        // A second next case in rule first duplicates an existing case; the null in its report is
        // the missing from-action.
        assertFalse(rule(flow).addControlFlowCase(parseCase(flow, "next", "first")));
        // A case to activity nowhere fails because no such activity exists.
        assertFalse(rule(flow).addControlFlowCase(parseCase(flow, "on", "nowhere")));
        MetadataResource immutable =
          MetadataService.getInstance().getMetadataResources(new ParsingConfigImpl(EDIT)).get(0);
        // A resource loaded the normal way is not mutable: the getter returns null and reports
        // DTRT_RESOURCE_NOT_MUTABLE.
        assertNull(immutable.getMutableTaskFlowDefinition("edit"));
        return null;
      });
    }
    finally
    {
      model.removeHandler(handler);
    }
    // The list also fixes the order of the four reports, which follows the order of the calls
    // above.
    assertEquals(List.of("DTRT_VALUE_ALREADY_SPECIFIED [default-activity, first]",
                         "DTRT_CASE_ALREADY_DEFINED [null, next]",
                         "DTRT_CANNOT_FIND_ACTIVITY [nowhere]",
                         "DTRT_RESOURCE_NOT_MUTABLE"), reports);
  }

  @Test
  public void reentryAndUIInfoReadAsTheirSettersLeaveThem()
  {
    RequestProbe.run(new Browser(), "/faces/home", fc -> {
      TaskFlowDefinitionXmlImpl flow =
        (TaskFlowDefinitionXmlImpl)openMutable(SAMPLE_ORDERS).getMutableTaskFlowDefinition("orders");
      TaskFlowReentryXmlImpl reentry = (TaskFlowReentryXmlImpl)flow.getTaskFlowReentry();
      assertTrue(reentry.setAllowed(false));
      assertFalse(reentry.isAllowed());
      assertTrue(reentry.setOutcomeDependent());
      assertTrue(reentry.isOutcomeDependent());
      // Only reentry-outcome-dependent remains, so the later setting replaced the not-allowed
      // element instead of adding one beside it.
      assertEquals(List.of("reentry-outcome-dependent"), childNames(reentry.getNode()));
      // Replacing the whole reentry with a freshly built one also reports success.
      assertTrue(flow.setTaskFlowReentry(allowedReentry(flow)));

      ControlFlowRuleXmlImpl rule = (ControlFlowRuleXmlImpl)flow.getControlFlowRule("*");
      // && stops at the first false; each getter below then reads back exactly what its setter
      // stored.
      assertTrue(rule.setDescription("Leaving") && rule.setDisplayName("Any") &&
                 rule.setSmallIcon("/small.png") && rule.setLargeIcon("/large.png"));
      assertEquals(Arrays.asList("Leaving", "Any", "/small.png", "/large.png"),
                   Arrays.asList(rule.getDescription(), rule.getDisplayName(),
                                 rule.getSmallIcon(), rule.getLargeIcon()));
      return null;
    });
  }

  @Test
  public void flowAndCallSettersApplyJustTheirChange()
  {
    RequestProbe.run(new Browser(), "/faces/home", fc -> {
      TaskFlowDefinitionXmlImpl flow =
        (TaskFlowDefinitionXmlImpl)openMutable(ORDERS).getMutableTaskFlowDefinition("orders");
      assertTrue(flow.setPerformSavePoint(false));
      assertFalse(flow.setInitializer(null));

      // The call's metadata is reached through the details activity's metadata object.
      TaskFlowCallXmlImpl call = (TaskFlowCallXmlImpl)((ActivityXmlImpl)flow.getActivities()
        .get(new ActivityId(flow.getTaskFlowId(), "details"))).getMetadataObject();
      assertTrue(call.setDialogReturnValue("#{a}") &&
                 call.setDialogDisplayType(DialogDisplayType.INLINE_POPUP));
      // Parsing the same element again gives a new object over the edited node, so the next
      // setters change the run-as-dialog children already there.
      call = (TaskFlowCallXmlImpl)TaskFlowCallXmlImpl.parse(flow.getParsingContext(),
                                                            (Element)call.getNode());
      assertTrue(call.setDialogReturnValue("#{b}") &&
                 call.setDialogDisplayType(DialogDisplayType.EXTERNAL_WINDOW));
      Node dialog = XmlUtil.getChildByName(call.getNode(), "run-as-dialog");
      // dialog-return-value stays before display-type, and setting it to null removes just its
      // element.
      assertEquals(List.of("dialog-return-value", "display-type"), childNames(dialog));
      assertTrue(call.setDialogReturnValue(null));
      assertEquals(List.of("display-type"), childNames(dialog));
      return null;
    });
  }

  private static MetadataResource openMutable()
  {
    return openMutable(EDIT);
  }

  private static MetadataResource openMutable(String document)
  {
    return MetadataService.getInstance().getMutableMetadataResource(document, false, false);
  }

  private static ControlFlowRuleXmlImpl rule(TaskFlowDefinitionXmlImpl flow)
  {
    return (ControlFlowRuleXmlImpl)flow.getControlFlowRule("first");
  }

  /**
   * Creates a control-flow-case element, its children in the reverse of their schema order.
   */
  private static Node newCase(TaskFlowDefinitionXmlImpl flow, String outcome, String to)
  {
    Node node = XmlUtil.createNode(flow.getNode().getOwnerDocument(), "control-flow-case");
    XmlUtil.createAndInsertNode(flow.getParsingContext(), node, "to-activity-id", to);
    XmlUtil.createAndInsertNode(flow.getParsingContext(), node, "from-outcome", outcome);
    return node;
  }

  private static TaskFlowReentry allowedReentry(TaskFlowDefinitionXmlImpl flow)
  {
    ParsingContext pc = flow.getParsingContext();
    // Builds a reentry element in the flow's document and parses it, giving a value
    // setTaskFlowReentry can take.
    return TaskFlowReentryXmlImpl.parse(pc,
      TaskFlowReentryXmlImpl.createTaskFlowReentryNode(pc, flow.getDocument(), true, false));
  }

  private static ControlFlowCase parseCase(TaskFlowDefinitionXmlImpl flow, String outcome,
                                           String to)
  {
    return ControlFlowCaseXmlImpl.parse(flow.getParsingContext(), newCase(flow, outcome, to));
  }

  private static Object write(MetadataResource resource, String fileName)
  {
    try
    {
      // The written file sits beside the source; for EDIT, .../flows/edit.xml gives
      // .../flows/edited.xml, the path EDITED names.
      URI location = new URI(resource.getParsingContext().getLocation());
      Files.writeString(Paths.get(location).resolveSibling(fileName),
                        XmlUtil.getDocumentAsXml(resource.getNode().getOwnerDocument()));
      return null;
    }
    catch (IOException | URISyntaxException e)
    {
      // I/O and URI errors become an AssertionError so the test fails instead of needing a checked
      // exception in the lambda.
      throw new AssertionError(e);
    }
  }

  private static List<String> childNames(Node node)
  {
    List<String> names = new ArrayList<String>();
    // Only element children are listed; text nodes such as whitespace are skipped.
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
        names.add(child.getNodeName());
    }
    return names;
  }

  private static final String EDIT = "/metadata/flows/edit.xml";
  private static final String EDITED = "/metadata/flows/edited.xml";
  /**
   * ORDERS is a copy under /metadata, while SAMPLE_ORDERS below is the sample application's own
   * flow.
   */
  private static final String ORDERS = "/metadata/flows/orders.xml";
  private static final String SAMPLE_ORDERS = "/WEB-INF/flows/orders.xml";
}
