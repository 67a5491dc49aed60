package oracle.adfinternal.controller.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ObjectOutputStream that can tell where in an object graph serialization failed.
 * It remembers the first object written (the root) and the first object written that is
 * not Serializable; after a failure {@link #getStackString()} describes the path from the
 * root to the first object that is not Serializable, following the elements of arrays,
 * collections and maps and the fields that default serialization writes (non-static,
 * non-transient) of classes outside the Java platform.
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
    throws IOException
  {
    if (mCount == 0)
    {
      mRoot = obj;
    }
    if (mFailed == null)
    {
      mCount++;
      if (obj != null && !(obj instanceof Serializable))
      {
        // serialization fails on this one (after a failure the stream writes the exception
        // itself, whose objects are not recorded)
        mFailed = obj;
      }
    }
    return obj;
  }

  /**
   * @return a description of the path from the root object to the object that could not
   *   be serialized, one line per step; empty if nothing was written. Never throws.
   */
  public String getStackString()
  {
    StringBuilder sb = new StringBuilder();
    if (mCount == 0)
    {
      return "";
    }
    sb.append("objects written: ").append(mCount).append(LS);
    if (mFailed != null)
    {
      sb.append("not serializable: ").append(describe(mFailed)).append(LS);
    }

    List<String> path = new ArrayList<String>();
    path.add("root " + describe(mRoot));
    boolean found;
    try
    {
      found = findPath(mRoot, path, new IdentityHashMap<Object, Boolean>(), 0);
    }
    catch (RuntimeException e)
    {
      // the trace must never hide the serialization failure itself
      sb.append("the object graph could not be walked: ").append(e).append(LS);
      return sb.toString();
    }
    if (found)
    {
      sb.append("path to the object that is not serializable:").append(LS);
      for (String step : path)
      {
        sb.append("  ").append(step).append(LS);
      }
    }
    else
    {
      sb.append("no non-serializable object found through fields, arrays, collections " +
                "and maps (the failure is inside custom serialization code)").append(LS);
    }
    return sb.toString();
  }

  /**
   * Depth-first search for the first object that is not Serializable; adds the steps to
   * the path and returns true when one is found.
   */
  private static boolean findPath(Object obj, List<String> path,
                                  IdentityHashMap<Object, Boolean> visited, int depth)
  {
    if (obj == null || depth > MAX_DEPTH || visited.containsKey(obj))
    {
      return false;
    }
    visited.put(obj, Boolean.TRUE);

    Class<?> clazz = obj.getClass();
    if (!(obj instanceof Serializable))
    {
      path.add("-> NOT SERIALIZABLE: " + clazz.getName());
      return true;
    }
    if (obj instanceof String || obj instanceof Number || obj instanceof Boolean ||
        obj instanceof Character || obj instanceof Enum || obj instanceof Class)
    {
      return false;
    }
    if (clazz.isArray())
    {
      if (clazz.getComponentType().isPrimitive())
      {
        return false;
      }
      int length = Array.getLength(obj);
      for (int i = 0; i < length; i++)
      {
        if (step(Array.get(obj, i), "[" + i + "]", path, visited, depth))
        {
          return true;
        }
      }
      return false;
    }
    if (obj instanceof Map)
    {
      for (Map.Entry<?, ?> e : ((Map<?, ?>)obj).entrySet())
      {
        if (step(e.getKey(), "key " + e.getKey(), path, visited, depth) ||
            step(e.getValue(), "[" + e.getKey() + "]", path, visited, depth))
        {
          return true;
        }
      }
    }
    else if (obj instanceof Collection)
    {
      int i = 0;
      for (Object element : (Collection<?>)obj)
      {
        if (step(element, "[" + i++ + "]", path, visited, depth))
        {
          return true;
        }
      }
    }
    // the fields of the application's classes (those of platform classes are not reachable)
    for (Class<?> c = clazz; c != null && Serializable.class.isAssignableFrom(c);
         c = c.getSuperclass())
    {
      if (isPlatformClass(c))
      {
        break;
      }
      for (Field field : c.getDeclaredFields())
      {
        int mod = field.getModifiers();
        if (Modifier.isStatic(mod) || Modifier.isTransient(mod) ||
            field.getType().isPrimitive())
        {
          continue;
        }
        Object value;
        try
        {
          field.setAccessible(true);
          value = field.get(obj);
        }
        catch (RuntimeException | IllegalAccessException e)
        {
          continue;
        }
        if (step(value, "." + field.getName(), path, visited, depth))
        {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean step(Object value, String name, List<String> path,
                              IdentityHashMap<Object, Boolean> visited, int depth)
  {
    path.add(name + " " + describe(value));
    if (findPath(value, path, visited, depth + 1))
    {
      return true;
    }
    path.remove(path.size() - 1);
    return false;
  }

  private static boolean isPlatformClass(Class<?> clazz)
  {
    String name = clazz.getName();
    return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.") ||
      name.startsWith("sun.");
  }

  private static String describe(Object obj)
  {
    return (obj == null) ? "(null)" : "(" + obj.getClass().getName() + ")";
  }

  private static final int MAX_DEPTH = 200;
  private static final String LS = System.getProperty("line.separator");

  private Object mRoot;
  private Object mFailed;
  private int mCount;
}
