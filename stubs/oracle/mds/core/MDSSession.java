// Stand-in for Oracle MDS (oracle.mds.core.MDSSession): resolves metadata document names
// to documents of the web application (ExternalContext.getResource) and of the class path
// (ContextClassLoader.getResources), parses them, keeps one shared metadata object per
// document version for all sessions, tells changes by the last-modified time, and gives
// mutable copies for editing. Names under /META-INF/ are class path names; other names are
// looked up in the web application first, then on the class path.
package oracle.mds.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.faces.context.FacesContext;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.mds.audit.MDSSessionAuditSupport;
import oracle.mds.exception.UnsupportedUpdateException;
import oracle.mds.naming.ReferenceException;

import org.w3c.dom.Document;

import org.xml.sax.SAXException;

public class MDSSession
{
  /**
   * Returns the audit support of a component.
   */
  public MDSSessionAuditSupport getAuditSupport(String componentName)
  {
    return new MDSSessionAuditSupport();
  }

  /**
   * Returns a reference to the document of a name.
   */
  public MOReference getMOReference(String name)
  {
    return new MOReference(name);
  }

  /**
   * Returns the (first) metadata object of a name, or null if no document has it.
   * @throws ReferenceException if the name is invalid or the document cannot be read
   */
  public MetadataObject getMetadataObject(String name)
    throws ReferenceException
  {
    try
    {
      return getMetadataObjects(name).get(0);
    }
    catch (MetadataNotFoundException mnfex)
    {
      return null;
    }
  }

  /**
   * Returns a new metadata object over a copy of a document, for editing.
   * @param ref the document
   * @param pickUpNewResources whether the document is read again rather than copied
   * @throws MetadataNotFoundException if no document has the name
   * @throws UnsupportedUpdateException if several documents have the name
   * @throws ReferenceException if the name is invalid or the document cannot be read
   */
  public MetadataObject getMutableMO(MOReference ref, boolean pickUpNewResources)
    throws MetadataNotFoundException, UnsupportedUpdateException, ReferenceException
  {
    String name = ref.getName();
    List<URL> urls = findDocuments(name);
    if (urls.isEmpty())
    {
      throw new MetadataNotFoundException("MDS: no document " + name);
    }
    if (urls.size() > 1)
    {
      throw new UnsupportedUpdateException("MDS: " + urls.size() + " documents are named " +
                                           name + "; none can be updated");
    }
    URL url = urls.get(0);
    long lastModified = getLastModified(url);
    Document document;
    if (pickUpNewResources)
    {
      document = parse(name, url);
    }
    else
    {
      document = getSharedObject(name, url).copyDocument();
    }
    return new MetadataObject(name, url, document, lastModified, true);
  }

  /**
   * Returns a new metadata object over a copy of a document, for editing, with the given
   * customization settings; this stand-in has no customizations.
   */
  public MetadataObject getMutableMO(MOReference ref, Object customizationClasses,
                                     Object customizationContext, boolean pickUpNewResources)
    throws MetadataNotFoundException, UnsupportedUpdateException, ReferenceException
  {
    return getMutableMO(ref, pickUpNewResources);
  }

  /**
   * Tells whether the document of a key has changed (or gone) since it was loaded.
   */
  public boolean hasChanged(MOKey key)
  {
    try
    {
      return getLastModified(new URL(key.getUrl())) != key.getLastModified();
    }
    catch (MalformedURLException mue)
    {
      return true;
    }
  }

  /**
   * Returns the shared metadata objects of a name, loading documents that are new or
   * have changed.
   */
  List<MetadataObject> getMetadataObjects(String name)
    throws MetadataNotFoundException, ReferenceException
  {
    List<URL> urls = findDocuments(name);
    if (urls.isEmpty())
    {
      throw new MetadataNotFoundException("MDS: no document " + name);
    }
    List<MetadataObject> mos = new ArrayList<MetadataObject>(urls.size());
    for (URL url : urls)
    {
      mos.add(getSharedObject(name, url));
    }
    return mos;
  }

