/*
 * Carries the options for reading one metadata document in plain fields, with the resource name
 * fixed at construction and the other options changeable only where a setter exists. An instance
 * starts from the defaults, is copied option by option from any other ParsingConfig, or is filled
 * by the nested Builder, which writes straight into a new instance's private fields.
 */
package oracle.adf.controller.metadata.provider;

/**
 * A plain {@link ParsingConfig}. By default a document is read immutable, with
 * customizations and integrity validation, from the cache.
 */
public class ParsingConfigImpl implements ParsingConfig
{
  /**
   * Creates the default configuration for a document.
   */
  public ParsingConfigImpl(String resourceName)
  {
    mResourceName = resourceName;
  }

  /**
   * Creates a copy of another configuration.
   */
  public ParsingConfigImpl(ParsingConfig config)
  {
    // Copies all seven options, preserve-DOM included, so the copy reads the same as the source;
    // later setter calls on either one do not reach the other.
    mResourceName = config.getResourceName();
    mMutable = config.isMutable();
    mPreserveDOM = config.isPreserveDOM();
    mSkipIntegrityValidation = config.isSkipIntegrityValidation();
    mUseCustomizations = config.isUseCustomizations();
    mPickUpNewResources = config.isPickUpNewResources();
    mMobile = config.isMobile();
  }

  public String getResourceName()
  {
    return mResourceName;
  }

  public boolean isMutable()
  {
    return mMutable;
  }

  public void setMutable(boolean mutable)
  {
    mMutable = mutable;
  }

  public boolean isPreserveDOM()
  {
    return mPreserveDOM;
  }

  public void setPreserveDOM(boolean preserveDOM)
  {
    mPreserveDOM = preserveDOM;
  }

  public boolean isSkipIntegrityValidation()
  {
    return mSkipIntegrityValidation;
  }

  public boolean isUseCustomizations()
  {
    return mUseCustomizations;
  }

  public boolean isPickUpNewResources()
  {
    return mPickUpNewResources;
  }

  public boolean isMobile()
  {
    return mMobile;
  }

  public void setMobile(boolean mobile)
  {
    mMobile = mobile;
  }

  /**
   * Builds a ParsingConfig.
   */
  public static class Builder
  {
    public Builder resourceName(String resourceName)
    {
      mResourceName = resourceName;
      return this;
    }

    public Builder useCustomizations(boolean useCustomizations)
    {
      mUseCustomizations = useCustomizations;
      return this;
    }

    public Builder skipIntegrityValidation(boolean skipIntegrityValidation)
    {
      mSkipIntegrityValidation = skipIntegrityValidation;
      return this;
    }

    public Builder pickUpNewResources(boolean pickUpNewResources)
    {
      mPickUpNewResources = pickUpNewResources;
      return this;
    }

    public Builder mutable(boolean mutable)
    {
      mMutable = mutable;
      return this;
    }

    public Builder mobile(boolean mobile)
    {
      mMobile = mobile;
      return this;
    }

    public ParsingConfig build()
    {
      // Starts from the one-argument constructor and then overwrites the five options the Builder
      // holds; preserve-DOM has no Builder option, so every built config has it false until
      // setPreserveDOM is called.
      ParsingConfigImpl config = new ParsingConfigImpl(mResourceName);
      config.mUseCustomizations = mUseCustomizations;
      config.mSkipIntegrityValidation = mSkipIntegrityValidation;
      config.mPickUpNewResources = mPickUpNewResources;
      config.mMutable = mMutable;
      config.mMobile = mMobile;
      return config;
    }

    /**
     * Stays null if resourceName was never called; build passes it on unchecked.
     */
    private String mResourceName;
    /**
     * Starts true like the instance field, so a Builder given only a resource name builds the same
     * options as new ParsingConfigImpl(name).
     */
    private boolean mUseCustomizations = true;
    private boolean mSkipIntegrityValidation;
    private boolean mPickUpNewResources;
    private boolean mMutable;
    private boolean mMobile;
  }

  private final String mResourceName;
  private boolean mMutable;
  private boolean mPreserveDOM;
  private boolean mSkipIntegrityValidation;
  private boolean mUseCustomizations = true;
  private boolean mPickUpNewResources;
  private boolean mMobile;
}
