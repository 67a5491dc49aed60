package oracle.adf.controller.metadata.model;

/**
 * Security settings of a task flow.
 */
public interface Security
{
  /**
   * Returns the settings of this object completed by those of another one: a value given
   * in the other wins.
   * @param other the settings that override these, may be null
   */
  public Security merge(Security other);

  /**
   * @return the transport guarantee the task flow asks for ("none", "integral" or
   *         "confidential"), or null
   */
  public String getTransportGuarantee();
}
