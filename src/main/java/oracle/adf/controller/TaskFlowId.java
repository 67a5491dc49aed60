package oracle.adf.controller;

import java.io.Serializable;

/**
 * Identifies a task flow definition: the document that holds it and its id in that
 * document. Document names always start with "/".
 */
public final class TaskFlowId implements Serializable
{
  /**
   * @param documentName name of the task flow document, e.g. "/WEB-INF/flows/orders.xml"
   * @param localTaskFlowId id of the task flow within the document
   * @throws IllegalArgumentException if either name is null or empty
   */
  public TaskFlowId(String documentName, String localTaskFlowId)
  {
    if (documentName == null || documentName.trim().length() == 0)
      throw new IllegalArgumentException("documentName");
    if (localTaskFlowId == null || localTaskFlowId.trim().length() == 0)
      throw new IllegalArgumentException("localTaskFlowId");

    documentName = documentName.trim();
    mDocumentName = documentName.startsWith("/") ? documentName : "/" + documentName;
    mLocalTaskFlowId = localTaskFlowId.trim();
  }

  /**
   * Parses the form given by {@link #toString()}, "documentName#localTaskFlowId".
   * @return the TaskFlowId, or null if the string is null or has no '#'
   */
  public static TaskFlowId parse(String id)
  {
    if (id == null)
      return null;
    int index = id.lastIndexOf(SEPARATOR);
    if (index < 0)
      return null;
    return new TaskFlowId(id.substring(0, index), id.substring(index + 1));
  }

  public String getDocumentName()
  {
    return mDocumentName;
  }

  public String getLocalTaskFlowId()
  {
    return mLocalTaskFlowId;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof TaskFlowId))
      return false;
    TaskFlowId other = (TaskFlowId)o;
    return mDocumentName.equals(other.mDocumentName) &&
      mLocalTaskFlowId.equals(other.mLocalTaskFlowId);
  }

  @Override
  public int hashCode()
  {
    return 31 * mDocumentName.hashCode() + mLocalTaskFlowId.hashCode();
  }

  @Override
  public String toString()
  {
    return mDocumentName + SEPARATOR + mLocalTaskFlowId;
  }

  private static final char SEPARATOR = '#';
  private final String mDocumentName;
  private final String mLocalTaskFlowId;
  private static final long serialVersionUID = 1L;
}
