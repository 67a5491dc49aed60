package oracle.adfinternal.controller.metadata.model.xml;

import java.util.List;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.Security;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The security element of a task flow:
 * {@code <security><transport-guarantee><confidential/></transport-guarantee></security>}
 * (transport guarantee confidential, integral or none). Immutable.
 */
public final class SecurityXmlImpl implements Security
{
  private SecurityXmlImpl(String transportGuarantee)
  {
    mTransportGuarantee = transportGuarantee;
  }

  /**
   * Returns the required transport guarantee ("confidential", "integral" or "none"), or
   * null if not given.
   */
  public String getTransportGuarantee()
  {
    return mTransportGuarantee;
  }

  /**
   * Returns these settings with those the other settings give replacing them.
   */
  public Security merge(Security other)
  {
    if (!(other instanceof SecurityXmlImpl))
    {
      return this;
    }
    String transportGuarantee = ((SecurityXmlImpl)other).mTransportGuarantee;
    if (transportGuarantee == null)
    {
      transportGuarantee = mTransportGuarantee;
    }
    return new SecurityXmlImpl(transportGuarantee);
  }

  /**
   * Parses a security element.
   */
  public static Security parse(ParsingContext pc, Node node)
  {
    String transportGuarantee = null;
    Node transportNode = XmlUtil.getChildByName(node, "transport-guarantee");
    if (transportNode != null)
    {
      List<Element> kids = XmlUtil.getChildElements(transportNode);
      if (!kids.isEmpty())
      {
        transportGuarantee = kids.get(0).getNodeName();
      }
      else
      {
        transportGuarantee = XmlUtil.getNullifiedAndTrimmedNodeText(transportNode);
      }
      if (transportGuarantee == null)
      {
        LOG.warning("PARSE_EMPTY_ELEMENT", XmlUtil.addLocation(LOG, pc, "transport-guarantee"));
      }
    }
    return new SecurityXmlImpl(transportGuarantee);
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(SecurityXmlImpl.class);

  private final String mTransportGuarantee;
}
