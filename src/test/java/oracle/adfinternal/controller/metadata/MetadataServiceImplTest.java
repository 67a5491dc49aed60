/*
 * Reads and edits the mobile task-flow document /metadata/mobile.xml through the metadata service,
 * each test inside a RequestProbe request for /faces/home. The first test reads the document
 * through the mobile model interfaces. Rules outside any task flow are keyed by an ActivityId with
 * a null flow, and the products flow by a TaskFlowId of the document path and id. The second test
 * opens the document mutable and adds activities built by activity, which parses a new element
 * created in the same document.
 */
package oracle.adfinternal.controller.metadata;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ControlFlowRuleMobile;
import oracle.adf.controller.metadata.model.PageFlowScopeBehaviorType;
import oracle.adf.controller.metadata.model.TaskFlowDefinitionMobile;
import oracle.adf.controller.metadata.provider.MetadataResourceMobile;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adfinternal.controller.metadata.model.xml.ActivityXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.TaskFlowDefinitionXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.test.Browser;
import oracle.adfinternal.controller.test.RequestProbe;

import org.junit.Test;

import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Loads an adfc-mobile-config document through the metadata service, inside a request of
 * the sample application, and reads it through the mobile model interfaces.
 */
public class MetadataServiceImplTest
{
  @Test
  public void mobileDocumentLoadsThroughTheMetadataService()
  {
    RequestProbe.run(new Browser(), "/faces/home", fc -> {
      // Takes the first resource of the document and casts it to its mobile view.
      MetadataResourceMobile resource = (MetadataResourceMobile)MetadataService.getInstance()
        .getMetadataResources(new ParsingConfigImpl(MOBILE)).get(0);
      assertTrue(resource.isMobile());
      ControlFlowRuleMobile springboard =
        resource.getMobileAdfControlFlowRules().get(new ActivityId(null, "springboard"));
      assertEquals(new ActivityId(null, "springboard"),
                   springboard.getMobileControlFlowCase(null, "products").getTargetActivityId());

      TaskFlowId id = new TaskFlowId(MOBILE, "products");
      TaskFlowDefinitionMobile products = resource.getMobileTaskFlowDefinitions().get(id);
      assertEquals(PageFlowScopeBehaviorType.PUSH_NEW, products.getPageFlowScopeBehaviorType());
      // Inside the flow, ActivityIds carry the flow's TaskFlowId; show from list leads to detail.
      assertEquals(new ActivityId(id, "detail"), products.getMobileControlFlowRule("list")
                   .getMobileControlFlowCase(null, "show").getTargetActivityId());
      // The wildcard rule's outcome-only cases are a map keyed by outcome, here back.
      assertEquals(new ActivityId(id, "back"), products.getMobileControlFlowRule("*")
                   .getMobileOutcomeOnlyCases().get("back").getTargetActivityId());
      return null;
    });
  }

  @Test
  public void mutableMobileTaskFlowTakesOnlyMobileActivities()
  {
    RequestProbe.run(new Browser(), "/faces/home", fc -> {
      // Mutable access is on the implementation class only, hence the cast.
      MetadataResourceMobile resource = ((MetadataServiceImpl)MetadataService.getInstance())
        .getMobileMutableMetadataResource(new ParsingConfigImpl(MOBILE));
      TaskFlowDefinitionXmlImpl products =
        (TaskFlowDefinitionXmlImpl)resource.getMutableMobileTaskFlowDefinition("products");
      // addActivity returns false for a save-point-restore activity and true for a view.
      assertFalse(products.addActivity("restore", "save-point-restore",
                                       activity(products, "save-point-restore", "save-point-id", "#{id}")));
      assertTrue(products.addActivity("edit", "view", activity(products, "view", "page", "/edit.amx")));
      // The added view is written under the given id edit, not the parsed element's id new.
      assertTrue(XmlUtil.getDocumentAsXml(products.getNode().getOwnerDocument())
                 .contains("<view id=\"edit\">"));
      return null;
    });
  }

  /**
   * Parses a new activity element of the task flow's document with one child element.
   */
  private static Activity activity(TaskFlowDefinitionXmlImpl flow, String type, String child,
                                   String value)
  {
    // Created in the flow's own document so it can be inserted there; its id and child are set
    // before parsing because parse reads them.
    Node node = XmlUtil.createNode(flow.getNode().getOwnerDocument(), type);
    XmlUtil.setAttributeText(node, "id", "new");
    XmlUtil.createAndInsertNode(flow.getParsingContext(), node, child, value);
    return ActivityXmlImpl.parse(flow.getParsingContext(), node);
  }

  private static final String MOBILE = "/metadata/mobile.xml";
}
