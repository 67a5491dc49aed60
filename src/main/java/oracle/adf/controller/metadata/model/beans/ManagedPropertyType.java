package oracle.adf.controller.metadata.model.beans;

/**
 * What a managed property is set to: a value, null, a list or a map.
 */
public enum ManagedPropertyType
{
  /** A &lt;value&gt; (EL expression or literal). */
  VALUE,
  /** &lt;null-value/&gt;. */
  NULL_VALUE,
  /** &lt;list-entries&gt;. */
  LIST,
  /** &lt;map-entries&gt;. */
  MAP
}
