package oracle.adfinternal.controller.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import javax.faces.FacesException;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.activity.ActivityLogicException;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.SerializationMode;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.diagnostic.DiagnosticValue;

/**
 * Miscellaneous utility methods
 *
 */
public final class Utils
{

  private static final ADFLogger LOG = LogUtils.createADFLogger(Utils.class);

  @CodeSharingSafe("MutableStaticField") // $CSAnnotator-ok$ - immutable
  private static final Object[] NULL_OBJECT_ARRAY = null;

  private Utils()
  {
  }

  /**
   * Convert the provided object to an object of a particular class type
   * taking into account whether we have a primitive class.  If no conversion
   * is needed (already the right type) then we return the original object.
   * @param object the object to be converted
   * @param clazz the conversion class type
   * @return the converted or original object
   */
  public static Object getConvertedValueConsideringPrimitives(Object object,
                                       Class clazz)
  {
    if (object != null && clazz != null)
    {
      Object result = object;

      if (clazz.isEnum())
      {

        result = Enum.valueOf(clazz, object.toString());
      }
      else if (clazz == Boolean.TYPE || clazz == Boolean.class)
      {
        // Any text other than "true" (case-insensitive) gives false, never an error.
        result = Boolean.valueOf(object.toString());
      }
      else if (clazz == Byte.TYPE || clazz == Byte.class)
      {
        result = Byte.valueOf(object.toString());
      }
      else if (clazz == Double.TYPE || clazz == Double.class)
      {
        result = Double.valueOf(object.toString());
      }
      else if (clazz == Float.TYPE || clazz == Float.class)
      {
        result = Float.valueOf(object.toString());
      }
      else if (clazz == Integer.TYPE || clazz == Integer.class)
      {
        result = Integer.valueOf(object.toString());
      }
      else if (clazz == Character.TYPE || clazz == Character.class)
      {
        // Only the first character is kept. An empty string throws
        // StringIndexOutOfBoundsException.
        result =  Character.valueOf(object.toString().charAt(0));
      }
      else if (clazz == Short.TYPE || clazz == Short.class)
      {
        result = Short.valueOf(object.toString());
      }
      else if (clazz == Long.TYPE || clazz == Long.class)
        {
        result = Long.valueOf(object.toString());
      }
      else if (clazz != String.class &&
              !clazz.isAssignableFrom(object.getClass()))
      {
        throw Utils.createAndLogFacesException(
          ExceptionKey.CANNOT_INSTANTIATE_CLASS, null, object);
      }
      return result;
    }
    return null;
  }

  /**
   * Given a String-class-name, return a runtime class,
   * take into account wheter we have a primitive class name or not.
   * @param valueClass class name
   * @param requestor object whose class loader is the fallback for loading the class
   * @return runtime class
   * @throws ClassNotFoundException
   */
  public static Class getClassConsideringPrimitives(String valueClass,
                                                    Object requestor)
    throws ClassNotFoundException
  {
    Class valueType = String.class;

    // A null or empty name defaults to String.class. Primitive names such as "int" map to TYPE
    // constants; wrapper names like "java.lang.Integer" are loaded as classes.
    if (null == valueClass ||
        0 >= valueClass.length())
    {
      // keep the String default
    }
    else if (valueClass.equals(String.class.getName()))
    {
      valueType = String.class;
    }
    else if (valueClass.equals(Boolean.TYPE.getName()))
    {
      valueType = Boolean.TYPE;
    }
    else if (valueClass.equals(Byte.TYPE.getName()))
    {
      valueType = Byte.TYPE;
    }
    else if (valueClass.equals(Double.TYPE.getName()))
    {
      valueType = Double.TYPE;
    }
    else if (valueClass.equals(Float.TYPE.getName()))
    {
      valueType = Float.TYPE;
    }
    else if (valueClass.equals(Integer.TYPE.getName()))
    {
      valueType = Integer.TYPE;
    }
    else if (valueClass.equals(Character.TYPE.getName()))
    {
      valueType = Character.TYPE;
    }
    else if (valueClass.equals(Short.TYPE.getName()))
    {
      valueType = Short.TYPE;
    }
    else if (valueClass.equals(Long.TYPE.getName()))
      {
      valueType = Long.TYPE;
    }
    else
    {
      valueType = Utils.loadClass(valueClass, requestor);
    }
    return valueType;
  }

