package oracle.adf.controller.metadata.model;

import java.util.Map;

/**
 * A control flow rule of a mobile task flow, giving its cases as mobile cases.
 */
public interface ControlFlowRuleMobile extends ControlFlowRule
{
  /**
   * Like getControlFlowCase, but gives the case as a mobile case.
   */
  public ControlFlowCaseMobile getMobileControlFlowCase(String fromAction, String outcome);

  public Map<String, ControlFlowCaseMobile> getMobileOutcomeOnlyCases();
}
