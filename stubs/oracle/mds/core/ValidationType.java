// Stand-in for Oracle MDS (oracle.mds.core.ValidationType): the kinds of validation of a
// metadata object.
package oracle.mds.core;

public enum ValidationType
{
  ALL_VALIDATION
}
