package oracle.adf.controller.internal.util;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.MethodExpression;
import javax.el.ValueExpression;

import javax.faces.context.FacesContext;

import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.util.LogUtils;

/**
 * The controller's access to the expression language. Expressions are evaluated with the
 * ELContext of the current FacesContext and the ExpressionFactory of the JSF application.
 * Every member throws unchecked exceptions only (javax.el.ELException and its subclasses).
 */
public final class ELInterface
{
  private ELInterface()
  {
  }

  public static ELInterface getInstance()
  {
    return INSTANCE;
  }

  /**
   * @return true if the string holds an EL expression (#{...} or ${...})
   */
  public boolean isExpression(String value)
  {
    return (value != null) && (value.contains("#{") || value.contains("${"));
  }

  /**
   * Evaluates a value expression.
   * @param expr the expression
   * @param diagMsg describes where the expression comes from, for logging; may be null
   * @param timer measures the evaluation; may be null
   * @return the value of the expression
   */
  public Object getExpression(String expr, String diagMsg, Timer timer)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    ELContext elContext = fc.getELContext();
    if (timer != null)
    {
      timer.start();
    }
    try
    {
      ValueExpression ve = getExpressionFactory(fc).createValueExpression(elContext, expr,
                                                                          Object.class);
      Object value = ve.getValue(elContext);
      if (LOG.isFinest())
      {
        LOG.finest(String.format("ADFc: evaluated %s (%s) = %s", expr, diagMsg, value));
      }
      return value;
    }
    finally
    {
      if (timer != null)
      {
        timer.stop();
      }
    }
  }

  /**
   * Sets the value that a value expression points to.
   */
  public void setExpression(String expr, Object value)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    ELContext elContext = fc.getELContext();
    getExpressionFactory(fc).createValueExpression(elContext, expr, Object.class)
      .setValue(elContext, value);
  }

  /**
   * Invokes a method expression.
   * @param expr the method expression, for example #{bean.finish}
   * @param paramTypes the parameter types of the method; null for none
   * @param args the arguments; null for none
   * @param diagMsg describes where the expression comes from, for logging; may be null
   * @param timer measures the invocation; may be null
   * @return the result of the method
   */
  public Object invokeMethod(String expr, Class<?>[] paramTypes, Object[] args,
                             String diagMsg, Timer timer)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    ELContext elContext = fc.getELContext();
    if (timer != null)
    {
      timer.start();
    }
    try
    {
      MethodExpression me = getExpressionFactory(fc).createMethodExpression(
        elContext, expr, Object.class, (paramTypes == null) ? NO_TYPES : paramTypes);
      Object result = me.invoke(elContext, (args == null) ? NO_ARGS : args);
      if (LOG.isFinest())
      {
        LOG.finest(String.format("ADFc: invoked %s (%s) = %s", expr, diagMsg, result));
      }
      return result;
    }
    finally
    {
      if (timer != null)
      {
        timer.stop();
      }
    }
  }

  private static ExpressionFactory getExpressionFactory(FacesContext fc)
  {
    return fc.getApplication().getExpressionFactory();
  }

  private static final ELInterface INSTANCE = new ELInterface();
  private static final Class<?>[] NO_TYPES = new Class<?>[0];
  private static final Object[] NO_ARGS = new Object[0];
  private static final ADFLogger LOG = LogUtils.createADFLogger(ELInterface.class);
}
