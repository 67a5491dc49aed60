package demo;

import oracle.adf.controller.UrlParameterConverter;

/**
 * Converts the product id of the product page's URL.
 */
public class ProductIdConverter implements UrlParameterConverter
{
  public Object getAsObject(String value)
  {
    return Integer.valueOf(value);
  }

  public String getAsString(Object value)
  {
    return value.toString();
  }
}
