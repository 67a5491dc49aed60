package oracle.adf.controller.metadata.model;

/**
 * How a task-flow-return ends the transaction of its task flow; the names are the XML
 * element names.
 */
public enum TransactionResolution
{
  COMMIT("commit"),
  ROLLBACK("rollback");

  private TransactionResolution(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  private final String mName;
}
