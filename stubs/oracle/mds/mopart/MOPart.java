// Stand-in for Oracle MDS (oracle.mds.mopart.MOPart): a part of a metadata object, the
// base document or a customization of it. This stand-in has base parts only.
package oracle.mds.mopart;

import oracle.mds.persistence.PDocument;

public final class MOPart
{
  /**
   * The kinds of parts.
   */
  public enum MOPartType
  {
    BASE,
    CUSTOMIZATION
  }

  public MOPart(MOPartType partType, PDocument document)
  {
    mPartType = partType;
    mDocument = document;
  }

  public MOPartType getPartType()
  {
    return mPartType;
  }

  public PDocument getPDocument()
  {
    return mDocument;
  }

  private final MOPartType mPartType;
  private final PDocument mDocument;
}
