package oracle.adfinternal.controller.beans;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.PropertyNotFoundException;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.beans.CollectionEntry;
import oracle.adf.controller.metadata.model.beans.ListEntriesHolder;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;
import oracle.adf.controller.metadata.model.beans.ManagedProperty;
import oracle.adf.controller.metadata.model.beans.MapEntriesHolder;
import oracle.adf.controller.metadata.model.beans.MapEntry;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.BackingBeanScopeProviderImpl;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.StateUtils;
import oracle.adfinternal.controller.util.Utils;

/**
 * Creates the managed beans declared in task-flow documents on their first use from EL, and
 * keeps them in their declared scope. The beans of the current task flow are found first,
 * then those of the unbounded task flow (adfc-config.xml and its metadata resources). The
 * controller's scopes (pageFlow, view, backingBean) create their beans themselves on a
 * lookup of a missing name (ScopeMap.get); the JSF scopes are filled here.
 */
public final class ManagedBeanFactory
{
  private ManagedBeanFactory()
  {
  }

  /**
   * @return the definition of the bean of that name visible in the current task flow, or
   *         null if there is none or no request is running
   */
  public static ManagedBean findManagedBean(String name)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc == null || !AdfcContext.isRequestInitialized(fc.getExternalContext()))
      return null;
    PageFlow current = StateUtils.getCurrentPageFlow();
    ManagedBean bean = (current == null) ? null : current.getManagedBeans().get(name);
    if (bean == null)
      bean = MetadataService.getInstance().getAdfPageFlow().getManagedBeans().get(name);
    return bean;
  }

  /**
   * Returns the bean of that name from its scope, created if it is not there yet.
   * @return the bean, or null if no bean of that name is declared
   */
  public static Object getManagedBean(String name)
  {
    ManagedBean bean = findManagedBean(name);
    if (bean == null)
      return null;
    Map<String, Object> scope = getScope(bean.getScope());
    if (scope == null)
      return createManagedBean(bean);
    Object value = scope.get(name);
    if (value == null)
    {
      value = createManagedBean(bean);
      scope.put(name, value);
    }
    return value;
  }

  /**
   * Creates a bean: instantiates its class, sets its managed properties and adds its list or
   * map entries. Values may be EL expressions; they are coerced to the property's type or to
   * the declared value and key classes.
   */
  public static Object createManagedBean(ManagedBean bean)
  {
    if (LOG.isFine())
      LOG.fine("ADFc: creating managed bean " + bean);
    Object instance;
    try
    {
      instance = Utils.loadClass(bean.getBeanClass(), bean).getConstructor().newInstance();
    }
    catch (ReflectiveOperationException | LinkageError e)
    {
      throw Utils.createAndLogFacesException(ExceptionKey.CANNOT_INSTANTIATE_CLASS, e,
                                             bean.getBeanClass());
    }
    for (ManagedProperty property : bean.getManagedProperties())
      setProperty(instance, property);
    addEntries(instance, bean, bean);

    if (bean.getScope() == ManagedBeanScopeType.session)
    {
      // lets the session's end run the @PreDestroy methods of its beans
      FacesContext.getCurrentInstance().getExternalContext().getSessionMap()
        .putIfAbsent(PRE_DESTROY_CACHE, new PreDestroyCache());
    }
    return instance;
  }

  private static Map<String, Object> getScope(ManagedBeanScopeType scope)
  {
    ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
    AdfcContext adfcContext = AdfcContext.getCurrentInstance(ec);
    switch (scope)
    {
      case pageFlow:
        return adfcContext.getCurrentViewPort().getPageFlowScopeMap(adfcContext);
      case view:
        return adfcContext.getCurrentViewPort().getViewScope(adfcContext);
      case backingBean:
        return BackingBeanScopeProviderImpl.getInstance().getCurrentScope();
      case request:
        return ec.getRequestMap();
      case session:
        return ec.getSessionMap();
      case application:
        return ec.getApplicationMap();
      default:
        return null;
    }
  }

  private static void setProperty(Object instance, ManagedProperty property)
  {
    PropertyDescriptor descriptor = null;
    try
    {
      Class<?> clazz = instance.getClass();
      for (PropertyDescriptor pd : Introspector.getBeanInfo(clazz).getPropertyDescriptors())
      {
        if (pd.getName().equals(property.getName()) && pd.getWriteMethod() != null)
          descriptor = pd;
      }
    }
    catch (IntrospectionException e)
    {
      throw Utils.createAndLogFacesException(ExceptionKey.CANNOT_INSTANTIATE_CLASS, e,
                                             instance.getClass().getName());
    }
    if (descriptor == null)
      throw new PropertyNotFoundException("Managed property " + property.getName() +
                                          " is not writable in " + instance.getClass().getName());

    Class<?> type = descriptor.getPropertyType();
    Object value = null;
    switch (property.getType())
    {
      case VALUE:
        value = coerce(evaluate(property.getValue()), type);
        break;
      case LIST:
        value = new ArrayList<Object>();
        break;
      case MAP:
        value = new HashMap<Object, Object>();
        break;
      default:
        break;
    }
    addEntries(value, property, instance);
    try
    {
      descriptor.getWriteMethod().invoke(instance, value);
    }
    catch (ReflectiveOperationException | IllegalArgumentException e)
    {
      throw Utils.createAndLogFacesException(ExceptionKey.CANNOT_INSTANTIATE_CLASS, e,
                                             type.getName());
    }
  }

  @SuppressWarnings("unchecked")
  private static void addEntries(Object target, ListEntriesHolder list, Object requestor)
  {
    if (target instanceof List)
    {
      for (CollectionEntry entry : list.getListEntries())
      {
        ((List<Object>)target).add(entry.isNullValue() ? null :
                                   getValue(entry.getValue(), list.getListValueClass(), requestor));
      }
    }
    else if (target instanceof Map)
    {
      MapEntriesHolder map = (MapEntriesHolder)list;
      for (MapEntry entry : map.getMapEntries())
      {
        ((Map<Object, Object>)target).put(
          getValue(entry.getKey(), map.getMapKeyClass(), requestor),
          entry.isNullValue() ? null
                              : getValue(entry.getValue(), map.getMapValueClass(), requestor));
      }
    }
  }

  /**
   * @return the value of an EL expression or literal, coerced to the named class if given
   */
  private static Object getValue(String text, String className, Object requestor)
  {
    Object value = evaluate(text);
    if (className == null)
      return value;
    try
    {
      return coerce(value, Utils.getClassConsideringPrimitives(className, requestor));
    }
    catch (ClassNotFoundException e)
    {
      throw Utils.createAndLogFacesException(ExceptionKey.CANNOT_INSTANTIATE_CLASS, e, className);
    }
  }

  private static Object evaluate(String text)
  {
    ELInterface el = ELInterface.getInstance();
    return (text != null && el.isExpression(text)) ? el.getExpression(text, "managed bean", null)
                                                   : text;
  }

  private static Object coerce(Object value, Class<?> type)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    return fc.getApplication().getExpressionFactory().coerceToType(value, type);
  }

  private static final String PRE_DESTROY_CACHE = "oracle.adf.controller.managedBeanPreDestroy";
  private static final ADFLogger LOG = LogUtils.createADFLogger(ManagedBeanFactory.class);
}
