/*
 * Stand-in for ADF Share's SecurityContext (oracle.adf.share.security.SecurityContext): the
 * current user, its roles, and the authorization policy of the application.
 *
 * The user is the one of the current request (FacesContext's ExternalContext: remote user,
 * user principal, isUserInRole). Outside a faces request the user is anonymous.
 *
 * The policy stands in for ADF Share's JAAS policy store. It is read once per web
 * application from the file /WEB-INF/adf-security.properties (java.util.Properties format):
 *
 *   # authorization is enforced only when this is true
 *   authorizationEnforce=true
 *   # grant.<role>=<target>[:<action>[|<action>...]][,<target>[:<actions>]...]
 *   grant.anyone=/WEB-INF/flows/catalog.xml#catalog:view
 *   grant.authenticated-role=/WEB-INF/flows/orders.xml#orders
 *   grant.manager=*
 *
 * A target is a permission name (for task flows "documentName#localId"), "*" for every
 * name, or a folder followed by "*" ("/WEB-INF/flows/*") for the names of the documents in
 * that folder, not in its subfolders; it must not contain ':'. Without actions, or with the
 * action "*", a grant allows every action. The role "anyone" is every user, anonymous ones included;
 * "authenticated-role" is every logged-in user; any other role is a container role
 * (HttpServletRequest.isUserInRole). hasPermission(p) is true when one of the user's roles
 * has a grant whose target is p.getName() or "*" and whose actions include each of the
 * comma separated p.getActions(). Without the file, or unless authorizationEnforce is
 * true, isAuthorizationEnabled() is false.
 */
package oracle.adf.share.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

public class SecurityContext
{
  /** The path of the policy file in the web application. */
  public static final String POLICY_FILE = "/WEB-INF/adf-security.properties";

  /** The role of every user, anonymous ones included. */
  public static final String ANYONE_ROLE = "anyone";

  /** The role of every logged-in user. */
  public static final String AUTHENTICATED_ROLE = "authenticated-role";

  /**
   * @return the name of the current user, or null if the user is anonymous
   */
  public String getUserName()
  {
    ExternalContext ec = getExternalContext();
    return (ec == null) ? null : ec.getRemoteUser();
  }

  /**
   * @return true if the current user has logged in
   */
  public boolean isAuthenticated()
  {
    return getUserName() != null;
  }

  /**
   * @return the roles named in the policy that the current user is in
   */
  public String[] getUserRoles()
  {
    ExternalContext ec = getExternalContext();
    if (ec == null)
    {
      return new String[0];
    }
    boolean authenticated = isAuthenticated();
    List<String> roles = new ArrayList<String>();
    for (String role : getPolicy(ec).mGrants.keySet())
    {
      if (isInRole(ec, role, authenticated))
      {
        roles.add(role);
      }
    }
    return roles.toArray(new String[roles.size()]);
  }

  /**
   * Does nothing: the policy here does not depend on who checks a permission.
   */
  public void setPermissionState(Object permissionState)
  {
  }

  /**
   * @return true if the policy file exists and sets authorizationEnforce=true
   */
  public boolean isAuthorizationEnabled()
  {
    ExternalContext ec = getExternalContext();
    return (ec != null) && getPolicy(ec).mEnforce;
  }

  /**
   * @return true if one of the current user's roles is granted the permission
   */
  public boolean hasPermission(Permission permission)
  {
    ExternalContext ec = getExternalContext();
    if (ec == null)
    {
      return false;
    }
    boolean authenticated = isAuthenticated();
    Set<String> wanted = toActions(permission.getActions());
    for (Map.Entry<String, List<Grant>> e : getPolicy(ec).mGrants.entrySet())
    {
      if (!isInRole(ec, e.getKey(), authenticated))
      {
        continue;
      }
      for (Grant grant : e.getValue())
      {
        if (grant.implies(permission.getName(), wanted))
        {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isInRole(ExternalContext ec, String role, boolean authenticated)
  {
    if (ANYONE_ROLE.equals(role))
    {
      return true;
    }
    if (AUTHENTICATED_ROLE.equals(role))
    {
      return authenticated;
    }
    return authenticated && ec.isUserInRole(role);
  }

  private static ExternalContext getExternalContext()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    return (fc == null) ? null : fc.getExternalContext();
  }

  /**
   * @return the policy of the web application, read on first use and kept in the
   *   application map
   */
  private static Policy getPolicy(ExternalContext ec)
  {
    Map<String, Object> appMap = ec.getApplicationMap();
    Policy policy = (Policy)appMap.get(POLICY_KEY);
    if (policy == null)
    {
      policy = readPolicy(ec);
      appMap.put(POLICY_KEY, policy);
    }
    return policy;
  }

  private static Policy readPolicy(ExternalContext ec)
  {
    Properties props = new Properties();
    try (InputStream in = ec.getResourceAsStream(POLICY_FILE))
    {
      if (in != null)
      {
        props.load(in);
      }
    }
    catch (IOException e)
    {
      LOG.log(Level.WARNING, "Cannot read " + POLICY_FILE, e);
    }

    boolean enforce = Boolean.parseBoolean(props.getProperty("authorizationEnforce", "").trim());
    Map<String, List<Grant>> grants = new LinkedHashMap<String, List<Grant>>();
    for (String key : props.stringPropertyNames())
    {
      if (key.startsWith(GRANT_PREFIX))
      {
        List<Grant> roleGrants = new ArrayList<Grant>();
        for (String entry : props.getProperty(key).split(","))
        {
          int colon = entry.lastIndexOf(':');
          String target = (colon < 0) ? entry : entry.substring(0, colon);
          String actions = (colon < 0) ? null : entry.substring(colon + 1);
          roleGrants.add(new Grant(target.trim(), actions));
        }
        grants.put(key.substring(GRANT_PREFIX.length()).trim(), roleGrants);
      }
    }
    return new Policy(enforce, grants);
  }

  /**
   * @return the actions of a comma or '|' separated list, trimmed and lower-cased
   */
  private static Set<String> toActions(String actions)
  {
    Set<String> result = new HashSet<String>();
    if (actions != null)
    {
      for (String action : actions.split("[,|]"))
      {
        String trimmed = action.trim().toLowerCase();
        if (trimmed.length() > 0)
        {
          result.add(trimmed);
        }
      }
    }
    return result;
  }

  /**
   * The grants of the web application, by role.
   */
  private static final class Policy
  {
    Policy(boolean enforce, Map<String, List<Grant>> grants)
    {
      mEnforce = enforce;
      mGrants = grants;
    }

    private final boolean mEnforce;
    private final Map<String, List<Grant>> mGrants;
  }

  /**
   * One target granted to a role, with its actions (empty: every action).
   */
  private static final class Grant
  {
    Grant(String target, String actions)
    {
      mTarget = target;
      mActions = toActions(actions);
    }

    boolean implies(String name, Set<String> wanted)
    {
      String folder = mTarget.substring(0, mTarget.length() - 1);
      boolean inFolder = mTarget.endsWith(WILDCARD) && name.startsWith(folder) &&
        name.indexOf('/', folder.length()) < 0;
      return (WILDCARD.equals(mTarget) || mTarget.equals(name) || inFolder) &&
        (mActions.isEmpty() || mActions.contains(WILDCARD) || mActions.containsAll(wanted));
    }

    private final String mTarget;
    private final Set<String> mActions;
  }

  private static final String GRANT_PREFIX = "grant.";
  private static final String WILDCARD = "*";
  private static final String POLICY_KEY = "oracle.adf.share.security.policy";
  private static final Logger LOG = Logger.getLogger(SecurityContext.class.getName());
}
