package oracle.adf.controller.metadata.model.beans;

/**
 * The scopes a managed bean may live in; the constant names are the values of the
 * managed-bean-scope element.
 */
public enum ManagedBeanScopeType
{
  pageFlow,
  view,
  backingBean,
  request,
  session,
  application,
  none
}
