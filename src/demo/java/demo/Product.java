package demo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The product shown by the bookmarkable product page: its id comes from the URL, its name
 * from the catalog.
 */
public class Product implements Serializable
{
  /**
   * Looks the product up in the catalog; the bookmark method of the product page.
   */
  public void load()
  {
    mName = mCatalog.containsKey(mId) ? mCatalog.get(mId) : "unknown product";
  }

  /**
   * Action of the catalog page: shows the product whose id was entered.
   */
  public String show()
  {
    load();
    return "show";
  }

  public Integer getId()
  {
    return mId;
  }

  public void setId(Integer id)
  {
    mId = id;
  }

  public String getName()
  {
    return mName;
  }

  public void setCatalog(Map<Integer, String> catalog)
  {
    mCatalog = catalog;
  }

  public List<String> getSizes()
  {
    return mSizes;
  }

  public void setSizes(List<String> sizes)
  {
    mSizes = sizes;
  }

  private Integer mId;
  private String mName;
  private Map<Integer, String> mCatalog;
  private List<String> mSizes;
  private static final long serialVersionUID = 1L;
}
