package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.AdfcElementFactory;
import oracle.adf.controller.metadata.model.Bookmark;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowReentry;
import oracle.adf.controller.metadata.model.UrlParameter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Creates new elements in the document of a mutable metadata resource and returns them
 * parsed as model objects, ready to be added to the resource's model.
 */
public class AdfcElementFactoryXmlImpl implements AdfcElementFactory
{
  /**
   * @param pc the (mutable) parsing context of the resource
   * @param document the document of the resource
   * @param performIntegrityValidation whether created objects check their edits
   */
  public AdfcElementFactoryXmlImpl(ParsingContext pc, Document document,
                                   boolean performIntegrityValidation)
  {
    mParsingContext = pc;
    mDocument = document;
    mPerformIntegrityValidation = performIntegrityValidation;
  }

  public UrlParameter createUrlParameter(String name, String valueExpression)
  {
    Node node = AdfcNodeImpl.createNameValueNode(mParsingContext, mDocument, "url-parameter",
                                                 XmlUtil.nullifyAndTrim(name),
                                                 XmlUtil.nullifyAndTrim(valueExpression));
    if (node == null)
    {
      return null;
    }
    return (UrlParameter)prepare(UrlParameterXmlImpl.parse(mParsingContext, node));
  }

  public Bookmark createBookmark()
  {
    Node node = BookmarkXmlImpl.createBookmarkNode(mParsingContext, mDocument);
    if (node == null)
    {
      return null;
    }
    return (Bookmark)prepare(BookmarkXmlImpl.parse(mParsingContext, node));
  }

  public TaskFlowReentry createTaskFlowReentry(boolean allowed, boolean outcomeDependent)
  {
    Node node = TaskFlowReentryXmlImpl.createTaskFlowReentryNode(mParsingContext, mDocument,
                                                                 allowed, outcomeDependent);
    if (node == null)
    {
      return null;
    }
    return (TaskFlowReentry)prepare(TaskFlowReentryXmlImpl.parse(mParsingContext, node));
  }

  /**
   * Gives a created object the integrity validation setting of the resource.
   */
  private Object prepare(Object created)
  {
    if (created instanceof AdfcNodeImpl)
    {
      ((AdfcNodeImpl)created).setPerformIntegrityValidation(mPerformIntegrityValidation);
    }
    return created;
  }

  private final ParsingContext mParsingContext;
  private final Document mDocument;
  private final boolean mPerformIntegrityValidation;
}
