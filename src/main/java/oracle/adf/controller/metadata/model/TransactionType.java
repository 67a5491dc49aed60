package oracle.adf.controller.metadata.model;

/**
 * The transaction behaviour of a task flow; the names are the XML element names.
 */
public enum TransactionType
{
  NEW_TRANSACTION("new-transaction"),
  REQUIRES_EXISTING_TRANSACTION("requires-existing-transaction"),
  REQUIRES_TRANSACTION("requires-transaction");

  private TransactionType(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  private final String mName;
}
