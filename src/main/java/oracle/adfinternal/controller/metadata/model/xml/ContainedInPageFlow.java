package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.PageFlow;

/**
 * A model object that belongs to a page flow and checks its edits against it.
 */
public interface ContainedInPageFlow
{
  /**
   * Sets the page flow the object belongs to.
   */
  public void setMutablePageFlow(PageFlow pageFlow);

  /**
   * Returns the page flow the object belongs to, or null.
   */
  public PageFlow getMutablePageFlow();
}
