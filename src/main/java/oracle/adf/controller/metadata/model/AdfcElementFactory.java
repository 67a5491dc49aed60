package oracle.adf.controller.metadata.model;

/**
 * The factory of new metadata elements of a mutable document.
 */
public interface AdfcElementFactory
{
}
