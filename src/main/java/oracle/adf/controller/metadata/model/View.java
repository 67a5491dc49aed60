package oracle.adf.controller.metadata.model;

/**
 * Metadata of a view activity.
 */
public interface View
{
  /**
   * Returns the page that renders this view (the &lt;page&gt; element, e.g. "/home.xhtml").
   */
  public String getPageName();

  /**
   * Tells whether navigating to this view redirects (the &lt;redirect/&gt; element).
   */
  public boolean isRedirect();

  /**
   * Returns the bookmark of this view, or null if it is not bookmarkable.
   */
  public Bookmark getBookmark();

  /**
   * Returns the train stop of this view, or null if it is no train stop.
   */
  public TrainStop getTrainStop();
}
