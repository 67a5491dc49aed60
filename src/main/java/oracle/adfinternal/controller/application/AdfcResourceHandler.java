package oracle.adfinternal.controller.application;

import javax.faces.application.ResourceHandler;
import javax.faces.application.ResourceHandlerWrapper;
import javax.faces.application.ViewResource;
import javax.faces.context.FacesContext;

import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ViewPortContextImpl;

/**
 * Finds the page of a view activity: the JSF view id of a view activity ("/home",
 * "/orders/edit") is resolved to the page its metadata names ("/home.xhtml").
 */
public class AdfcResourceHandler extends ResourceHandlerWrapper
{
  public AdfcResourceHandler(ResourceHandler wrapped)
  {
    super(wrapped);
  }

  @Override
  public ViewResource createViewResource(FacesContext fc, String resourceName)
  {
    if (AdfcContext.isRequestInitialized(fc.getExternalContext()))
    {
      ViewPortContextImpl viewPort =
        AdfcContext.getCurrentInstance(fc.getExternalContext()).getCurrentViewPort();
      if (viewPort != null)
      {
        String page = viewPort.getPhysicalURI(resourceName);
        if (page != null)
          resourceName = page;
      }
    }
    return super.createViewResource(fc, resourceName);
  }
}
