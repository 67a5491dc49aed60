package oracle.adfinternal.controller.metadata;

import java.io.Serializable;

import java.util.List;

import oracle.adf.controller.metadata.model.PageFlow;

/**
 * The unbounded task flow built for a user (or the application) and the names of the
 * documents it was built from. Kept in the session or application map; the page flow is
 * not serialized, so a deserialized cache is not initialized and is built again.
 */
final class PerUserCache implements Serializable
{
  PerUserCache(PageFlow pageFlow, List<String> resourceNames)
  {
    mPageFlow = pageFlow;
    mResourceNames = resourceNames;
  }

  PageFlow getPageFlow()
  {
    return mPageFlow;
  }

  /**
   * Returns the names of the documents the page flow was built from.
   */
  List<String> getResourceNames()
  {
    return mResourceNames;
  }

  /**
   * Tells whether the page flow is present.
   */
  boolean isInitialized()
  {
    return mPageFlow != null;
  }

  private final transient PageFlow mPageFlow;
  private final List<String> mResourceNames;
  private static final long serialVersionUID = 1L;
}
