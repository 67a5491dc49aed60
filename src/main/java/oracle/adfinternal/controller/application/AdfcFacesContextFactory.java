/*
 * Wraps the JSF FacesContext factory so each request's FacesContext hands out an ExternalContext
 * that adds the controller state token to action and redirect URLs. On release, the wrapper
 * processes the controller's queued view port and data control frame releases and expires stack
 * snapshots, then releases the request's AdfcContext. The wrapped FacesContext is released in a
 * finally block, so it is released even if controller cleanup throws.
 */
package oracle.adfinternal.controller.application;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.context.FacesContextWrapper;
import javax.faces.lifecycle.Lifecycle;

import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ControllerState;
import oracle.adfinternal.controller.state.StateManager;

/**
 * Gives each request a FacesContext whose action and redirect URLs carry the controller's
 * state token (_adf.ctrl-state), and that releases the controller's request state when JSF
 * releases the FacesContext: after rendering, after a redirect and after an error alike.
 */
public class AdfcFacesContextFactory extends FacesContextFactory
{
  public AdfcFacesContextFactory(FacesContextFactory wrapped)
  {
    super(wrapped);
  }

  @Override
  public FacesContext getFacesContext(Object context, Object request, Object response,
                                      Lifecycle lifecycle)
  {
    return new AdfcFacesContext(getWrapped().getFacesContext(context, request, response,
                                                             lifecycle));
  }

  private static class AdfcFacesContext extends FacesContextWrapper
  {
    AdfcFacesContext(FacesContext wrapped)
    {
      super(wrapped);
      mExternalContext = new AdfcExternalContext(wrapped.getExternalContext());
      // Makes the wrapper the thread's current FacesContext, so FacesContext.getCurrentInstance()
      // returns it and callers get the token-encoding ExternalContext.
      setCurrentInstance(this);
    }

    @Override
    public ExternalContext getExternalContext()
    {
      return mExternalContext;
    }

    @Override
    public void release()
    {
      try
      {
        // Controller cleanup is skipped when no controller request state exists for this
        // ExternalContext.
        if (AdfcContext.isRequestInitialized(mExternalContext))
        {
          AdfcContext adfcContext = AdfcContext.getCurrentInstance(mExternalContext);
          try
          {
            ControllerState state = adfcContext.getControllerState();
            state.processViewPortReleaseQueue(adfcContext);
            state.processDCFrameReleaseQueue(adfcContext);
            state.expireStackSnapshots(adfcContext);
          }
          finally
          {
            // Runs even if one of the three queue steps throws.
            adfcContext.release(mExternalContext);
          }
        }
      }
      finally
      {
        getWrapped().release();
      }
    }

    private final ExternalContext mExternalContext;
  }

  private static class AdfcExternalContext extends ExternalContextWrapper
  {
    AdfcExternalContext(ExternalContext wrapped)
    {
      super(wrapped);
    }

    @Override
    public String encodeActionURL(String url)
    {
      // The token is added first, then the wrapped context applies its own encoding to the
      // resulting URL.
      return super.encodeActionURL(encodeState(url));
    }

    @Override
    public String encodeRedirectURL(String url, Map<String, List<String>> parameters)
    {
      return super.encodeRedirectURL(encodeState(url), parameters);
    }

    private String encodeState(String url)
    {
      // The URL is returned unchanged before the controller request is initialized, or while it
      // has no current state instance to point to.
      if (!AdfcContext.isRequestInitialized(this) ||
          AdfcContext.getCurrentInstance(this).getRequestState().getCurrentStateInstance() == null)
      {
        return url;
      }
      try
      {
        return StateManager.getInstance().encodeCurrentStateURL(url, true);
      }
      catch (UnsupportedEncodingException e)
      {
        // UnsupportedEncodingException is checked and the overridden encode methods cannot declare
        // it, so it is rethrown as an unchecked FacesException.
        throw new FacesException(e);
      }
    }
  }
}
