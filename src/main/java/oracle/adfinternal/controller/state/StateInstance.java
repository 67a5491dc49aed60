package oracle.adfinternal.controller.state;

/**
 * A state instance is what a state token (the "_adf.ctrl-state" request parameter)
 * designates: a view port, the page flow stack entry on top of its stack and the page
 * flow scope of that entry, as they were when a page was rendered.
 */
public interface StateInstance
{
  /**
   * @return the token of the state instance
   */
  String getInstanceId();

  /**
   * @return the id of the view port
   */
  String getCurrentViewPortContextId();

  /**
   * @return the id of the page flow scope (its instance id)
   */
  String getPageFlowScopeId();

  /**
   * @return the instance token of the page flow stack entry
   */
  String getPageFlowStackEntryId();
}
