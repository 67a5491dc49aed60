package oracle.adfinternal.controller.state;

/**
 * Generates the tokens that identify the controller's objects (view ports, page flow
 * stack entries, page flow scopes, state instances) within a session. Every token starts
 * with the session identifier of the generator.
 */
public interface TokenGenerator
{
  /**
   * @return a new token, never returned before by this generator
   */
  String getNext();

  /**
   * @return the prefix shared by all the tokens of this generator
   */
  String getSessionIdentifier();
}
