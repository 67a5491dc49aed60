package demo;

/**
 * Actions of the sample pages, returning outcomes that the control-flow rules route.
 */
public class NavigationBean
{
  public String save()
  {
    return "done";
  }
}
