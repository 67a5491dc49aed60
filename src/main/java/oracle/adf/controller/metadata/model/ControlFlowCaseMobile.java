package oracle.adf.controller.metadata.model;

/**
 * A control flow case of a mobile task flow.
 */
public interface ControlFlowCaseMobile extends ControlFlowCase
{
}
