package oracle.adfinternal.controller.state;

/**
 * How the controller checks that the values it keeps in the session are serializable
 * (system property oracle.adf.controller.serializationMode).
 */
public enum SerializationMode
{
  /** Serialize the values to check them (the default). */
  CHECK,
  /** Do not check. */
  NOCHECK,
  /** Check, reporting which part of a value cannot be serialized. */
  DEBUG
}
