package oracle.adf.controller.metadata.model;

import java.util.Map;

import oracle.adf.controller.metadata.ActivityId;

/**
 * A page flow of a mobile document, giving its rules as mobile rules.
 */
public interface PageFlowMobile
{
  public Map<ActivityId, ControlFlowRuleMobile> getMobileControlFlowRules();

  public ControlFlowRuleMobile getMobileControlFlowRule(String fromActivityId);

  public boolean addMobileControlFlowRule(ControlFlowRuleMobile rule);

  public boolean removeMobileControlFlowRule(ControlFlowRuleMobile rule);
}
