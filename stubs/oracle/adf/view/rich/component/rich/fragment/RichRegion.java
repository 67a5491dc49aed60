/*
 * Stand-in for ADF Faces' region component (af:region,
 * oracle.adf.view.rich.component.rich.fragment.RichRegion) and its tag handler.
 *
 * <adf:region id="r1" taskFlowId="/WEB-INF/flows/x.xml#x"> with optional <f:param name value>
 * children (the task flow's input parameters) shows the page fragment of the view that the
 * region's task flow is at, included as a Facelet (META-INF/adf-region.xhtml includes the
 * page named by the variable adfRegionFragment). The controller's DCTaskFlowBinding runs the
 * task flow in a child view port; the region makes that view port current while its
 * contents decode, validate, update the model, handle their events (actions and their
 * navigation) and render.
 */
package oracle.adf.view.rich.component.rich.fragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.el.ValueExpression;
import javax.el.VariableMapper;
import javax.faces.component.UIComponent;
import javax.faces.component.UINamingContainer;
import javax.faces.component.UIParameter;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;
import javax.faces.view.facelets.ComponentConfig;
import javax.faces.view.facelets.ComponentHandler;
import javax.faces.view.facelets.FaceletContext;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.internal.binding.DCTaskFlowBinding;

public class RichRegion extends UINamingContainer
{
  /**
   * @return the binding of this region; on first use the region's task flow is started
   *         with the values of the f:param children as input parameters
   */
  public DCTaskFlowBinding getBinding()
  {
    Map<String, Object> params = new HashMap<String, Object>();
    for (UIComponent child: getChildren())
    {
      if (child instanceof UIParameter)
        params.put(((UIParameter)child).getName(), ((UIParameter)child).getValue());
    }
    TaskFlowId taskFlowId = TaskFlowId.parse((String)getAttributes().get("taskFlowId"));
    return DCTaskFlowBinding.getBinding(getId(), taskFlowId, params);
  }

  @Override
  public void processDecodes(FacesContext fc)
  {
    inRegion(() -> super.processDecodes(fc));
  }

  @Override
  public void processValidators(FacesContext fc)
  {
    inRegion(() -> super.processValidators(fc));
  }

  @Override
  public void processUpdates(FacesContext fc)
  {
    inRegion(() -> super.processUpdates(fc));
  }

  /**
   * Events of the region's contents are delivered through the region, so that they are
   * handled with the region's view port current.
   */
  @Override
  public void queueEvent(FacesEvent event)
  {
    super.queueEvent(new RegionEvent(this, event));
  }

  @Override
  public void broadcast(FacesEvent event)
    throws AbortProcessingException
  {
    if (!(event instanceof RegionEvent))
    {
      super.broadcast(event);
      return;
    }
    FacesEvent wrapped = ((RegionEvent)event).mWrapped;
    inRegion(() -> wrapped.getComponent().broadcast(wrapped));
  }

  @Override
  public boolean getRendersChildren()
  {
    return true;
  }

  @Override
  public void encodeBegin(FacesContext fc)
    throws IOException
  {
    ResponseWriter writer = fc.getResponseWriter();
    writer.startElement("div", this);
    writer.writeAttribute("id", getClientId(fc), "id");
  }

  @Override
  public void encodeChildren(FacesContext fc)
    throws IOException
  {
    inRegion(() ->
    {
      for (UIComponent child: getChildren())
      {
        if (!(child instanceof UIParameter))
          child.encodeAll(fc);
      }
    });
  }

  @Override
  public void encodeEnd(FacesContext fc)
    throws IOException
  {
    fc.getResponseWriter().endElement("div");
  }

  /**
   * Runs the work with the region's view port current.
   */
  private <E extends Exception> void inRegion(Work<E> work)
    throws E
  {
    DCTaskFlowBinding binding = getBinding();
    binding.processBegin();
    try
    {
      work.run();
    }
    finally
    {
      binding.processEnd();
    }
  }

  private interface Work<E extends Exception>
  {
    void run() throws E;
  }

  /**
   * An event of the region's contents, queued and broadcast through the region.
   */
  private static class RegionEvent extends FacesEvent
  {
    RegionEvent(RichRegion region, FacesEvent wrapped)
    {
      super(region);
      mWrapped = wrapped;
      setPhaseId(wrapped.getPhaseId());
    }

    @Override
    public boolean isAppropriateListener(FacesListener listener)
    {
      return false;
    }

    @Override
    public void processListener(FacesListener listener)
    {
    }

    private final FacesEvent mWrapped;
  }

  /**
   * Builds the region: its f:param children, then the page fragment it shows now.
   */
  public static class Handler extends ComponentHandler
  {
    public Handler(ComponentConfig config)
    {
      super(config);
    }

    @Override
    public void applyNextHandler(FaceletContext ctx, UIComponent component)
      throws IOException
    {
      super.applyNextHandler(ctx, component);
      String fragment = ((RichRegion)component).getBinding().getFragment();
      VariableMapper variables = ctx.getVariableMapper();
      ValueExpression old = variables.setVariable(FRAGMENT_VARIABLE,
        ctx.getExpressionFactory().createValueExpression(fragment, String.class));
      try
      {
        ctx.includeFacelet(component, RichRegion.class.getResource(REGION_FACELET));
      }
      finally
      {
        variables.setVariable(FRAGMENT_VARIABLE, old);
      }
    }
  }

  private static final String FRAGMENT_VARIABLE = "adfRegionFragment";
  private static final String REGION_FACELET = "/META-INF/adf-region.xhtml";
}
