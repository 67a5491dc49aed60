package demo;

import javax.faces.context.FacesContext;

import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowStackEntry;
import oracle.adfinternal.controller.util.model.DCFrame;

/**
 * The orders task flow's initializer, and what its pages show of the controller: the
 * transaction of the current task flow and the exception its exception handler got.
 */
public class OrdersBean
{
  /**
   * Initializer of the orders task flow: a customer name must not hold digits.
   */
  public void open()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    String customer =
      fc.getApplication().evaluateExpressionGet(fc, "#{pageFlowScope.customer}", String.class);
    if (customer.matches(".*\\d.*"))
      throw new IllegalArgumentException("Not a customer name: " + customer);
  }

  /**
   * @return the data-control frame of the current task flow, which holds its transaction
   */
  public DCFrame getTransaction()
  {
    PageFlowStackEntry entry =
      AdfcContext.getCurrentInstance().getCurrentViewPort().getPageFlowStack().peek();
    return entry.getDCFrame();
  }

  /**
   * @return the message of the exception that the exception handler got
   */
  public String getError()
  {
    Exception e = AdfcContext.getCurrentInstance().getCurrentViewPort().getExceptionData();
    while (e != null && e.getCause() instanceof Exception)
      e = (Exception)e.getCause();
    return (e == null) ? null : e.getMessage();
  }
}
