package oracle.adfinternal.controller.engine;

import java.util.Collections;
import java.util.Map;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ActivityType;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UIInfo;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.controller.metadata.model.UrlView;
import oracle.adfinternal.controller.util.OutcomeUtils;

import org.w3c.dom.Node;

/**
 * The url-view activity that the engine routes a redirect outcome to: an
 * activity with the id {@link OutcomeUtils#REDIRECT_REQUEST_ID} that is its own
 * metadata object. Its URL is the one the outcome asks for; it has no
 * url-parameters and comes from no document.
 */
class OutcomeRedirectUrlView implements Activity, UrlView
{
  /**
   * @param url the URL to redirect to
   */
  OutcomeRedirectUrlView(String url)
  {
    mUrl = url;
  }

  public ActivityId getId()
  {
    return OutcomeUtils.REDIRECT_REQUEST_ID;
  }

  public String getType()
  {
    return ActivityType.URL_VIEW;
  }

  public Object getMetadataObject()
  {
    return this;
  }

  public String getUrl()
  {
    return mUrl;
  }

  public Map<String, UrlParameter> getUrlParameters()
  {
    return Collections.emptyMap();
  }

  public String getDescription()
  {
    return "redirect outcome to " + mUrl;
  }

  public String getDisplayName()
  {
    return null;
  }

  public String getLargeIcon()
  {
    return null;
  }

  public String getSmallIcon()
  {
    return null;
  }

  public UIInfo getUIInfo()
  {
    return this;
  }

  /**
   * @return null: the activity comes from an outcome, not from a document
   */
  public ParsingContext getParsingContext()
  {
    return null;
  }

  /**
   * @return null: the activity has no XML node
   */
  public Node getNode()
  {
    return null;
  }

  public String getIdAttribute()
  {
    return OutcomeUtils.REDIRECT_REQUEST_ID.getLocalActivityId();
  }

  @Override
  public String toString()
  {
    return "OutcomeRedirectUrlView[" + mUrl + "]";
  }

  private final String mUrl;
}
