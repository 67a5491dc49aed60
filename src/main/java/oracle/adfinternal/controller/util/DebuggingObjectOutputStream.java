package oracle.adfinternal.controller.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * An ObjectOutputStream that can tell where serialization failed: after a failure,
 * {@link #getStackString()} names the first object written (the root) and the first
 * object written that is not Serializable.
 */
public class DebuggingObjectOutputStream extends ObjectOutputStream
{
  public DebuggingObjectOutputStream(OutputStream out)
    throws IOException
  {
    super(out);
    enableReplaceObject(true);
  }

  /**
   * Called by serialization for every object before it is written; records it.
   */
  @Override
  protected Object replaceObject(Object obj)
  {
    if (mRoot == null)
    {
      mRoot = obj;
    }
    if (mFailed == null && obj != null && !(obj instanceof Serializable))
    {
      mFailed = obj;
    }
    return obj;
  }

  /**
   * @return the classes of the root object and of the first object that is not
   *   Serializable
   */
  public String getStackString()
  {
    return "root: " + describe(mRoot) + ", not serializable: " + describe(mFailed);
  }

  private static String describe(Object obj)
  {
    return (obj == null) ? "none" : obj.getClass().getName();
  }

  private Object mRoot;
  private Object mFailed;
}