  public static FacesException createAndLogFacesException(ExceptionKey key)
  {
    return createAndLogFacesException(key, null);
  }

  public static FacesException createAndLogFacesException(ExceptionKey key,
                                                          Throwable rootCause)
  {
    return createAndLogFacesException(key, rootCause, NULL_OBJECT_ARRAY);
  }

  public static FacesException createAndLogFacesException(ExceptionKey key,
                                                          Throwable rootCause,
                                                          Object... args)
  {
    // These factories only log at FINEST and return the exception; callers must throw it.
    ControllerException ce = new ControllerException(key, rootCause, args);
    if (LOG.isFinest())
    {
      LOG.finest(ce);
    }
    return new FacesException(ce);
  }

  public static ControllerException createAndLogControllerException(ExceptionKey key,
                                                          Throwable rootCause,
                                                          Object... args)
  {
    ControllerException cex = new ControllerException(key, rootCause, args);
    if (LOG.isFinest())
    {
      LOG.finest(cex);
    }
    return  cex;
  }
  
  public static ActivityLogicException createAndLogActivityLogicException(ExceptionKey key,
                                                          Throwable rootCause,
                                                          Object... args)
  {
    ActivityLogicException ale = new ActivityLogicException(key, rootCause, args);
    if (LOG.isFinest())
    {
      LOG.finest(ale);
    }
    return  ale;
  }

  /**
   * Tries to load the named class in a manner as close to the way
   * JavaServer Faces loads classes and converters as possible.
   * @param name
   * @param fallbackClass
   * @return loaded class
   *
   * @throws ClassNotFoundException
   */
  public static Class loadClass(String name, Object fallbackClass)
                    throws ClassNotFoundException
  {
    ClassLoader loader = getCurrentLoader(fallbackClass);
    return loader.loadClass(name);
  }


