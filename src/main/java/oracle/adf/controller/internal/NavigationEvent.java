package oracle.adf.controller.internal;

/**
 * Tells that a view port moved from one view activity to another.
 */
public interface NavigationEvent
{
}
