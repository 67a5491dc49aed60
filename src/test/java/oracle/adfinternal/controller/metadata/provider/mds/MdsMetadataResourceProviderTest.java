/*
 * Checks that MdsMetadataResourceProvider turns task-flow documents into the controller's metadata
 * model. Each load runs the provider inside a live request of the sample application through
 * RequestProbe and keeps only the first resource it returns. The tests then read the result back
 * through the model interfaces: activities, control-flow rules, bounded flows with their template,
 * parameters, returns and calls. They also check that a parse error names its document, and that a
 * rewritten web document is read again as it now is.
 */
package oracle.adfinternal.controller.metadata.provider.mds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Set;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.ParsingException;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.TaskFlowCall;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.TaskFlowReturn;
import oracle.adf.controller.metadata.model.TransactionResolution;
import oracle.adf.controller.metadata.model.UrlView;
import oracle.adf.controller.metadata.model.View;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adfinternal.controller.test.Browser;
import oracle.adfinternal.controller.test.RequestProbe;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Loads task-flow documents through the MDS provider, inside a request of the sample
 * application, and reads them back through the model interfaces.
 */
public class MdsMetadataResourceProviderTest
{
  @Test
  public void loadsUnboundedConfigurationWithItsRules()
  {
    // adfc-config.xml is the unbounded configuration, so its activity ids carry no task flow id
    // (null).
    MetadataResource config = load("/metadata/adfc-config.xml");
    Map<ActivityId, Activity> activities = config.getAdfActivities();
    assertEquals(2, activities.size());
    View start = (View)activities.get(new ActivityId(null, "start")).getMetadataObject();
    assertEquals("/start.xhtml", start.getPageName());

    // Rules are keyed by the source activity; getControlFlowCase then picks a case from the
    // from-action expression and the outcome.
    ControlFlowRule rule = config.getAdfControlFlowRules().get(new ActivityId(null, "start"));
    assertEquals(new ActivityId(null, "end"),
                 rule.getControlFlowCase("#{bean.finish}", "done").getTargetActivityId());
    // An action and outcome that the first case does not name still resolve, to start, so the rule
    // is expected to answer any pair.
    assertEquals(new ActivityId(null, "start"),
                 rule.getControlFlowCase("#{other.action}", "anything").getTargetActivityId());
  }

  @Test
  public void loadsBoundedTaskFlowWithItsTemplate()
  {
    // A bounded flow is identified by its document path plus its id, so ORDERS serves both as the
    // document to load and as part of the key.
    TaskFlowId id = new TaskFlowId(ORDERS, "orders");
    TaskFlowDefinition orders = load(ORDERS).getTaskFlowDefinitions().get(id);
    assertEquals(new TaskFlowId(ORDERS, "base"), orders.getTemplateId());
    // Activity ids inside a bounded flow are qualified by that flow's TaskFlowId.
    assertEquals(new ActivityId(id, "list"), orders.getDefaultActivityId());
    assertTrue(orders.getInputParameters().get("customer").isRequired());

    TaskFlowReturn cancel = (TaskFlowReturn)activity(orders, "cancel").getMetadataObject();
    assertEquals("cancelled", cancel.getOutcome().getName());
    TaskFlowReturn done = (TaskFlowReturn)activity(orders, "done").getMetadataObject();
    assertEquals("saved", done.getOutcome().getName());
    assertEquals(TransactionResolution.COMMIT, done.getOutcome().getTransactionResolution());

    TaskFlowCall details = (TaskFlowCall)activity(orders, "details").getMetadataObject();
    // A call may target a flow in another document; the id keeps that document's own path.
    assertEquals(new TaskFlowId("/WEB-INF/flows/details.xml", "details"),
                 details.getTaskFlowDefinitionId());
    assertEquals("#{pageFlowScope.order}",
                 details.getInputParameters().get("order").getValueExpression());
    assertEquals("https://example.com/help",
                 ((UrlView)activity(orders, "help").getMetadataObject()).getUrl());
    View list = (View)activity(orders, "list").getMetadataObject();
    assertEquals("#{pageFlowScope.page}",
                 list.getBookmark().getUrlParameters().get("page").getValueExpression());
  }

  @Test
  public void taskFlowWithoutIdIsReportedWithItsDocument()
  {
    try
    {
      // Loading must fail, so reaching the next line means the provider accepted the document.
      load("/metadata/flows/no-id.xml");
      fail("A task-flow-definition without id was accepted");
    }
    catch (ParsingException e)
    {
      // Passing the message as the assertion text shows what was reported if it lacks the document
      // path.
      assertTrue(e.getMessage(), e.getMessage().contains("/metadata/flows/no-id.xml"));
    }
  }

  @Test
  public void changedWebDocumentIsReadAsItNowIs()
    throws IOException
  {
    // the web container answers a resource it has served from its cache for some seconds
    Path file = Paths.get("src/demo/webapp/WEB-INF/changing.xml");
    try
    {
      // The first load must see only the view "before", which shows that the file was read at all.
      Files.writeString(file, config("before"));
      assertEquals(Set.of(new ActivityId(null, "before")),
                   load("/WEB-INF/changing.xml").getAdfActivities().keySet());
      Files.writeString(file, config("after"));
      // The rewrite alone may keep the first write's timestamp, so the file is stamped two seconds
      // past now to give it a strictly later modification time.
      Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 2000));
      assertEquals(Set.of(new ActivityId(null, "after")),
                   load("/WEB-INF/changing.xml").getAdfActivities().keySet());
    }
    finally
    {
      // Deleting in finally keeps a failed assertion from leaving changing.xml in the sample web
      // application.
      Files.deleteIfExists(file);
    }
  }

  /**
   * Builds a minimal unbounded configuration holding one view; for example, "before" yields view
   * id before with page /before.xhtml.
   */
  private static String config(String view)
  {
    return "<adfc-config xmlns=\"http://xmlns.oracle.com/adf/controller\" version=\"1.2\">" +
      "<view id=\"" + view + "\"><page>/" + view + ".xhtml</page></view></adfc-config>";
  }

  private static MetadataResource load(String document)
  {
    // RequestProbe wraps any throwable of the task in an AssertionError, so the ParsingException
    // is returned as a value instead and rethrown below with its own type, where the tests can
    // catch it.
    Object result = RequestProbe.run(new Browser(), "/faces/home", fc -> {
      try
      {
        // Only the first resource of the document is kept; the tests load one-document paths.
        return new MdsMetadataResourceProvider().getResources(document).get(0);
      }
      catch (ParsingException e)
      {
        return e;
      }
    });
    if (result instanceof ParsingException)
      throw (ParsingException)result;
    return (MetadataResource)result;
  }

  /**
   * Wraps the plain id in an ActivityId with the flow's own TaskFlowId, because the activities map
   * is keyed that way.
   */
  private static Activity activity(TaskFlowDefinition flow, String id)
  {
    return flow.getActivities().get(new ActivityId(flow.getTaskFlowId(), id));
  }

  private static final String ORDERS = "/metadata/flows/orders.xml";
}
