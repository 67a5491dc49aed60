// Stand-in for Oracle MDS (oracle.mds.core.MetadataObject): one loaded metadata document
// with the objects clients cache on it. A shared (read-only) object hands out a copy of its
// document, so that concurrent readers never share DOM nodes; a mutable object, from
// MDSSession.getMutableMO, hands out its own document for editing.
package oracle.mds.core;

import java.net.URL;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.mds.mopart.MOPart;
import oracle.mds.persistence.PDocument;

import org.w3c.dom.Document;

public final class MetadataObject
{
  MetadataObject(String name, URL url, Document document, long lastModified, boolean mutable)
  {
    mName = name;
    mUrl = url;
    mDocument = document;
    mLastModified = lastModified;
    mMutable = mutable;
    mKey = new MOKey(url.toExternalForm(), lastModified);
    mParts = Collections.singletonList(
      new MOPart(MOPart.MOPartType.BASE, new PDocument(url.toExternalForm())));
  }

  /**
   * Returns the object a client cached under a key, or null.
   */
  public Object getClientObject(String key)
  {
    return mClientObjects.get(key);
  }

  /**
   * Caches an object under a key; null removes it.
   */
  public void setClientObject(String key, Object value)
  {
    if (value == null)
    {
      mClientObjects.remove(key);
    }
    else
    {
      mClientObjects.put(key, value);
    }
  }

  /**
   * Returns the document: a copy for a shared object, the edited document for a mutable one.
   */
  public Document getDocument()
  {
    if (mMutable)
    {
      return mDocument;
    }
    synchronized (mDocument)
    {
      return (Document)mDocument.cloneNode(true);
    }
  }

  /**
   * Returns the key of the loaded version of the document.
   */
  public MOKey getMOKey()
  {
    return mKey;
  }

  /**
   * Returns the parts of the object: its base document (there are no customizations).
   */
  public List<MOPart> getParts()
  {
    return mParts;
  }

  /**
   * Checks that the document has a root element.
   * @throws ValidationException if it has none
   */
  public void validate(MDSSession session, ValidationType[] types)
    throws ValidationException
  {
    if (mDocument.getDocumentElement() == null)
    {
      throw new ValidationException("MDS: document " + mName + " (" + mUrl +
                                    ") has no root element");
    }
  }

  long getLastModified()
  {
    return mLastModified;
  }

  /**
   * Returns a deep copy of the document for a new mutable object.
   */
  Document copyDocument()
  {
    synchronized (mDocument)
    {
      return (Document)mDocument.cloneNode(true);
    }
  }

  private final String mName;
  private final URL mUrl;
  private final Document mDocument;
  private final long mLastModified;
  private final boolean mMutable;
  private final MOKey mKey;
  private final List<MOPart> mParts;
  private final Map<String, Object> mClientObjects = new ConcurrentHashMap<String, Object>();
}
