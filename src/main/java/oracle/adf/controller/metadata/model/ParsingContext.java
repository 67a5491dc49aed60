package oracle.adf.controller.metadata.model;

import oracle.adf.controller.TaskFlowId;

/**
 * Where a metadata object was parsed: the document name and location, the task flow, and
 * whether the document was parsed for editing (mutable), is customized or is a mobile
 * document. Immutable.
 */
public final class ParsingContext
{
  /** Context of the unbounded task flow merged from all adfc-config documents. */
  public static final ParsingContext UNBOUNDED_PARSING_CONTEXT =
    new ParsingContext("/WEB-INF/adfc-config.xml", null, false);

  /** Shared context of the immutable /WEB-INF/adfc-config.xml document. */
  public static final ParsingContext WEB_INF_ADFC_CONFIG_NON_MUTABLE_PARSING_CONTEXT =
    new ParsingContext("/WEB-INF/adfc-config.xml", null, false);

  /**
   * @param documentName name of the document, e.g. "/WEB-INF/adfc-config.xml"
   * @param taskFlowId the task flow parsed, or null
   * @param isMutable whether the document is parsed for editing
   */
  public ParsingContext(String documentName, TaskFlowId taskFlowId, boolean isMutable)
  {
    this(documentName, taskFlowId, null, isMutable);
  }

  /**
   * @param documentName name of the document, e.g. "/WEB-INF/adfc-config.xml"
   * @param taskFlowId the task flow parsed, or null
   * @param location where the document was read from (a URL), or null
   * @param isMutable whether the document is parsed for editing
   */
  public ParsingContext(String documentName, TaskFlowId taskFlowId, String location,
                        boolean isMutable)
  {
    this(documentName, taskFlowId, location, isMutable, false, false);
  }

  private ParsingContext(String documentName, TaskFlowId taskFlowId, String location,
                         boolean isMutable, boolean isCustomized, boolean isMobile)
  {
    mDocumentName = documentName;
    mTaskFlowId = taskFlowId;
    mLocation = location;
    mIsMutable = isMutable;
    mIsCustomized = isCustomized;
    mIsMobile = isMobile;
  }

  public String getDocumentName()
  {
    return mDocumentName;
  }

  /**
   * Returns where the document was read from, or null if unknown.
   */
  public String getLocation()
  {
    return mLocation;
  }

  /**
   * Returns the task flow being parsed, or null outside a bounded task flow.
   */
  public TaskFlowId getTaskFlowId()
  {
    return mTaskFlowId;
  }

  public boolean isMutable()
  {
    return mIsMutable;
  }

  public boolean isCustomized()
  {
    return mIsCustomized;
  }

  public boolean isMobile()
  {
    return mIsMobile;
  }

  /**
   * Returns "documentName", followed by "#taskFlow" in a task flow and by " (location)"
   * when the location differs from the name.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(mDocumentName);
    if (mTaskFlowId != null)
    {
      sb.append('#').append(mTaskFlowId.getLocalTaskFlowId());
    }
    if (mLocation != null && !mLocation.equals(mDocumentName))
    {
      sb.append(" (").append(mLocation).append(')');
    }
    return sb.toString();
  }

  /**
   * Builds ParsingContext instances, optionally starting from an existing one.
   */
  public static class Builder
  {
    public Builder()
    {
    }

    /**
     * Starts from the values of an existing context.
     */
    public Builder(ParsingContext pc)
    {
      mDocumentName = pc.mDocumentName;
      mTaskFlowId = pc.mTaskFlowId;
      mLocation = pc.mLocation;
      mIsMutable = pc.mIsMutable;
      mIsCustomized = pc.mIsCustomized;
      mIsMobile = pc.mIsMobile;
    }

    public Builder documentName(String documentName)
    {
      mDocumentName = documentName;
      return this;
    }

    public Builder location(String location)
    {
      mLocation = location;
      return this;
    }

    public Builder taskFlowId(TaskFlowId taskFlowId)
    {
      mTaskFlowId = taskFlowId;
      return this;
    }

    public Builder isMutable(boolean isMutable)
    {
      mIsMutable = isMutable;
      return this;
    }

    public Builder isCustomized(boolean isCustomized)
    {
      mIsCustomized = isCustomized;
      return this;
    }

    public Builder isMobile(boolean isMobile)
    {
      mIsMobile = isMobile;
      return this;
    }

    public ParsingContext build()
    {
      return new ParsingContext(mDocumentName, mTaskFlowId, mLocation, mIsMutable,
                                mIsCustomized, mIsMobile);
    }

    private String mDocumentName;
    private TaskFlowId mTaskFlowId;
    private String mLocation;
    private boolean mIsMutable;
    private boolean mIsCustomized;
    private boolean mIsMobile;
  }

  private final String mDocumentName;
  private final TaskFlowId mTaskFlowId;
  private final String mLocation;
  private final boolean mIsMutable;
  private final boolean mIsCustomized;
  private final boolean mIsMobile;
}
