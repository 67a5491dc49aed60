package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML DOM-based implementation of an activity. The activity types parse into subclasses
 * (ViewXmlImpl, UrlViewXmlImpl, ...) that are their own metadata object; an activity
 * inherited from a template is a plain ActivityXmlImpl whose metadata object is the
 * template's activity.
 */
public class ActivityXmlImpl extends UIInfoXmlImpl implements Activity
{
  protected ActivityXmlImpl()
  {
    super();
  }

  public ActivityId getId()
  {
    return mActivityId;
  }

  /**
   * Returns the activity type; the string is interned, so it equals the literal.
   */
  public String getType()
  {
    return mActivityType;
  }

  public Object getMetadataObject()
  {
    return mMetadataObject;
  }

  /**
   * Sets the type-specific metadata; activity subclasses set themselves.
   */
  protected void setMetadataObject(Object metadataObject)
  {
    mMetadataObject = metadataObject;
  }

  /**
   * Parses an activity element: reads its "id" attribute, takes the type from the element
   * name and lets the parsing logic of the type parse the metadata.
   * @param pc the parsing context (its task flow id is the activity's task flow)
   * @param node the activity element
   * @return the activity, or null if the element is no activity or not a valid one
   * @throws oracle.adf.controller.metadata.ParsingException if the activity is invalid in
   *         a way its parsing logic reports as an error
   */
  public static Activity parse(ParsingContext pc, Node node)
  {
    String elementName = node.getNodeName();
    String type = ActivityParsingLogicFactory.getActivityType(elementName);
    if (type == null)
    {
      LOG.warning("PARSE_UNKNOWN_ELEMENT",
                  XmlUtil.addLocation(LOG, pc, elementName, node.getParentNode().getNodeName()));
      return null;
    }

    String idString = XmlUtil.nullifyAndTrim(XmlUtil.getAttributeText(node, "id"));
    if (idString == null)
    {
      LOG.warning("PARSE_NULL_VALUE", XmlUtil.addLocation(LOG, pc, type, "id"));
      return null;
    }

    ActivityId activityId = new ActivityId(pc.getTaskFlowId(), idString);
    ActivityParsingLogic logic = ActivityParsingLogicFactory.getActivityParsingLogic(type);
    Object metadata = logic.parseMetadata(pc, (Element)node);
    if (metadata == null)
    {
      LOG.warning("PARSE_ACTIVITY_FAILED", XmlUtil.addLocation(LOG, pc, activityId.toString()));
      return null;
    }

    if (metadata instanceof ActivityXmlImpl)
    {
      // The activity is its own metadata object: complete it with the id and type.
      ActivityXmlImpl activity = (ActivityXmlImpl)metadata;
      activity.mActivityId = activityId;
      activity.mActivityType = type;
      activity.mMetadataObject = activity;
      return activity;
    }

    Builder builder = new Builder().activityId(activityId).activityType(type)
                                   .metadataObject(metadata);
    builder.uiInfo(UIInfoXmlImpl.parse(pc, node)).parsingContext(pc);
    if (pc.isMutable())
    {
      builder.node(node);
    }
    return builder.build();
  }

  /**
   * Tells whether two activities define the same thing: the same id, type, descriptive
   * information and type-specific metadata (the documents they come from may differ).
   */
  public boolean equivalent(ActivityXmlImpl other)
  {
    return equivalentActivity(other) && equivalentContent(other);
  }

  /**
   * Compares the fields common to all activities: id, type and descriptive information.
   */
  boolean equivalentActivity(ActivityXmlImpl other)
  {
    return equals(mActivityId, other.mActivityId) &&
      equals(mActivityType, other.mActivityType) &&
      super.equivalent(other, false);
  }

  /**
   * Compares the type-specific metadata. Activity subclasses that hold their own metadata
   * override this; a wrapper of another activity compares the wrapped metadata.
   */
  protected boolean equivalentContent(ActivityXmlImpl other)
  {
    Object mine = mMetadataObject;
    Object theirs = other.mMetadataObject;

    if ((mine == this) || (theirs == other))
    {
      if ((this instanceof UrlViewXmlImpl) && (other instanceof UrlViewXmlImpl))
      {
        return ((UrlViewXmlImpl)this).equivalent((UrlViewXmlImpl)other);
      }
      if ((this instanceof TaskFlowCallXmlImpl) && (other instanceof TaskFlowCallXmlImpl))
      {
        return ((TaskFlowCallXmlImpl)this).equivalent((TaskFlowCallXmlImpl)other);
      }
      return (mine == this) && (theirs == other) && (getClass() == other.getClass());
    }

    if ((mine instanceof ActivityXmlImpl) && (theirs instanceof ActivityXmlImpl))
    {
      ActivityXmlImpl myActivity = (ActivityXmlImpl)mine;
      ActivityXmlImpl theirActivity = (ActivityXmlImpl)theirs;
      return (myActivity == theirActivity) || myActivity.equivalentContent(theirActivity);
    }
    return equals(mine, theirs);
  }

  @Override
  public String toString()
  {
    return mActivityType + " " + mActivityId;
  }

  /**
   * Builds activities.
   */
  protected static class Builder extends UIInfoXmlImpl.Builder
  {
    public ActivityXmlImpl.Builder activityId(ActivityId activityId)
    {
      mActivityId = activityId;
      return this;
    }

    public ActivityXmlImpl.Builder activityType(String activityType)
    {
      mActivityType = activityType;
      return this;
    }

    public ActivityXmlImpl.Builder metadataObject(Object metadataObject)
    {
      mMetadataObject = metadataObject;
      return this;
    }

    /**
     * Takes the descriptive information, and the id attribute, of another element.
     */
    @Override
    public ActivityXmlImpl.Builder uiInfo(UIInfo uiInfo)
    {
      super.uiInfo(uiInfo);
      if ((uiInfo != null) && (uiInfo.getIdAttribute() != null))
      {
        id(uiInfo.getIdAttribute());
      }
      return this;
    }

    @Override
    public ActivityXmlImpl build()
    {
      ActivityXmlImpl built = new ActivityXmlImpl();
      init(built);
      return built;
    }

    protected void init(ActivityXmlImpl built)
    {
      super.init(built);
      built.mActivityId = mActivityId;
      built.mActivityType = mActivityType;
      built.mMetadataObject = mMetadataObject;
    }

    private ActivityId mActivityId;
    private String mActivityType;
    private Object mMetadataObject;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(ActivityXmlImpl.class);

  private ActivityId mActivityId;
  private String mActivityType;
  private Object mMetadataObject;
}
