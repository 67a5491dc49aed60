/*
 * Holds the four values that parsing a task-flow-return activity collects from its children: the
 * outcome name, whether reentry is allowed, the transaction resolution and whether to restore a
 * save point. TaskFlowReturnXmlImpl creates one per activity and compares activities through
 * equivalent.
 */
package oracle.adfinternal.controller.metadata.model.xml;

import java.util.Objects;

import oracle.adf.controller.metadata.model.Outcome;
import oracle.adf.controller.metadata.model.TransactionResolution;

/**
 * The outcome of a task-flow-return activity and what returning does. Immutable.
 */
public final class OutcomeXmlImpl implements Outcome
{
  OutcomeXmlImpl(String name, boolean reentryAllowed, TransactionResolution resolution,
                 boolean restoreSavePoint)
  {
    mName = name;
    mReentryAllowed = reentryAllowed;
    mResolution = resolution;
    mRestoreSavePoint = restoreSavePoint;
  }

  public String getName()
  {
    return mName;
  }

  public boolean isReentryAllowed()
  {
    return mReentryAllowed;
  }

  public TransactionResolution getTransactionResolution()
  {
    return mResolution;
  }

  public boolean shouldRestoreSavePoint()
  {
    return mRestoreSavePoint;
  }

  /**
   * The name is compared with Objects.equals, so two null names match. The flags are compared by
   * value and the resolution by reference, so a null resolution matches only another null.
   */
  boolean equivalent(OutcomeXmlImpl other)
  {
    return Objects.equals(mName, other.mName) &&
      (mReentryAllowed == other.mReentryAllowed) && (mResolution == other.mResolution) &&
      (mRestoreSavePoint == other.mRestoreSavePoint);
  }

  private final String mName;
  private final boolean mReentryAllowed;
  private final TransactionResolution mResolution;
  private final boolean mRestoreSavePoint;
}
