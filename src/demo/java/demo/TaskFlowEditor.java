package demo;

import java.beans.Beans;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adfinternal.controller.metadata.model.xml.ControlFlowCaseXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.ControlFlowRuleXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.TaskFlowDefinitionXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Plays a design-time tool: opens a task-flow document of a project folder as a mutable
 * metadata resource, edits one task flow through the model's setters and saves the document
 * to its file. Usage:
 * <pre>
 *   TaskFlowEditor folder document taskFlowId default-activity activity
 *   TaskFlowEditor folder document taskFlowId case fromActivity outcome toActivity
 * </pre>
 * e.g. {@code TaskFlowEditor /tmp/app /WEB-INF/flows/orders.xml orders case * back list} on a
 * copy /tmp/app of src/demo/webapp.
 */
public final class TaskFlowEditor
{
  private TaskFlowEditor()
  {
  }

  public static void main(String[] args)
    throws Exception
  {
    Beans.setDesignTime(true);
    // The documents of the project are found by name in its folder.
    URL folder = new File(args[0]).toURI().toURL();
    Thread.currentThread().setContextClassLoader(
      new URLClassLoader(new URL[] { folder }, TaskFlowEditor.class.getClassLoader()));

    MetadataResource resource =
      MetadataService.getInstance().getMutableMetadataResource(args[1], false, false);
    TaskFlowDefinitionXmlImpl flow =
      (TaskFlowDefinitionXmlImpl)resource.getMutableTaskFlowDefinition(args[2]);
    boolean edited = (flow != null) && ("case".equals(args[3]) ?
      addCase(flow, args[4], args[5], args[6]) : flow.setDefaultActivityId(args[4]));
    if (!edited)
    {
      System.err.println("The edit was not applied; the log tells why.");
      System.exit(1);
    }
    Document document = resource.getNode().getOwnerDocument();
    Files.write(Paths.get(new URI(resource.getParsingContext().getLocation())),
                XmlUtil.getDocumentAsXml(document).getBytes(StandardCharsets.UTF_8));
    System.out.println("Saved " + resource.getParsingContext().getLocation());
  }

  /**
   * Adds a control-flow case to the rule of an activity.
   */
  private static boolean addCase(TaskFlowDefinitionXmlImpl flow, String from, String outcome,
                                 String to)
  {
    ControlFlowRuleXmlImpl rule = (ControlFlowRuleXmlImpl)flow.getControlFlowRule(from);
    if (rule == null)
      return false;
    ParsingContext pc = flow.getParsingContext();
    Node node = XmlUtil.createNode(rule.getNode().getOwnerDocument(), "control-flow-case");
    XmlUtil.createAndInsertNode(pc, node, "from-outcome", outcome);
    XmlUtil.createAndInsertNode(pc, node, "to-activity-id", to);
    return rule.addControlFlowCase(ControlFlowCaseXmlImpl.parse(pc, node));
  }
}
