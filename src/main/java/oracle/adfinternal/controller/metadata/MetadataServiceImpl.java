/*
 * Builds and serves the controller's flow metadata: the unbounded page flow is merged from a tree
 * of bootstrap resources, while bounded task flow definitions and templates are looked up in the
 * resource provider by document name. Activity lookups go first to any registered custom activity
 * provider, then to the bounded definition or the unbounded page flow, depending on whether the id
 * names a task flow. The unbounded page flow is held in a PerUserCache that is stored both in the
 * request map and in either the session or the application map. It is rebuilt when absent or when
 * the provider detects changes in the resources it was built from. createInstance is the entry
 * point; it loads the two provider classes by name when none are passed in.
 */
package oracle.adfinternal.controller.metadata;

import java.beans.Beans;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.context.FacesContext;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.config.ControllerConfig;
import oracle.adf.controller.config.ControllerProperty;
import oracle.adf.controller.internal.AdfcActivityProvider;
import oracle.adf.controller.internal.security.AuthorizationEnforcer;
import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.controller.metadata.model.ControlFlowRule;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.TaskFlowDefinition;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.provider.AdfcResourceNameProvider;
import oracle.adf.controller.metadata.provider.MetadataResource;
import oracle.adf.controller.metadata.provider.MetadataResourceMobile;
import oracle.adf.controller.metadata.provider.MetadataResourceProvider;
import oracle.adf.controller.metadata.provider.ParsingConfig;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.InternalConstants;
import oracle.adfinternal.controller.config.ControllerSystemProperty;
import oracle.adfinternal.controller.engine.ControlFlowEngine;
import oracle.adfinternal.controller.metadata.model.beans.xml.ManagedBeanXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.ActivityXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.ControlFlowRuleXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.PageFlowXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;
import oracle.adfinternal.controller.util.diagnostic.Dumpable;
import oracle.adfinternal.controller.util.diagnostic.LoggingHashMap;
import oracle.dfw.dump.DumpWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class MetadataServiceImpl extends MetadataService implements Dumpable {

  /**
   * Collects the merged metadata for one build of the unbounded page flow; a new instance is made
   * per build, so nothing carries over between builds.
   */
  private static class Bootstrap {

    /**
     * Rules are keyed by their from-activity id; a second rule for the same source is merged into
     * the first rather than replacing it.
     */
    private Map<ActivityId, ControlFlowRule> mRules =
      new LoggingHashMap<ActivityId, ControlFlowRule>();
    /**
     * Activities are keyed by id, and a later definition of the same id replaces the earlier one
     * after logging a duplicate warning.
     */
    private Map<ActivityId, Activity>        mActivities =
      new LoggingHashMap<ActivityId, Activity>();
    private Map<String, ManagedBean>         mBeans = new HashMap<String, ManagedBean>();
    /**
     * Holds the exception handler id from the most recently loaded resource that declares one.
     */
    private ActivityId                       mExceptionHandler = null;
    private MetadataServiceImpl              mInstance;

    /**
     * Maps each loaded resource name to how many resources with that name were merged; insertion
     * order is kept, so getResourceNames lists names in load order. It is created lazily by addAll
     * or add.
     */
    private LinkedHashMap<String, Integer>       mResources;

    Bootstrap(MetadataServiceImpl instance) {
      mInstance = instance;
    }

    /**
     * Loads every listed name that has not already been recorded, so a resource that reappears
     * through nested references is not merged twice and cycles between resources end. The skip
     * test uses the names that add records from each resource's getName. A name whose lookup
     * yields no resources is never recorded and is looked up again whenever it is listed.
     * resourceNames must be non-null.
     */
    void addAll(List<String> resourceNames) {
      if (mResources == null) {
        mResources = new LinkedHashMap<String, Integer>(resourceNames.size());
      }
      for (String resourceName : resourceNames) {
        if (mResources.keySet().contains(resourceName)) {
          continue;
        }

        // One name can resolve to several resources, and each is merged in the order the provider
        // returns them.
        List<? extends MetadataResource> resources =
          mInstance.mProvider.getBootstrapResources(resourceName);
        for (MetadataResource resource : resources) {
          add(resource);
        }
      }
    }

    /**
     * Replaces each map with a new map holding the same entries. initializePageFlow calls it once
     * loading is finished and passes the copies to the page flow builder.
     */
    void shrink() {
      mRules = new LoggingHashMap<ActivityId, ControlFlowRule>(mRules);
      mActivities = new LoggingHashMap<ActivityId, Activity>(mActivities);
      mBeans = new HashMap<String, ManagedBean>(mBeans);
    }

    /**
     * Merges a single resource in a fixed order: record its name, then its rules, activities,
     * beans and exception handler, then its nested resource names. Because nesting is handled
     * last, definitions in a nested resource override those of its parent for activities, beans
     * and the exception handler.
     */
    void add(MetadataResource resource) {

      if (mResources == null) {
        mResources = new LinkedHashMap<String, Integer>(1);
      }


      String resourceName = resource.getName();
      ParsingContext pc   = resource.getParsingContext();
      LOG.fine(ADFC + "Loading bootstrap metadata from " + resourceName);

      // Example: the first resource named "a" stores 1; a second resource also named "a", returned
      // for the same name, raises the count to 2.
      Integer count = mResources.get(resourceName);
      if (count == null) {
        mResources.put(resourceName, 1);
      } else {
        mResources.put(resourceName, count.intValue() + 1);
      }

      if (LOG.isFinest()) {
        LOG.finest(String.format("File '%s', rules='%s', activities='%s'",
                      pc.getLocation(),
                      resource.getAdfControlFlowRules().size(),
                      resource.getAdfActivities().size()));
      }

      //
      // add the rules
      //

      for (ControlFlowRule rule : resource.getAdfControlFlowRules().values()) {
        // Example: if resources X and Y both have a rule from activity "home", the rule from Y is
        // combined with the stored rule from X, and the combined rule replaces the entry.
        ControlFlowRule existingRule = mRules.get(rule.getFromActivityId());
        if (existingRule == null) {
          mRules.put(rule.getFromActivityId(), rule);
        } else {
          existingRule =
            ControlFlowRuleXmlImpl.combineControlFlowRules(pc, existingRule, rule);
          mRules.put(rule.getFromActivityId(), existingRule);
        }
      }

      //
      // add the activities (and check for duplicates)
      //

      for (ActivityId id : resource.getAdfActivities().keySet()) {
        // The previous definition is read before the put so the warnings can compare it with the
        // new one; both casts require the XML model classes.
        Activity foundActivity = mActivities.get(id);
        Activity activity = resource.getAdfActivities().get(id);
        // Passing a null found activity logs nothing.
        logActivityWarnings(pc, (ActivityXmlImpl) foundActivity, (ActivityXmlImpl)activity);
        mActivities.put(id, activity);
      }

      // add the beans

      for (String name : resource.getManagedBeans().keySet()) {
        ManagedBean foundBean = mBeans.get(name);
        ManagedBean bean = resource.getManagedBeans().get(name);
        // Logging only; the put below replaces any earlier bean of the same name regardless of
        // whether the definitions are equivalent.
        logBeanWarnings(pc, (ManagedBeanXmlImpl) foundBean, (ManagedBeanXmlImpl)bean);
        // The value stored is the same bean that was fetched into bean just above.
        mBeans.put(name, resource.getManagedBeans().get(name));
      }

      // keep track of the exception handler; a later one replaces an earlier one

      ActivityId exceptionHandler = resource.getExceptionHandlerId();
      if (exceptionHandler != null) {
        // A second handler is reported but still accepted, so the last resource loaded decides the
        // handler.
        if (mExceptionHandler != null) {
          // warn duplicate exception handler
          LOG.warning("DUPLICATE_EXCEPTION_HANDLER",
            XmlUtil.addLocation(LOG, pc, exceptionHandler.toString()));
        }
        mExceptionHandler = resource.getExceptionHandlerId();
      }

      // recurse
      addAll(resource.getMetadataResourceNames());

    }

    /**
     * Only logs and never changes the merged maps; bean must be non-null because its name is read
     * first. The duplicate warning gives both the new and the previous location.
     */
    private void logBeanWarnings(ParsingContext pc, ManagedBeanXmlImpl found, ManagedBeanXmlImpl bean) {
      String beanName = bean.getName();

      // detect duplicate bean definition
      if (found != null) {

        // warn if the bean is defined in multiple files
        if (LOG.isWarning()) {
          // The location of the earlier definition is computed only when warnings are enabled.
          String foundLocation = XmlUtil.getLocation(LOG, found.getParsingContext());
          LOG.warning("DUPLICATE_MANAGED_BEAN",
            XmlUtil.addLocation(LOG, pc, beanName, foundLocation));
        }


        // log whether the bean duplicates the existing definition
        if (LOG.isFine()) {
          // The equivalence comparison runs only at fine level, so it costs nothing when fine
          // logging is off.
          if (found.equivalent(bean)) {
            LOG.fine(ADFC + XmlUtil.getLocation(LOG, pc) + " Duplicate definition for '"
              + beanName + "' matches the original bean definition.");
          } else {
            LOG.fine(ADFC + XmlUtil.getLocation(LOG, pc) + " Duplicate definition for '"
                  + beanName + "' redefines the bean.");
          }
        }
      }

      // log some more details
      if (LOG.isFine()) {
        LOG.fine(ADFC + XmlUtil.getLocation(LOG, pc)
          + " Loaded managed bean definition for bean: '" + beanName + "'.");
        if (LOG.isFiner()) {
          LOG.finer(ADFC + XmlUtil.getLocation(LOG, pc)
                + " Managed bean name = " + beanName
                + ", class = " + bean.getBeanClass()
                + ", scope = " + bean.getScope());
        }
      }
    }


    /**
     * Works like logBeanWarnings but for activities, and it logs nothing further when no earlier
     * definition exists.
     */
    private void logActivityWarnings(ParsingContext pc, ActivityXmlImpl found, ActivityXmlImpl activity) {
      ActivityId id = activity.getId();

      //detect duplicate activity definition
      if (found != null) {

        // warn if the activity is defined in multiple files
        if (LOG.isWarning()) {
          String foundLocation = XmlUtil.getLocation(LOG, found.getParsingContext());
          LOG.warning("DUPLICATE_ACTIVITY",
            XmlUtil.addLocation(LOG, pc, id.toString(), foundLocation));
        }

        // log whether the activity duplicates the existing definition
        if (LOG.isFine()) {
          if (found.equivalent(activity)) {
            LOG.fine(ADFC + XmlUtil.getLocation(LOG, pc) + " Duplicate definition for '"
                + id + "' matches the original activity definition.");
          } else {
            LOG.fine(ADFC + XmlUtil.getLocation(LOG, pc) + " Duplicate definition for '"
                  + id + "' redefines the activity.");
          }
        }
      }
    }

    /**
     * Returns the live map, not a copy, so the page flow builder receives the map built here.
     */
    public Map<ActivityId, ControlFlowRule> getRules() {
      return mRules;
    }

    public Map<ActivityId, Activity> getActivities() {
      return mActivities;
    }

    public Map<String, ManagedBean> getBeans() {
      return mBeans;
    }

    public ActivityId getExceptionHandler() {
      return mExceptionHandler;
    }

    /**
     * Returns a new list in load order. It must be called after addAll or add, because those calls
     * create mResources.
     */
    public List<String> getResourceNames() {
      return new ArrayList<String>(mResources.keySet());
    }


  }

  // Whether the entire unbounded task flow may be customized;
  // true unless the controller configuration sets it to "false"

  private boolean         mAllowUnboundedTaskFlowCustomizations = false;
  /**
   * Supplies bootstrap resources, task flow documents, mutable resources and change detection for
   * cached resource names.
   */
  private MetadataResourceProvider        mProvider;
  /**
   * Supplies the top-level resource names that start each unbounded page flow build.
   */
  private AdfcResourceNameProvider        mResourceNameProvider;

  /**
   * Message keys such as "DUPLICATE_ACTIVITY" passed to this logger are resolved as logger
   * messages, not printed literally.
   */
  private static final ADFLogger          LOG = LogUtils.createADFLogger(
                                                  MetadataServiceImpl.class);

  /**
   * Default provider class names, taken from the system property definitions; getClassName uses
   * them when no override is set.
   */
  @CodeSharingSafe("MutableStaticField")
  public static final String              DEFAULT_MDS_METADATA_PROVIDER_NAME =
      ControllerSystemProperty.DEFAULT_MDS_METADATA_PROVIDER_NAME.getPropertyName();
  @CodeSharingSafe("MutableStaticField")
  public static final String              DEFAULT_SERVLET_RESOURCE_NAME_PROVIDER_NAME =
      ControllerSystemProperty.DEFAULT_SERVLET_RESOURCE_NAME_PROVIDER.getPropertyName();
  private static final String             DUPLICATE_DEFINITION_FOR =
      " Duplicate definition for '";

  private static final String             ADFC = "ADFc: ";


  /**
   * Uses each argument that is non-null; otherwise it resolves a class name from a system property
   * or its default, loads it with the context class loader and calls its no-argument constructor.
   * Instantiation failures are logged, not thrown, and the method returns null when either
   * provider cannot be obtained.
   */
  static MetadataService createInstance(
      MetadataResourceProvider providerArg, AdfcResourceNameProvider resourceNameProviderArg) {

    Utils.logMethodInvoke(LOG);

    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_CREATE_INSTANCE);
    try {
      timer.start();

      MetadataResourceProvider provider = providerArg;
      AdfcResourceNameProvider resourceNameProvider = resourceNameProviderArg;

      // Both lookups share one try block, so an exception while creating the metadata provider
      // skips the second lookup and leads to the null return below.
      try {
        if (provider == null) {
          String providerClassName = getProviderClassName();
          Class<?> providerClass = loadClass(providerClassName);
          if (providerClass != null) {
            provider = (MetadataResourceProvider)providerClass.newInstance();
          }
        }

        if (resourceNameProvider == null) {
          String resourceNameProviderClassName = getAdfcResourceNameProviderClassName();
          Class<?> resourceNameProviderClass = loadClass(resourceNameProviderClassName);
          if (resourceNameProviderClass != null) {
            resourceNameProvider =
                    (AdfcResourceNameProvider) resourceNameProviderClass.newInstance();
          }
        }

      } catch (IllegalAccessException iaex) {
        LOG.severe(iaex);
      } catch (InstantiationException iex) {
        LOG.severe(iex);
      }

      if (provider == null || resourceNameProvider == null) {
        timer.stop();
        return null;
      }

      // Records which provider classes were chosen, except at design time.
      if (!Beans.isDesignTime() && LOG.isConfig()) {
        LOG.log(Level.CONFIG, "USING_CLASS", provider.getClass().getName());
        LOG.log(Level.CONFIG, "USING_CLASS", resourceNameProvider.getClass().getName());
      }

      return new MetadataServiceImpl(provider, resourceNameProvider);

    } finally {
      timer.cleanup();
    }
  }

  /**
   * Private; instances come from createInstance. At design time the configuration is not read, so
   * customizations count as allowed.
   */
  private MetadataServiceImpl(MetadataResourceProvider provider,
                              AdfcResourceNameProvider resourceNameProvider) {
    Utils.logMethodInvoke(LOG);
    mProvider = provider;
    mResourceNameProvider = resourceNameProvider;

    // ADFc: customizations of unbounded task flow (customizations) are
    // allowed by default
    String allowUnboundedTaskFlowCustomizations = null;
    if (!Beans.isDesignTime()) {
      allowUnboundedTaskFlowCustomizations =
            ControllerConfig.getCurrentProperty(ControllerProperty.ALLOW_UNBOUNDED_TAKFLOW_CUSTOMIZATIONS);
    }
    // Boolean.valueOf gives true only for "true" in any letter case. For example, "false" or "no"
    // disables customizations, while a missing property leaves them enabled. This choice later
    // decides the cache scope and the lock object.
    if (allowUnboundedTaskFlowCustomizations != null) {
      mAllowUnboundedTaskFlowCustomizations =
        Boolean.valueOf(allowUnboundedTaskFlowCustomizations).booleanValue();
    } else {
      mAllowUnboundedTaskFlowCustomizations = true;
    }
  }

  /**
   *
   * Retrieves the {@link oracle.adf.controller.metadata.model.Activity}
   * metadata for the given
   * {@link oracle.adf.controller.metadata.ActivityId activity id}.
   * <p>
   * If an {@link oracle.adf.controller.internal.AdfcActivityProvider} was
   * registered using the {@link oracle.adf.controller.ControlFlowHandler} the
   * returned
   * {@link oracle.adf.controller.metadata.model.Activity} may be a custom
   * Activity instance.
   * @param id The activity id identifying the activity.
   * @return The Activity model for this activity id, or null if the activity
   *         is not found.
   */
  @Override
  public Activity getActivity(ActivityId id) {
    Activity activity = null;

    // A null id returns null without consulting any provider.
    if (id != null) {
      // see if an AdfcActivityProvider was set and if so let it control
      // the returned Activity instance
      AdfcActivityProvider provider =
        ControlFlowEngine.getCustomActivityProvider();
      if (provider != null) {
        if (LOG.isFinest()) {
          LOG.finest(String.format(
            "Looking for activity '%s' in registered activity provider '%s'",
            id.toString(), provider.getClass().getName()));
        }
        // A custom provider's non-null answer wins; the metadata model is consulted only when it
        // returns null.
        activity =
            provider.getActivity(FacesContext.getCurrentInstance(), id);
      }

      if (activity == null) {
        // getPageFlow picks the bounded task flow or the unbounded page flow; a null result there
        // leaves the activity null.
        PageFlow pageFlow = getPageFlow(id);
        if (pageFlow != null)
          activity = pageFlow.getActivities().get(id);
      }
    }
    return activity;
  }

  @Override
  public PageFlow getAdfPageFlow() {
    // May build and store a new page flow when the cache is empty or stale.
    return getPerUserCache().getPageFlow();
  }

  @Override
  public TaskFlowDefinition getTaskFlowDefinition(TaskFlowId id) {

    // A null id returns null before the authorization check runs.
    if (id == null) return null;

    // Authorization is checked before any resource is read.
    AuthorizationEnforcer.checkRead(id);

    Timer getDefinitionTimer =
      LogUtils.getTimer(ControllerTimerDef.TASKFLOW_GET_DEFINITION, new String[] {id.toString()});
    try {
      getDefinitionTimer.start();

      TaskFlowDefinition result = null;
      // All resources for the task flow's document are searched in provider order, and the first
      // one defining the id wins.
      List<? extends MetadataResource> resources = mProvider.getResources(id.getDocumentName());
      for (MetadataResource resource : resources) {
        result = resource.getTaskFlowDefinitions().get(id);
        if (result != null) {
          break;
        }
      }

      // The timer is stopped only on a normal return; cleanup runs in every case.
      getDefinitionTimer.stop();
      return result;

    } finally {
      getDefinitionTimer.cleanup();
    }
  }

  @Override
  public TaskFlowDefinition getTaskFlowTemplate(TaskFlowId id) {

    // Unlike getTaskFlowDefinition, there is no null check and no timer; id must be non-null
    // because its document name is read.
    AuthorizationEnforcer.checkRead(id);

    TaskFlowDefinition result = null;
    // Searches the same way as getTaskFlowDefinition, so the template comes from the first
    // resource that defines the id.
    List<MetadataResource> resources = mProvider.getResources(id.getDocumentName());

    for (MetadataResource resource : resources) {
      result = resource.getTaskFlowDefinitions().get(id);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  /**
   * Retrieves a mutable instance of the metadata resource with the given name.
   * <p>
   * If no single such resource is found, return null.
   *
   * @param resourceName The name of the resource.
   * @param useCustomizations Whether the customizations for this resource
   * should be used while resolving the resource.
   * @param skipIntegrityValidation Whether the integrity of the model should be
   * validated, it should be set to false only if no further updates to the model
   * and no validation are needed.
   *
   * @return The MetadataResource with the given name and customizations or null.
   */
  @Deprecated
  public MetadataResource getMutableMetadataResource(String resourceName,
                                                     boolean useCustomizations,
                                                     boolean skipIntegrityValidation) {
    // Keeps the old behavior by not picking up newly created resources.
    return getMutableMetadataResource(resourceName, useCustomizations, skipIntegrityValidation, false);
  }

  /**
   * Retrieves a mutable instance of the metadata resource with the given name.
   * <p>
   * If no single such resource is found, return null.
   *
   * @param resourceName The name of the resource.
   * @param useCustomizations Whether the customizations for this resource
   * should be used while resolving the resource.
   * @param skipIntegrityValidation Whether the integrity of the model should be
   * validated, it should be set to false only if no further updates to the model
   * and no validation are needed.
   * @param pickUpNewResources Specify if the newly created resources should be picked up.
   *
   * @return The MetadataResource with the given name and customizations or null.
   */
  public MetadataResource getMutableMetadataResource(String resourceName,
                                                     boolean useCustomizations,
                                                     boolean skipIntegrityValidation, 
                                                     boolean pickUpNewResources) {
    // Requests a mutable, non-mobile view of exactly this resource name, with the caller's
    // customization and validation flags.
    ParsingConfig config = new ParsingConfigImpl.Builder()
    .resourceName(resourceName)
    .useCustomizations(useCustomizations)
    .skipIntegrityValidation(skipIntegrityValidation)
    .pickUpNewResources(pickUpNewResources)
    .mutable(true)
    .mobile(false)
    .build();

    List<MetadataResource> resources = mProvider.getMetadataResources(config);

    // Both zero resources and more than one resource give null, so callers cannot tell the two
    // cases apart.
    if (resources != null && resources.size() == 1) 
      return resources.get(0);
    else
      return null;
  }
  
  /**
   * Retrieves the mutable mobile metadata resource from the provider.
   *
   * @param config Parsing configuration.
   *
   * @return The mobile metadata resource returned by the provider.
   */
  public MetadataResourceMobile getMobileMutableMetadataResource(ParsingConfig config) {
    // Delegates directly to the provider without authorization checks or caching.
    return mProvider.getMobileMutableResource(config);
  }

  /**
   * Retrieves the metadata resources for the given parsing configuration.
   *
   * @param config Parsing configuration.
   *
   * @return The metadata resources returned by the provider.
   */
  @Override
  public List<MetadataResource> getMetadataResources(ParsingConfig config) {
    // Delegates directly to the provider; the results are not merged into or compared with the
    // cached page flow.
    return mProvider.getMetadataResources(config);
  }

  /**
   * A non-empty system property value, trimmed, overrides the default metadata provider class
   * name.
   */
  public static String getProviderClassName() {
    return getClassName(DEFAULT_MDS_METADATA_PROVIDER_NAME,
                        ControllerSystemProperty.METADATA_RESOURCE_PROVIDER_NAME);
  }

  /**
   * Resolves the resource name provider class the same way as getProviderClassName.
   */
  public static String getAdfcResourceNameProviderClassName() {
    return getClassName(DEFAULT_SERVLET_RESOURCE_NAME_PROVIDER_NAME,
                        ControllerSystemProperty.RESOURCE_NAME_PROVIDER_NAME);
  }

  /**
   * Returns the names recorded by the cached build, including nested ones, in load order; reading
   * them may trigger a build.
   */
  public List<String> getAdfcResourceNames() {
    return getPerUserCache().getResourceNames();
  }

  /**
   * Runs a fresh bootstrap load that ignores and does not touch the cache. An activity defined in
   * several documents maps to the document of the definition loaded last.
   */
  public Map<ActivityId, String> mapActivityToResource() {
    List<String> resourceNames = mResourceNameProvider.getAdfcResourceNames();
    Bootstrap bootstrap = new Bootstrap(this);
    bootstrap.addAll(resourceNames);
    Map<ActivityId, String> result = new HashMap<ActivityId, String> ();
    for (Map.Entry<ActivityId, Activity> entry : bootstrap.getActivities().entrySet()) {
      result.put(entry.getKey(), entry.getValue().getParsingContext().getDocumentName());
    }
    return result;
  }

  /**
   * The order matters: the provider is reset first so the rebuild reads fresh resources, and the
   * cache is cleared so the lookup below cannot return the old instance. The extra resources are
   * then loaded after the provider's own names.
   */
  public void reinitialize(List<String> resources) {

    Utils.logMethodInvoke(LOG);
    mProvider.reinitialize();
    clearPerUserCache();
    getPerUserCache(resources);
  }

  /**
   * Writes null to both the request map and the chosen scope map.
   */
  private void clearPerUserCache() {
    setSessionOrApplicationCache(null);
  }

  private PerUserCache getPerUserCache() {
    return getPerUserCache(null);
  }

  /**
   * The cache is reused only when it is initialized and the provider reports no changes to the
   * names it was built from. Otherwise a new page flow is built while holding the lock, stored,
   * and returned. The reuse check runs outside the lock.
   */
  private PerUserCache getPerUserCache(List<String> bootstrapResources) {

    PerUserCache perUserCache = getSessionOrApplicationCache();
    if (perUserCache != null && perUserCache.isInitialized()
      && !mProvider.detectChanges(perUserCache.getResourceNames())) {
      return perUserCache;
    }

    Object lock = getLockObject();
    synchronized (lock) {
      perUserCache = initializePageFlow(bootstrapResources);
    }

    setSessionOrApplicationCache(perUserCache);
    return perUserCache;
  }

  /**
   * Uses the service instance as the lock by default, and the external context object when a faces
   * context is present and customizations are allowed, because the cache is then session-scoped.
   */
  private Object getLockObject() {

    Object lock = this;

    // for task flow customizations synchronize on the external context instance
    // since they are session-scoped
    JsfInterface jsf = JsfInterface.getInstance();
    if (jsf.isFacesContextPresent() && mAllowUnboundedTaskFlowCustomizations) {
      lock = jsf.getExternalContext();
    }

    if (LOG.isFinest()) {
      LOG.finest(ADFC+"synchronized on "+lock);
    }
    return lock;
  }

  /**
   * Loads the provider's top-level names plus any extra bootstrap resources, merges them, and
   * wraps the resulting page flow with the loaded names for later change detection.
   */
  private PerUserCache initializePageFlow(List<String> bootstrapResources) {
    Utils.logMethodInvoke(LOG);
    Timer timer = LogUtils.getTimer(ControllerTimerDef.METADATA_INITIALIZE);
    PageFlow pageFlow = null;
    try {
      timer.start();
      List<String> resourceNames = mResourceNameProvider.getAdfcResourceNames();
      if (bootstrapResources != null) {
        // Appends to the list returned by the provider, so that list must be modifiable. Example:
        // provider names [a] with extras [b] load a, then b, and everything each of them
        // references.
        resourceNames.addAll(bootstrapResources);
      }
      Bootstrap bootstrap = new Bootstrap(this);
      bootstrap.addAll(resourceNames);
      bootstrap.shrink();

      PageFlowXmlImpl.Builder builder =
        new PageFlowXmlImpl.Builder().
              activities(bootstrap.getActivities()).
              controlFlowRules(bootstrap.getRules()).
              beans(bootstrap.getBeans()).
              exceptionHandler(bootstrap.getExceptionHandler());

      // The unbounded page flow always uses the fixed unbounded parsing context rather than that
      // of any single resource.
      builder.parsingContext(ParsingContext.UNBOUNDED_PARSING_CONTEXT);
      pageFlow = builder.build();
      timer.stop();
      return new PerUserCache(pageFlow, bootstrap.getResourceNames());
    } finally {
      timer.cleanup();
    }
  }

  /**
   * An id with a task flow id resolves to that bounded task flow definition, which is
   * authorization-checked; otherwise it resolves to the cached unbounded page flow.
   */
  private PageFlow getPageFlow(ActivityId id) {

    TaskFlowId taskFlowId = id.getTaskFlowId();

    if (taskFlowId != null)
      return getTaskFlowDefinition(taskFlowId);
    else
      return getAdfPageFlow();
  }

  /**
   * Checks the request map first, then the session or application map. A hit in the scope map is
   * copied into the request map so that later calls in the same request skip the scope lookup.
   * Without a faces context it returns null, and every call rebuilds.
   */
  private PerUserCache getSessionOrApplicationCache() {

    JsfInterface jsf = JsfInterface.getInstance();

    if (!jsf.isFacesContextPresent()) {
      return null;
    }

    Map<String, Object> request = jsf.getRequestMap();
    Object result = request.get("oracle.adf.controller.pageFlowCache");
    // instanceof already rejects null, so the null test adds nothing to the condition.
    if (result != null && result instanceof PerUserCache) {
      return (PerUserCache)result;
    }

    Map<String, Object> sessionOrApplication = null;

    // If unbounded task flow customizations are allowed, look in the
    // session-scoped cache, otherwise in the application-scoped one
    if (mAllowUnboundedTaskFlowCustomizations) {
      sessionOrApplication = jsf.getSessionMap();
    } else {
      sessionOrApplication = jsf.getApplicationMap();
    }

    result = sessionOrApplication.get("oracle.adf.controller.pageFlowCache");
    if (result != null && result instanceof PerUserCache) {
      request.put("oracle.adf.controller.pageFlowCache", result);
      return (PerUserCache)result;
    }
    return null;
  }

  /**
   * Stores the same object, or null to clear, under the same key in the request map and in the
   * scope chosen by the customization setting. Unlike the getter, it does not check for a faces
   * context.
   */
  private void setSessionOrApplicationCache(PerUserCache cache) {

    JsfInterface jsf = JsfInterface.getInstance();
    Map<String, Object> request = jsf.getRequestMap();
    request.put("oracle.adf.controller.pageFlowCache", cache);

    Map<String, Object> sessionOrApplication = null;

    // If unbounded task flow customizations are allowed, store this instance
    // into a session-scoped cache, otherwise into an application-scoped one
    if (mAllowUnboundedTaskFlowCustomizations) {
      sessionOrApplication = jsf.getSessionMap();
      if (LOG.isFinest())
              LOG.finest(ADFC+"Using session-based cache");
    } else {
      sessionOrApplication = jsf.getApplicationMap();
      if (LOG.isFinest())
              LOG.finest(ADFC+"Using application-based cache");
    }
    sessionOrApplication.put("oracle.adf.controller.pageFlowCache", cache);
  }

  /**
   * Keeps the default when the property is null or empty; otherwise it uses the trimmed value. For
   * example, " p.Q " becomes "p.Q".
   */
  private static String getClassName(String defaultName, ControllerSystemProperty property) {
    String providerClassName = defaultName;
    String tmp = InternalConstants.getSystemProperty(property);
    if (tmp != null && tmp.length() > 0)
      providerClassName = tmp.trim();
    return providerClassName;
  }

  /**
   * Uses the thread's context class loader. A missing class is logged and null is returned, which
   * createInstance treats as an unavailable provider.
   */
  private static Class<?> loadClass(String className) {
    Class<?> clazz = null;
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      clazz = loader.loadClass(className);
    } catch(ClassNotFoundException cnfex) {
      LOG.severe(cnfex);
    }
    return clazz;
  }

  /**
   * Returns true once the root element has been appended to the document.
   */
  public boolean addAdfcConfig(Document document) {
    return addRootElement(document, "adfc-config");
  }

  public boolean addAdfcMobileConfig(Document document) {
    return addRootElement(document, "adfc-mobile-config");
  }
  
  /**
   * Creates a namespaced root with the given local name. Standard DOM rejects appending a second
   * document element, so the document must not already have a root.
   */
  private boolean addRootElement(Document document, String rootName) {
    Element root =
      document.createElementNS("http://xmlns.oracle.com/adf/controller",
                              rootName);

    if (root != null) {
      if (document.appendChild(root) != null)
        return true;
    }
    return false;
  }

  /**
   * Lists the bootstrap resource names, which may trigger a page flow build, and then includes the
   * provider's own dump when the provider supports it.
   */
  @Override
  public void dump(DumpWriter dw) {

    dw.dumpln("Metadata Service\n----------------\n");
    dw.dumpln("Unbounded Flow");
    dw.dumpln("Bootstrap Resources:");
    for (String name : getAdfcResourceNames())
      dw.dumpln("  " + name);
    dw.dumpln();

    if (mProvider instanceof Dumpable) {
      ((Dumpable)mProvider).dump(dw);
    }
    dw.dumpln();
  }

}
