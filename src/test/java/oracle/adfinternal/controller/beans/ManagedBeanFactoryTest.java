/*
 * Tests managed-bean creation and EL lookup inside a live request. RequestProbe runs each lambda
 * within a /faces request, so the factory and EL have a FacesContext, and returns its result for
 * the assertions outside. load parses /metadata/beans.xml through the MDS resource provider and
 * indexes the first resource's beans by name. failure captures the runtime exception a bean's
 * creation throws, and Sample's setters record what the factory injected.
 */
package oracle.adfinternal.controller.beans;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.PropertyNotFoundException;
import javax.faces.FacesException;

import oracle.adf.controller.ControllerException;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.ParsingException;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adfinternal.controller.metadata.provider.mds.MdsMetadataResourceProvider;
import oracle.adfinternal.controller.test.Browser;
import oracle.adfinternal.controller.test.RequestProbe;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * Creates the managed beans of a test document (metadata/beans.xml) inside a request, and
 * looks up the sample application's beans through EL.
 */
public class ManagedBeanFactoryTest
{
  @Test
  public void propertiesAndEntriesAreEvaluatedAndCoerced()
  {
    Object[] beans = RequestProbe.run(new Browser(), "/faces/home", fc -> {
      // Request attribute two, the string "2", is set before the beans are created so that values
      // in the document referring to it can be evaluated.
      fc.getExternalContext().getRequestMap().put("two", "2");
      Map<String, ManagedBean> declared = load();
      return new Object[] { ManagedBeanFactory.createManagedBean(declared.get("sample")),
                            ManagedBeanFactory.createManagedBean(declared.get("names")) };
    });
    Sample sample = (Sample)beans[0];
    assertEquals(6, sample.mCount);
    // Null rather than the initial "unset" shows the setter was called with null.
    assertNull(sample.mName);
    // The list entries were coerced to Integer with a null entry kept; below, prices map Integer
    // keys to Double values, one of them null.
    assertEquals(Arrays.asList(1, null, 2), sample.mItems);
    Map<Integer, Double> prices = new HashMap<Integer, Double>();
    prices.put(1, 2.5);
    prices.put(2, null);
    assertEquals(prices, sample.mPrices);
    // The names bean is itself a list whose entries keep different types, a String and a Long.
    assertEquals(Arrays.asList("a", 2L), beans[1]);
  }

  @Test
  public void beanThatCannotBeMadeFails()
  {
    Object[] errors = RequestProbe.run(new Browser(), "/faces/home", fc -> {
      Map<String, ManagedBean> declared = load();
      return new Object[] { failure(declared.get("missingClass")),
                            failure(declared.get("missingProperty")) };
    });
    // A class that cannot be instantiated surfaces as a FacesException wrapping a
    // ControllerException with CANNOT_INSTANTIATE_CLASS; a missing property is thrown directly as
    // PropertyNotFoundException.
    assertEquals(ExceptionKey.CANNOT_INSTANTIATE_CLASS,
                 ((ControllerException)((FacesException)errors[0]).getCause()).getKey());
    assertEquals(PropertyNotFoundException.class, errors[1].getClass());
  }

  @Test
  public void beanIsFoundInItsOwnScopeAndTaskFlowOnly()
  {
    // Resolved inside a /faces/counters request, so the counters page's task flow and scopes
    // apply.
    Object[] found = RequestProbe.run(new Browser(), "/faces/counters", fc -> {
      ELInterface el = ELInterface.getInstance();
      return new Object[] { el.getExpression("#{pageFlowCounter}", null, null),
                            el.getExpression("#{pageFlowScope.pageFlowCounter}", null, null),
                            el.getExpression("#{pageFlowScope.viewCounter}", null, null),
                            el.getExpression("#{flowCounter}", null, null) };
    });
    // The unqualified and the pageFlowScope lookups of pageFlowCounter give the very same
    // instance.
    assertSame(found[0], found[1]);
    assertNull("a view bean in pageFlowScope", found[2]);
    assertNull("a bean of another task flow", found[3]);
  }

  private static Map<String, ManagedBean> load()
  {
    try
    {
      // Takes the document's first resource; the checked ParsingException is wrapped so load can
      // be called from the lambdas.
      return new MdsMetadataResourceProvider().getResources("/metadata/beans.xml").get(0)
        .getManagedBeans();
    }
    catch (ParsingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static Exception failure(ManagedBean bean)
  {
    try
    {
      ManagedBeanFactory.createManagedBean(bean);
      // fail throws an AssertionError, which is not a RuntimeException and so escapes the catch;
      // the return null only satisfies the compiler.
      fail("created " + bean);
      return null;
    }
    catch (RuntimeException e)
    {
      return e;
    }
  }

  /**
   * A bean with properties of several kinds.
   */
  public static class Sample
  {
    public void setCount(int count)
    {
      mCount = count;
    }

    public void setName(String name)
    {
      mName = name;
    }

    public void setItems(List<Integer> items)
    {
      mItems = items;
    }

    public void setPrices(Map<Integer, Double> prices)
    {
      mPrices = prices;
    }

    private int mCount;
    /**
     * Starts as "unset" so a null after creation proves setName actually ran.
     */
    private String mName = "unset";
    private List<Integer> mItems;
    private Map<Integer, Double> mPrices;
  }
}
