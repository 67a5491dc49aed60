package oracle.adfinternal.controller.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.faces.context.ExternalContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * An ExternalContext for work done outside any request, while an HTTP session is being
 * invalidated: the session, application and init-parameter accessors work on the given
 * session and its servlet context; there is no request and no response, so the request
 * accessors give empty values and the navigation methods fail.
 */
public class SessionInvalidateExternalContext extends ExternalContext
{
  /**
   * @param session the session being invalidated
   */
  public SessionInvalidateExternalContext(HttpSession session)
  {
    mSession = session;
    // A null session fails here with a NullPointerException, so the session must always be given.
    mServletContext = session.getServletContext();
  }

  // ---- session and application

  @Override
  public Object getSession(boolean create)
  {
    // The create flag is ignored: the given session is returned as it is, and no new session is
    // ever made.
    return mSession;
  }

  @Override
  public String getSessionId(boolean create)
  {
    return mSession.getId();
  }

  @Override
  public Map<String, Object> getSessionMap()
  {
    return mSessionMap;
  }

  @Override
  public Map<String, Object> getApplicationMap()
  {
    return mApplicationMap;
  }

  @Override
  public Object getContext()
  {
    return mServletContext;
  }

  @Override
  public String getInitParameter(String name)
  {
    return mServletContext.getInitParameter(name);
  }

  @Override
  public Map<String, String> getInitParameterMap()
  {
    // A new copy is built on each call, so later changes to the init parameters do not show in a
    // map that was already returned.
    Map<String, String> params = new HashMap<String, String>();
    Enumeration<String> names = mServletContext.getInitParameterNames();
    while (names.hasMoreElements())
    {
      String name = names.nextElement();
      params.put(name, mServletContext.getInitParameter(name));
    }
    // The map is read-only: calling put on it throws UnsupportedOperationException.
    return Collections.unmodifiableMap(params);
  }

  @Override
  public URL getResource(String path) throws MalformedURLException
  {
    return mServletContext.getResource(path);
  }

  @Override
  public InputStream getResourceAsStream(String path)
  {
    return mServletContext.getResourceAsStream(path);
  }

  @Override
  public Set<String> getResourcePaths(String path)
  {
    return mServletContext.getResourcePaths(path);
  }

  @Override
  public void log(String message)
  {
    mServletContext.log(message);
  }

  @Override
  public void log(String message, Throwable exception)
  {
    mServletContext.log(message, exception);
  }

  // ---- no request, no response

  @Override
  public Object getRequest()
  {
    return null;
  }

  @Override
  public Object getResponse()
  {
    return null;
  }

  /**
   * @return a map private to this context, standing in for the request map
   */
  @Override
  public Map<String, Object> getRequestMap()
  {
    // The same map is returned for the whole life of this context, so a value put by one caller is
    // seen by later callers of this context, but it never reaches a real request.
    return mRequestMap;
  }

  @Override
  public Map<String, Object> getRequestCookieMap()
  {
    return Collections.emptyMap();
  }

  @Override
  public Map<String, String> getRequestHeaderMap()
  {
    return Collections.emptyMap();
  }

  @Override
  public Map<String, String[]> getRequestHeaderValuesMap()
  {
    return Collections.emptyMap();
  }

  @Override
  public Map<String, String> getRequestParameterMap()
  {
    return Collections.emptyMap();
  }

  @Override
  public Iterator<String> getRequestParameterNames()
  {
    return Collections.<String>emptyList().iterator();
  }

  @Override
  public Map<String, String[]> getRequestParameterValuesMap()
  {
    return Collections.emptyMap();
  }

  @Override
  public Locale getRequestLocale()
  {
    // There is no request to take a locale from, so the JVM default locale is used, and
    // getRequestLocales gives that same locale as its only entry.
    return Locale.getDefault();
  }

  @Override
  public Iterator<Locale> getRequestLocales()
  {
    return Collections.singletonList(Locale.getDefault()).iterator();
  }

  @Override
  public String getRequestContextPath()
  {
    return mServletContext.getContextPath();
  }

  @Override
  public String getRequestPathInfo()
  {
    return null;
  }

  @Override
  public String getRequestServletPath()
  {
    return null;
  }

  @Override
  public String getAuthType()
  {
    return null;
  }

