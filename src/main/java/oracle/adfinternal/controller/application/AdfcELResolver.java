/*
 * Every method first asks getScope whether the expression is one of the two scope names at the top
 * level; if so, the scope map is the value, its type is Map and it is read-only. getValue alone
 * goes on to managed beans. Other methods leave anything else unresolved for later resolvers.
 */
package oracle.adfinternal.controller.application;

import java.beans.FeatureDescriptor;
import java.util.Iterator;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.PropertyNotWritableException;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adfinternal.controller.beans.ManagedBeanFactory;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.BackingBeanScopeProviderImpl;

/**
 * Resolves the controller's scopes in EL: #{pageFlowScope} (the page-flow scope of the
 * current task flow in the current view port) and #{backingBeanScope}, and the managed beans
 * declared in task-flow documents by their name (created in their scope on first use).
 */
public class AdfcELResolver extends ELResolver
{
  public static final String PAGE_FLOW_SCOPE = "pageFlowScope";
  public static final String BACKING_BEAN_SCOPE = "backingBeanScope";

  @Override
  public Object getValue(ELContext elContext, Object base, Object property)
  {
    Object value = getScope(base, property);
    // Only top-level names (base null) reach the bean lookup; a null bean leaves the property
    // unresolved so the next resolver in the chain can try it.
    if (value == null && base == null && property instanceof String)
      value = ManagedBeanFactory.getManagedBean((String)property);
    if (value != null)
      elContext.setPropertyResolved(true);
    return value;
  }

  @Override
  public Class<?> getType(ELContext elContext, Object base, Object property)
  {
    // Only the two scope names get a type; managed beans are not typed here.
    if (getScope(base, property) != null)
    {
      elContext.setPropertyResolved(true);
      return Map.class;
    }
    return null;
  }

  @Override
  public void setValue(ELContext elContext, Object base, Object property, Object value)
  {
    // Assigning to a scope name itself fails; any other property returns without being marked
    // resolved.
    if (getScope(base, property) != null)
      throw new PropertyNotWritableException(String.valueOf(property));
  }

  @Override
  public boolean isReadOnly(ELContext elContext, Object base, Object property)
  {
    if (getScope(base, property) != null)
    {
      elContext.setPropertyResolved(true);
      return true;
    }
    return false;
  }

  @Override
  public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext elContext, Object base)
  {
    return null;
  }

  @Override
  public Class<?> getCommonPropertyType(ELContext elContext, Object base)
  {
    // At the top level every name is a string.
    return (base == null) ? String.class : null;
  }

  private static Map<String, Object> getScope(Object base, Object property)
  {
    // For example, "#{pageFlowScope}" passes this check, while "#{foo.pageFlowScope}" has base foo
    // and is not handled.
    if (base != null || !(PAGE_FLOW_SCOPE.equals(property) || BACKING_BEAN_SCOPE.equals(property)))
      return null;

    FacesContext fc = FacesContext.getCurrentInstance();
    ExternalContext ec = (fc == null) ? null : fc.getExternalContext();
    // Until the controller has set up the request, both scope names resolve to null.
    if (ec == null || !AdfcContext.isRequestInitialized(ec))
      return null;

    if (BACKING_BEAN_SCOPE.equals(property))
      return BackingBeanScopeProviderImpl.getInstance().getCurrentScope();

    AdfcContext adfcContext = AdfcContext.getCurrentInstance(ec);
    // The page-flow scope of the current view port's task flow.
    return adfcContext.getCurrentViewPort().getPageFlowScopeMap(adfcContext);
  }
}