  /**
   * Attempts to return the current loader used within the current thread.
   * If null is returned, we attempt to utilize the Java API provided by the
   * fallbackClass and its ClassLoader.
   * @param fallbackClass
   * @return ClassLoader
   */
  public static ClassLoader getCurrentLoader(Object fallbackClass)
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // The thread context loader is preferred. The result is null when neither it nor a fallback
    // loader exists, and loadClass then fails with a NullPointerException.
    if (loader == null && fallbackClass != null)
    {
      loader = fallbackClass.getClass().getClassLoader();
    }
    return loader;
  }

  public static String getEvaluatedOrStringValue(String val)
  {
    if (val == null)
      return null;
    
    ELInterface el = ELInterface.getInstance();
    
    if(el.isExpression(val))
    {
      Object result = el.getExpression(val, null, null);
      if(result instanceof String)
        return (String)result;
      // Non-String results are converted with toString(), and a null result stays null.
      return result == null ? null : result.toString();
    }
    
    return val;
  }

  public static Object getEvaluatedOrConvertedValue(String val, Class clazz, String requestingObject)
  {
    if (val == null)
      return null;
    
    ELInterface el = ELInterface.getInstance();
    
    if(el.isExpression(val))
    {
      // Expression results are returned without conversion to clazz. A literal with a null clazz
      // yields null.
      return el.getExpression(val, requestingObject, null);
    }

    if(clazz != null)
      return getConvertedValueConsideringPrimitives(val, clazz);

    return null;
  }

  public static void verifySerializable(
    SerializationMode serializationMode, Object obj)
    throws IOException
  {
    // Any mode other than NOCHECK or DEBUG, including null, runs the normal check.
    if (serializationMode == SerializationMode.NOCHECK)
    {
      if (LOG.isFine())
        LOG.fine("ADFc: skipping serialization check");
    }
    else
    {
      if (serializationMode == SerializationMode.DEBUG)
      {
        verifySerializableDebug(obj);
      }
      else
      {
        verifySerializableCheck(obj);
      }
    }
  }

  /**
   * A re-usable method to check the serializability of an object using
   * default serialization writes logging messages..
   * @param obj the object to test
   * @throws java.io.IOException if the object serialization fails
   */
  static void verifySerializableCheck(Object obj) throws IOException
  {
    if (LOG.isFine())
      LOG.fine("ADFc: normal serialization check");

    // The object is written to an in-memory buffer only to detect failure; the bytes are
    // discarded. A NotSerializableException propagates to the caller.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();

    ObjectOutputStream outStream = new ObjectOutputStream(bout);

    outStream.writeObject(obj);

    outStream.flush();
    outStream.reset();
    outStream.close();

    bout.flush();
    bout.reset();
    bout.close();
  }

  /**
   * This version of serializable check is much slower than the check
   * used in verifySerializableCheck().  However it uses a special
   * ObjectOutputStream implementation (DebuggingObjectOutputStream)
   * that tracks what part of the object structure is being written.
   * When serialization fails, that trace is logged at FINE level and
   * the failure is rethrown.
   * @param obj the object under test
   * @throws IOException
   */
  static void verifySerializableDebug(Object obj) throws IOException
  {
    if (LOG.isFine())
      LOG.fine("ADFc: debug serialization check");

    ByteArrayOutputStream bout = new ByteArrayOutputStream();

    DebuggingObjectOutputStream outStream =
      new DebuggingObjectOutputStream(bout);

    try
    {
      outStream.writeObject(obj);
    }
    catch (Throwable t)
    {
      if (LOG.isFine())
        LOG.fine(
          String.format("ADFc: Object serialization check failed: %n%s",
            outStream.getStackString()));
      // Rethrowing the Throwable compiles because the try block can only throw IOException or
      // unchecked exceptions.
      throw t;
    }
    finally
    {
      outStream.flush();
      outStream.reset();
      outStream.close();

      bout.flush();
      bout.reset();
      bout.close();
    }
  }


  /**
   * Validate that the object set as the value in a parameter map is
   * serializable.
   * @param params parameter map to check
   */
  public static void checkInputParametersAreSerializable(
    Map<String, Object> params)
  {
    if (params != null)
    {
      for (Map.Entry<String, Object> entry : params.entrySet())
      {
        Object o = entry.getValue();
        // Only top-level values are checked; nulls pass. A mismatch is only logged, never thrown.
        if (o != null && !(o instanceof Serializable))
        {
            LOG.warning("INPUT_PARAMETER_NOT_SERIALIZABLE",
                        new Object [] {
                          entry.getKey(),
                          o.getClass().getName()
                        });
        }
      }
    }
  }

  static public void logMethodInvoke(ADFLogger log)
  {
    // The stack is built only when FINEST is on, since walking it is costly.
    if (log.isFinest())
    {
      log.finest("ADFc: This is NOT AN ERROR.  Diagnostic Only: " +
                 getCallStack());
    }
  }


  static public String getCallStack()
  {
    Throwable t = new Throwable();

    StackTraceElement[] stes = t.getStackTrace();

    StringBuilder str = new StringBuilder();

    String ls = System.getProperty("line.separator");

    // Starts at 1 to skip getCallStack's own frame. A missing file name prints as "null".
    for(int i=1; i < stes.length; i++)
    {
      StackTraceElement se = stes[i];

      str.append("    ");
      str.append(se.getClassName());
      str.append(".").append(se.getMethodName());
      str.append(" [").append(se.getFileName()).append(":").append(se.getLineNumber()).append("]");

      str.append(ls);
    }

    return str.toString();
  }

 /**
   * Utility method to add diagnostic info among "threadContext" to the current ViewPort.
   * @param key Diagnostic attribute key to add
   * @param value Diagnostic attribute value to add
  */
  public static void addDiagInfoToCurrentViewPort(DiagnosticValue key,
                                                  Object          value)
  {
    ViewPortContextImpl currentVP = StateUtils.getCurrentViewPort();

    // No-op when there is no current view port.
    if (null != currentVP)
    {
      currentVP.addDiagnosticInfo(key, value);
    }
  }

 /**
   * Utility method to add diagnostic info among "threadContext" to the current RootViewPort.
   * @param key Diagnostic attribute key to add
   * @param value Diagnostic attribute value to add
  */
  public static void addDiagInfoToCurrentRootViewPort(AdfcContext    adfcContext,
                                                      DiagnosticValue key,
                                                      Object          value)
  {
    ViewPortContextImpl rootViewPort = adfcContext.getCurrentRootViewPort();

    if (null != rootViewPort)
    {
      rootViewPort.addDiagnosticInfo(key, value);
    }
  }
  
}
