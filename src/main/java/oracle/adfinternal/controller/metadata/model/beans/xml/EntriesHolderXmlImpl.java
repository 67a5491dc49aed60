package oracle.adfinternal.controller.metadata.model.beans.xml;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.beans.CollectionEntry;
import oracle.adf.controller.metadata.model.beans.ListEntriesHolder;
import oracle.adf.controller.metadata.model.beans.ManagedPropertyType;
import oracle.adf.controller.metadata.model.beans.MapEntriesHolder;
import oracle.adf.controller.metadata.model.beans.MapEntry;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.metadata.model.xml.UIInfoXmlImpl;
import oracle.adfinternal.controller.metadata.model.xml.XmlUtil;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a subset of the managed-property definitions: the list-entries, list
 * of map-entries and the UIInfo data.
 * Objects of this class are immutable.
 */
public class EntriesHolderXmlImpl
  extends UIInfoXmlImpl
  implements ListEntriesHolder, MapEntriesHolder
{
  /**
   * Instances are created through Builder.
   */
  protected EntriesHolderXmlImpl()
  {
  }

  public static EntriesHolderXmlImpl parse(ParsingContext pc, Node node)
  {
    NodeList children = node.getChildNodes();
    final int length = children.getLength();
    // Any child node counts here, including whitespace text, so only a truly childless element is
    // reported empty; callers then get null rather than an empty holder.
    if( 0 == length )
    {
      LOG.warning("PARSE_EMPTY_ELEMENT", XmlUtil.addLocation(LOG, pc, node.getNodeName()));
      return null;
    }

    String listValueClass = null;
    List<CollectionEntry> listEntries = Collections.<CollectionEntry>emptyList();

    String mapValueClass = null;
    String mapKeyClass = null;
    List<MapEntry> mapEntries = Collections.<MapEntry>emptyList();

    for( int i = 0; i < length; ++i )
    {
      // Children other than list-entries and map-entries are skipped; if either element repeats,
      // the last one overwrites what an earlier one set.
      Node entriesNode = children.item(i);
      String entriesName = entriesNode.getNodeName();
      if( "list-entries".equals(entriesName) )
      {
        listValueClass = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(entriesNode, "value-class"));
        listEntries = ManagedBeanXmlImpl.parseListEntries(pc, entriesNode);
      }
      else if( "map-entries".equals(entriesName) )
      {
        mapKeyClass = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(entriesNode, "key-class"));
        mapValueClass = XmlUtil.getNullifiedAndTrimmedNodeText(XmlUtil.getChildByName(entriesNode, "value-class"));
        mapEntries = ManagedBeanXmlImpl.parseMapEntries(pc, entriesNode);
      }
    } // for

    Builder builder = new Builder().listValueClass(listValueClass).listEntries(listEntries)
                                   .mapKeyClass(mapKeyClass).mapValueClass(mapValueClass).mapEntries(mapEntries);
    return builder.build();
  }

  public List<CollectionEntry> getListEntries()
  {
    return mListEntries;
  }

  public String getListValueClass()
  {
    return mListValueClass;
  }

  public List<MapEntry> getMapEntries()
  {
    return mMapEntries;
  }

  public String getMapValueClass()
  {
    return mMapValueClass;
  }

  public String getMapKeyClass()
  {
    return mMapKeyClass;
  }

  /**
   * Edits go to the backing DOM node only; the getters keep returning the values captured when
   * this object was built. Returns false when modification is not allowed, or when clearing and
   * there is no list-entries element.
   */
  public boolean setListValueClass(String listValueClass)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();
    Node listEntries = XmlUtil.getChildByName(getNode(), "list-entries");
    listValueClass = XmlUtil.nullifyAndTrim(listValueClass);

    if (null == listValueClass)
    {
      if (null != listEntries)
      {
        // let's delete the listValueClass element leaving the entries if present
        return XmlUtil.setAddOrRemoveNode(pc, listEntries, "value-class", null);
      }
      else // no list-entries and no value-class, nothing to do
      {
        return false;
      }
    }
    
    // The list-entries element is created first so that value-class has a parent to be inserted
    // into.
    if (null == listEntries)
    {
      // we do not have the list-entries node, let's add it first
      listEntries = XmlUtil.createAndInsertNode(pc, getNode(), "list-entries");
    }

    // Returns true only if the value-class node was actually created.
    if (null != XmlUtil.createAndInsertNode(pc, listEntries, "value-class", listValueClass))
      return true;
    else
      return false;
  }
  
  public boolean setMapValueClass(String mapValueClass)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();
    Node mapEntries = XmlUtil.getChildByName(getNode(), "map-entries");
    mapValueClass = XmlUtil.nullifyAndTrim(mapValueClass);

    if (null == mapValueClass)
    {
      if (null != mapEntries)
      {
        // let's delete the mapValueClass element leaving the entries if present
        return XmlUtil.setAddOrRemoveNode(pc, mapEntries, "value-class", null);
      }
      else // no map-entries and no value-class, nothing to do
      {
        return false;
      }
    }
    
    if (null == mapEntries)
    {
      // we do not have the map-entries node, let's add it first
      mapEntries = XmlUtil.createAndInsertNode(pc, getNode(), "map-entries");
    }

    // Returns true only if the value-class node was actually created.
    if (null != XmlUtil.createAndInsertNode(pc, mapEntries, "value-class", mapValueClass))
      return true;
    else
      return false;
  }

  public boolean setMapKeyClass(String mapKeyClass)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();
    Node mapEntries = XmlUtil.getChildByName(getNode(), "map-entries");
    mapKeyClass = XmlUtil.nullifyAndTrim(mapKeyClass);

    // Clearing the key class removes only key-class; existing entries and value-class stay in
    // place.
    if (null == mapKeyClass)
    {
      if (null != mapEntries)
      {
        // let's delete the mapKeyClass element leaving the entries if present
        return XmlUtil.setAddOrRemoveNode(pc, mapEntries, "key-class", null);
      }
      else // no map-entries and no key-class, nothing to do
      {
        return false;
      }
    }

    if (null == mapEntries)
    {
      // we do not have the map-entries node, let's add it first
      mapEntries = XmlUtil.createAndInsertNode(pc, getNode(), "map-entries");
    }

    // Returns true only if the key-class node was actually created.
    if (null != XmlUtil.createAndInsertNode(pc, mapEntries, "key-class", mapKeyClass))
      return true;
    else
      return false;
  }

  /**
   * Removes the specified <code>CollectionEntry</code> element from the managed
   * bean definition.
   * @param entry element to be removed
   * @return true if successful
   */
  public boolean removeListEntry(CollectionEntry entry)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();

    if (null == entry)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_LIST_ENTRY");
      return false;
    }

    // Membership is checked against the list captured at build time, using the entry's equals.
    if (!mListEntries.contains(entry))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_LIST_ENTRY_NOT_FOUND");
      return false;
    }

    Node listEntries = XmlUtil.getChildByName(getNode(), "list-entries");

    // A single remaining entry means this removal empties the list, so the whole list-entries
    // element is dropped, its value-class included.
    if (1 == mListEntries.size())
    {
      // if it is the last entry, remove the whole list-entries node from the bean
      return XmlUtil.removeNode(getNode(), listEntries);
    }
    else
    {
      // remove the specific entry only from the list-entries node
      return XmlUtil.removeNode(listEntries, entry.getNode());
    }
  }

  /**
   * Inserts the specified <code>CollectionEntry</code> at the end of the
   * list-entries element of the managed bean definition.
   * Returns <code>true</code> if entry inserted successfully; in this case
   * property type updated to LIST.
   * Returns <code>false</code> otherwise, in this case LIST information should not be added.
   * @param entry node to be appended
   * @return true if the entry was added successfully
   */
  public boolean addListEntry(CollectionEntry entry)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();
    if (null == entry)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_LIST_ENTRY");
      return false;
    }

    // if not done already, update type to LIST, otherwise fail the operation
    if (!ManagedPropertyXmlImpl.changePropertyToType(getNode(), ManagedPropertyType.LIST, false))
      return false;

    Node listEntries = XmlUtil.getChildByName(getNode(), "list-entries");
    if (null == listEntries)
    {
      listEntries = XmlUtil.createAndInsertNode(pc, getNode(), "list-entries");
    }

    // createAndInsertNode can return null, in which case nothing can be appended.
    if (null == listEntries)
      return false;

    return XmlUtil.insertNode(pc, listEntries, entry.getNode());
  }

  /**
   * Inserts the specified <code>MapEntry</code> at the end of the
   * map-entries element of the managed bean definition.
   * Returns <code>true</code> if entry inserted successfully; in this case
   * property type updated to MAP.
   * Returns <code>false</code> otherwise, in this case MAP information should not be added.
   * @param entry node to be appended
   * @return true if the entry was added successfully
   */
  public boolean addMapEntry(MapEntry entry)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();
    if (null == entry)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_MAP_ENTRY");
      return false;
    }

    // if not done already, update type to MAP, otherwise fail the operation
    if (!ManagedPropertyXmlImpl.changePropertyToType(getNode(), ManagedPropertyType.MAP, false))
      return false;

    Node mapEntries = XmlUtil.getChildByName(getNode(), "map-entries");
    if (null == mapEntries)
    {
      mapEntries = XmlUtil.createAndInsertNode(pc, getNode(), "map-entries");
    }

    if (null == mapEntries)
      return false;

    return XmlUtil.insertNode(pc, mapEntries, entry.getNode());
  }

  /**
   * Removes the specified <code>MapEntry</code> element from the managed
   * bean definition.
   * @param entry element to be removed
   * @return true if successful
   */
  public boolean removeMapEntry(MapEntry entry)
  {
    if (!checkModificationAllowed())
      return false;

    ParsingContext pc = getParsingContext();

    if (null == entry)
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_NULL_MAP_ENTRY");
      return false;
    }

    if (!mMapEntries.contains(entry))
    {
      XmlUtil.log(LOG, Level.SEVERE, pc, "DTRT_MAP_ENTRY_NOT_FOUND");
      return false;
    }

    Node mapEntries = XmlUtil.getChildByName(getNode(), "map-entries");

    // As with list entries, removing the only entry drops the whole map-entries element, key-class
    // and value-class included.
    if (1 == mMapEntries.size())
    {
      // if it is the last entry, remove the whole map-entries node from the bean
      return XmlUtil.removeNode(getNode(), mapEntries);
    }
    else
    {
      // remove the specific entry only from the map-entries node
      return XmlUtil.removeNode(mapEntries, entry.getNode());
    }
  }

  /**
   * Checks the equivalence of the two <code>EntriesHolderXmlImpl</code> objects.
   * @param pec <code>EntriesHolderXmlImpl</code> object to compare to.
   * @return true if objects are equivalent
   */
  boolean equivalent(EntriesHolderXmlImpl pec)
  {
    // An object is always equivalent to itself.
    if (this == pec)
      return true;

    boolean result =
      equals(mListValueClass, pec.mListValueClass) &&
      equals(mMapValueClass, pec.mMapValueClass) &&
      equals(mMapKeyClass, pec.mMapKeyClass) &&
      super.equivalent(pec, true);

    if (!result)
      return false;

    // Entries are compared pairwise by position, so the same entries in a different order are not
    // equivalent. Each element is cast to CollectionEntryXmlImpl, and a null entry only matches a
    // null entry.
    if (mListEntries.size() != pec.mListEntries.size())
      return false;

    for (int i = 0; i < mListEntries.size(); ++i)
    {
      CollectionEntryXmlImpl e1 = (CollectionEntryXmlImpl) mListEntries.get(i);
      CollectionEntryXmlImpl e2 = (CollectionEntryXmlImpl) pec.mListEntries.get(i);

      // if we have a non-null e1, compare e1 to e2
      if (null != e1)
      {
        if (!e1.equivalent(e2))
        {
          result = false;
          break;
        }
      }
      // if we have a null e1, e2 must be null as well
      else
      {
        if (null != e2)
        {
          result = false;
          break;
        }
      }
    }

    // Reached even after a list mismatch; result stays false and is returned at the end.
    if (mMapEntries.size() != pec.mMapEntries.size())
      return false;

    for (int i = 0; i < mMapEntries.size(); ++i)
    {
      // Each map entry is cast to MapEntryXmlImpl; as with list entries, order matters.
      MapEntryXmlImpl e1 = (MapEntryXmlImpl) mMapEntries.get(i);
      MapEntryXmlImpl e2 = (MapEntryXmlImpl) pec.mMapEntries.get(i);

      // if we have a non-null e1, compare e1 to e2
      if (null != e1)
      {
        if (!e1.equivalent(e2))
        {
          result = false;
          break;
        }
      }
      // if we have a null e1, e2 must be null as well
      else
      {
        if (null != e2)
        {
          result = false;
          break;
        }
      }
    }

    return result;
  } 

  protected static class Builder
    extends UIInfoXmlImpl.Builder
  {
    public Builder()
    {
    }

    public Builder entries(EntriesHolderXmlImpl e)
    {
      // A null holder leaves the builder's current values unchanged.
      if (null != e)
      {
        mListValueClass = e.getListValueClass();
        mListEntries = Collections.unmodifiableList(e.getListEntries());

        mMapValueClass = e.getMapValueClass();
        mMapKeyClass = e.getMapKeyClass();
        mMapEntries = Collections.unmodifiableList(e.getMapEntries());
      }

      return this;
    }

    public Builder listEntries(List<CollectionEntry> listEntries)
    {
      mListEntries = listEntries;
      return this;
    }

    public Builder listValueClass(String listValueClass)
    {
      mListValueClass = listValueClass;
      return this;
    }

    public Builder mapEntries(List<MapEntry> mapEntries)
    {
      mMapEntries = mapEntries;
      return this;
    }

    public Builder mapKeyClass(String mapKeyClass)
    {
      mMapKeyClass = mapKeyClass;
      return this;
    }

    public Builder mapValueClass(String mapValueClass)
    {
      mMapValueClass = mapValueClass;
      return this;
    }

    @Override
    public EntriesHolderXmlImpl build()
    {
      EntriesHolderXmlImpl built = new EntriesHolderXmlImpl();
      // Split from build so subclass builders can fill their own fields on top of these.
      init(built);
      return built;
    }

    protected void init(EntriesHolderXmlImpl built)
    {
      super.init(built);
      built.mListValueClass = mListValueClass;
      // unmodifiableList wraps the builder's list without copying it, so later changes to the
      // passed list show through the built object. A null list makes this throw
      // NullPointerException.
      built.mListEntries = Collections.unmodifiableList(mListEntries);
      built.mMapValueClass = mMapValueClass;
      built.mMapKeyClass = mMapKeyClass;
      built.mMapEntries = Collections.unmodifiableList(mMapEntries);
    }

    /**
     * The list fields default to empty lists, so a builder that never sets entries builds empty
     * lists, not null.
     */
    private String mListValueClass;
    private List<CollectionEntry> mListEntries = Collections.emptyList();
    private String mMapValueClass;
    private String mMapKeyClass;
    private List<MapEntry> mMapEntries = Collections.emptyList();
  }

  private List<CollectionEntry> mListEntries;
  private String mListValueClass;
  private List<MapEntry> mMapEntries;
  private String mMapValueClass;
  private String mMapKeyClass;

  private static final ADFLogger LOG = LogUtils.createADFLogger(EntriesHolderXmlImpl.class);
}