  private static MetadataObject getSharedObject(String name, URL url)
    throws ReferenceException
  {
    String key = name + '|' + url.toExternalForm();
    long lastModified = getLastModified(url);
    MetadataObject mo = sObjects.get(key);
    if ((mo == null) || (mo.getLastModified() != lastModified))
    {
      mo = new MetadataObject(name, url, parse(name, url), lastModified, false);
      sObjects.put(key, mo);
    }
    return mo;
  }

  /**
   * Returns the URLs of the documents of a name.
   */
  private static List<URL> findDocuments(String name)
    throws ReferenceException
  {
    if ((name == null) || (name.trim().length() == 0))
    {
      throw new ReferenceException("MDS: invalid document name '" + name + "'", null);
    }
    String path = name.trim();
    if (!path.startsWith("/"))
    {
      path = "/" + path;
    }

    FacesContext context = FacesContext.getCurrentInstance();
    Map<String, URL> urls = new LinkedHashMap<String, URL>();
    try
    {
      URL webUrl = ((context == null) || path.startsWith("/META-INF/")) ? null :
        context.getExternalContext().getResource(path);
      if (webUrl != null)
      {
        return Collections.singletonList(webUrl);
      }
      Enumeration<URL> found =
        Thread.currentThread().getContextClassLoader().getResources(path.substring(1));
      while (found.hasMoreElements())
      {
        URL url = found.nextElement();
        urls.put(url.toExternalForm(), url);
      }
    }
    catch (IOException ioex)
    {
      throw new ReferenceException("MDS: cannot look up document " + name, ioex);
    }
    return new ArrayList<URL>(urls.values());
  }

  /**
   * Parses a document keeping no comments and joining text and CDATA; DTDs are refused.
   */
  private static Document parse(String name, URL url)
    throws ReferenceException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setCoalescing(true);
    factory.setIgnoringComments(true);
    try
    {
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // A fully built DOM may be read by several threads; a deferred one may not.
      factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
      URLConnection connection = url.openConnection();
      connection.setUseCaches(false);
      // A file is read from the file, as its last-modified time is: the web container may
      // answer a resource URL from its cache.
      try (InputStream in = "file".equals(url.getProtocol()) ?
             new FileInputStream(toFile(url)) : connection.getInputStream())
      {
        Document document = factory.newDocumentBuilder().parse(in, url.toExternalForm());
        document.setDocumentURI(url.toExternalForm());
        return document;
      }
    }
    catch (ParserConfigurationException | SAXException | IOException ex)
    {
      throw new ReferenceException("MDS: cannot read document " + name + " (" + url + "): " +
                                   ex.getMessage(), ex);
    }
  }

  /**
   * Returns the last-modified time of a document (of its jar for a jar entry), or 0 if
   * unknown.
   */
  private static long getLastModified(URL url)
  {
    try
    {
      if ("file".equals(url.getProtocol()))
      {
        return toFile(url).lastModified();
      }
      URLConnection connection = url.openConnection();
      if (connection instanceof JarURLConnection)
      {
        URL jarUrl = ((JarURLConnection)connection).getJarFileURL();
        if ("file".equals(jarUrl.getProtocol()))
        {
          return toFile(jarUrl).lastModified();
        }
      }
      connection.setUseCaches(false);
      long lastModified = connection.getLastModified();
      connection.getInputStream().close();
      return lastModified;
    }
    catch (IOException ioex)
    {
      return 0L;
    }
  }

  private static File toFile(URL url)
    throws UnsupportedEncodingException
  {
    try
    {
      return new File(url.toURI());
    }
    catch (URISyntaxException | IllegalArgumentException ex)
    {
      return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
    }
  }

  /** The shared metadata objects, by document name and URL. */
  private static final Map<String, MetadataObject> sObjects =
    new ConcurrentHashMap<String, MetadataObject>();
}
