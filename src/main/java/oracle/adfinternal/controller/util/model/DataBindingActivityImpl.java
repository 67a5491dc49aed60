package oracle.adfinternal.controller.util.model;

import oracle.adf.controller.metadata.model.Activity;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The model's view of an activity execution on this port. No binding container belongs to
 * an activity here (there are no page definitions), so there is nothing to prepare before
 * or to clean up after the activity; the exception handler reports model failures to the
 * page.
 */
final class DataBindingActivityImpl
  implements DataBindingActivity
{
  DataBindingActivityImpl(Activity activity)
  {
    mActivity = activity;
  }

  public void beforeExecute()
  {
    if (LOG.isFinest())
    {
      LOG.finest("ADFc: executing activity " + mActivity + " (no binding container)");
    }
  }

  public void afterExecute()
  {
    if (LOG.isFinest())
    {
      LOG.finest("ADFc: executed activity " + mActivity);
    }
  }

  public ModelExceptionHandler getExceptionHandler()
  {
    return mExceptionHandler;
  }

  private final Activity mActivity;
  private final ModelExceptionHandler mExceptionHandler = new ModelExceptionHandlerImpl();
  private static final ADFLogger LOG = LogUtils.createADFLogger(DataBindingActivityImpl.class);
}