  @Override
  public String getRemoteUser()
  {
    return null;
  }

  @Override
  public Principal getUserPrincipal()
  {
    return null;
  }

  @Override
  public boolean isUserInRole(String role)
  {
    return false;
  }

  @Override
  public String encodeActionURL(String url)
  {
    // With no response to encode for, URLs and names come back unchanged.
    return url;
  }

  @Override
  public String encodeNamespace(String name)
  {
    return name;
  }

  @Override
  public String encodeResourceURL(String url)
  {
    return url;
  }

  @Override
  public String encodeWebsocketURL(String url)
  {
    return url;
  }

  @Override
  public void dispatch(String path) throws IOException
  {
    // IllegalStateException is unchecked, so a caller that only catches the declared IOException
    // will not catch it.
    throw new IllegalStateException("No request to dispatch while the session is invalidated: " + path);
  }

  @Override
  public void redirect(String url) throws IOException
  {
    throw new IllegalStateException("No response to redirect while the session is invalidated: " + url);
  }

  /**
   * A map view of the attributes of the session or of the servlet context.
   */
  private final class AttributeMap extends AbstractMap<String, Object>
  {
    /**
     * When true, the map works on the session's attributes; when false, it works on the servlet
     * context's attributes.
     */
    AttributeMap(boolean ofSession)
    {
      mOfSession = ofSession;
    }

    private Enumeration<String> names()
    {
      return mOfSession ? mSession.getAttributeNames() : mServletContext.getAttributeNames();
    }

    private Object getAttribute(String name)
    {
      return mOfSession ? mSession.getAttribute(name) : mServletContext.getAttribute(name);
    }

    private void removeAttribute(String name)
    {
      if (mOfSession)
      {
        mSession.removeAttribute(name);
      }
      else
      {
        mServletContext.removeAttribute(name);
      }
    }

    @Override
    public Object get(Object key)
    {
      // Attribute names are strings, so a key of any other type gives null.
      return (key instanceof String) ? getAttribute((String)key) : null;
    }

    @Override
    public boolean containsKey(Object key)
    {
      // A name counts as present only when its value is non-null; the servlet API never stores
      // null values, because setting an attribute to null removes it.
      return get(key) != null;
    }

    @Override
    public Object put(String key, Object value)
    {
      // The old value is read before the new one is set, so that put can return it; null means the
      // name was new.
      Object old = getAttribute(key);
      if (mOfSession)
      {
        mSession.setAttribute(key, value);
      }
      else
      {
        mServletContext.setAttribute(key, value);
      }
      return old;
    }

    @Override
    public Object remove(Object key)
    {
      // Only a non-null get result leads to a removal, and get returns non-null only for String
      // keys, so the cast below cannot fail.
      Object old = get(key);
      if (old != null)
      {
        removeAttribute((String)key);
      }
      return old;
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet()
    {
      return new AbstractSet<Map.Entry<String, Object>>()
      {
        @Override
        public Iterator<Map.Entry<String, Object>> iterator()
        {
          // The names are copied into a list first. This lets iterator.remove change the
          // attributes without upsetting the walk over the names.
          final Iterator<String> names = Collections.list(names()).iterator();
          return new Iterator<Map.Entry<String, Object>>()
          {
            public boolean hasNext()
            {
              return names.hasNext();
            }

            public Map.Entry<String, Object> next()
            {
              mCurrent = names.next();
              // Each value is read when next is called. Calling setValue on the returned entry
              // changes only that entry, not the attribute.
              return new SimpleEntry<String, Object>(mCurrent, getAttribute(mCurrent));
            }

            public void remove()
            {
              // Removes the attribute whose name next returned last.
              removeAttribute(mCurrent);
            }

            private String mCurrent;
          };
        }

        @Override
        public int size()
        {
          // The size is found by going through every attribute name on each call.
          return Collections.list(names()).size();
        }
      };
    }

    private final boolean mOfSession;
  }

  private final HttpSession mSession;
  private final ServletContext mServletContext;
  private final Map<String, Object> mRequestMap = new HashMap<String, Object>();
  /**
   * This view and the application view are made once per context, and both reflect the current
   * attributes whenever they are read.
   */
  private final Map<String, Object> mSessionMap = new AttributeMap(true);
  private final Map<String, Object> mApplicationMap = new AttributeMap(false);
}
