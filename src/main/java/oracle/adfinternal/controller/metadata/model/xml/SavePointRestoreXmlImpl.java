/*
 * Parses a save-point-restore activity into an activity that holds the expression naming the save
 * point to restore. parseMetadata reads the shared UI info and the save-point-id child, then hands
 * both to a Builder along with the parsing context. The Builder's build creates the instance and
 * fills it through the init chain, superclass fields first. equivalentContent adds the save point
 * id to the comparison of activities.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.SavePointRestore;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Element;

/**
 * XML DOM-based implementation of a save-point-restore activity:
 * <pre>
 * &lt;save-point-restore id="restore"&gt;
 *   &lt;save-point-id&gt;#{pageFlowScope.savePointId}&lt;/save-point-id&gt;
 * &lt;/save-point-restore&gt;
 * </pre>
 */
public class SavePointRestoreXmlImpl extends ActivityXmlImpl
  implements SavePointRestore, ActivityParsingLogic
{
  protected SavePointRestoreXmlImpl()
  {
    super();
  }

  public String getSavePointId()
  {
    return mSavePointId;
  }

  /**
   * Parses a save-point-restore element.
   */
  public SavePointRestore parseMetadata(ParsingContext pc, Element element)
  {
    UIInfo uiInfo = UIInfoXmlImpl.parse(pc, element);
    String savePointId =
      XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(element, "save-point-id"));
    // A missing id only logs a warning, using the activity's id attribute as its location. Parsing
    // still goes on and builds the activity with a null save point id.
    if (savePointId == null)
    {
      LOG.warning("PARSE_NULL_VALUE",
                  XmlUtil.addLocation(LOG, pc, "save-point-restore " + uiInfo.getIdAttribute(),
                                      "save-point-id"));
    }

    Builder builder = new Builder().savePointId(savePointId);
    builder.uiInfo(uiInfo).parsingContext(pc);
    // The DOM element is passed to the builder only for a mutable parsing context; otherwise node
    // is never called here.
    if (pc.isMutable())
    {
      builder.node(element);
    }
    return builder.build();
  }

  @Override
  protected boolean equivalentContent(ActivityXmlImpl other)
  {
    // Only another save-point-restore activity can match. The two ids are compared with the
    // inherited two-argument equals helper.
    return (other instanceof SavePointRestoreXmlImpl) &&
      equals(mSavePointId, ((SavePointRestoreXmlImpl)other).mSavePointId);
  }

  /**
   * Builds save-point-restore activities.
   */
  protected static class Builder extends ActivityXmlImpl.Builder
  {
    public SavePointRestoreXmlImpl.Builder savePointId(String savePointId)
    {
      mSavePointId = savePointId;
      return this;
    }

    @Override
    public SavePointRestoreXmlImpl build()
    {
      SavePointRestoreXmlImpl built = new SavePointRestoreXmlImpl();
      init(built);
      return built;
    }

    protected void init(SavePointRestoreXmlImpl built)
    {
      // The inherited activity fields are set before the save point id is copied.
      super.init(built);
      built.mSavePointId = mSavePointId;
    }

    private String mSavePointId;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(SavePointRestoreXmlImpl.class);

  private String mSavePointId;
}
