/*
 * Implements the MacHelper service as an OSGi component that answers questions about persons,
 * tenants, IMS organizations and repository content paths. Person data is read from each user's
 * "profile" properties. Lookups by user id open an administrative resource resolver and close it
 * in their own finally block, and page results are then read again through the caller's resolver.
 * Organizations come from parsing the JSON profile properties projectedProductContext and orgs
 * into product contexts, then grouping those contexts by org id around the TARTAN ones. Injected
 * services are set by the bind methods and cleared by the matching unbind methods.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.security.user.UserPropertiesService;
import com.adobe.mac.core.api.MacConfig;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.MarketingProduct;
import com.adobe.mac.core.api.Person;
import com.adobe.mac.core.api.ProductContextGroup;
import com.adobe.mac.core.api.productcontext.Organization;
import com.adobe.mac.core.api.productcontext.ProductContext;
import com.adobe.mac.core.api.team.TeamManager;
import com.adobe.mac.core.api.util.AclUtil;
import com.adobe.mac.core.impl.httpapi.IMSSessionUtils;
import com.adobe.mac.core.impl.productcontext.OrganizationImpl;
import com.adobe.mac.core.impl.productcontext.ProductContextImpl;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.Template;
import com.day.cq.wcm.api.WCMException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.commons.osgi.OsgiUtil;
import org.apache.sling.tenant.Tenant;
import org.apache.sling.tenant.TenantProvider;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(value = MacHelper.class)
@Component(metatype = false)
public class MacHelperImpl implements MacHelper {

    private static final Logger log = LoggerFactory.getLogger(MacHelperImpl.class);

    /**
     * Absolute path depth used by getHomePath: level 2 of "/content/mac/acme/page" is
     * "/content/mac/acme", which is the tenant home produced by getTenantHome.
     */
    private int homeLevel = 2;

    /**
     * Path relative to the user properties at which buildPerson looks for the avatar image
     * resource.
     */
    private static final String IMAGE_PATH = "photos/primary/image";
    /**
     * Resource type written onto the jcr:content of a newly created profile page.
     */
    private static final String RT_USER_PROFILE_PAGE = "mac/components/profilepage";

    private static final Dictionary EMPTY_CONFIG = new Hashtable();

    /**
     * Boolean profile property read by isUserAgreementAccepted; a missing value counts as not
     * accepted.
     */
    public static final String USER_AGREEMENT_ACCEPTED_PATH = "userAgreementAccepted";

    /**
     * Resolves authorizable ids to repository paths; used by getTenant(String) and by buildPerson
     * to derive the home path.
     */
    @Reference
    private UserPropertiesService ups = null;

    /**
     * Source of the administrative resolvers opened and closed by the tenant, person-listing and
     * home-page methods.
     */
    @Reference
    private ResourceResolverFactory resolverFactory = null;

    @Reference
    private TenantProvider tenantProvider = null;

    @Reference
    private ConfigurationAdmin configurationAdmin = null;

    /**
     * Supplies the base service URI against which request hosts are matched in
     * getTenantIdFromSubdomain.
     */
    @Reference
    private MacConfig config = null;

    @Override
    public Person getPerson(ResourceResolver resolver) {
        // Uses the user id of the resolver's own session, so the caller gets the Person for
        // whoever is logged in.
        Session s = resolver.adaptTo(Session.class);
        return getPerson(resolver, s.getUserID());
    }

    @Override
    public Person getPerson(ResourceResolver resolver, String userId) {
        try {
            UserPropertiesManager upm = resolver.adaptTo(UserPropertiesManager.class);
            // A null profile is allowed here; buildPerson then fills only the id, home path and a
            // company derived from the path.
            return buildPerson(userId, upm.getUserProperties(userId, "profile"));
        } catch (RepositoryException e) {
            log.warn("Failed to retrieve the user properties: {}", e.getMessage());
            // On a repository error the caller still gets a Person that carries only the user id,
            // never null.
            return buildDefaultPerson(userId);
        }
    }

    @Override
    public String getPersonDisplayName(ResourceResolver resolver, String userId) {
        String displayName = null;
        
        if (!StringUtils.isEmpty(userId)) {
            InternetAddress[] addresses;
			try {
				// Lets the id arrive in "Personal <address>" form: the address part replaces
				// userId for the profile lookup and the personal part becomes the fallback name.
				addresses = InternetAddress.parse(userId);
				if (addresses.length > 0) {
					userId = addresses[0].getAddress(); //get the e-mail
					
					displayName = addresses[0].getPersonal(); //get the personal name
				}
			} catch (AddressException e) {
				// A parse failure only logs; the id is kept unchanged and the profile lookup still
				// runs with it.
				log.error("Error while parsing: " + userId, e);
			}
            
            try {
                UserPropertiesManager upm = resolver.adaptTo(UserPropertiesManager.class);
                UserProperties profile = upm.getUserProperties(userId, "profile");
                if (profile != null) {
                    String profileDisplayName = profile.getDisplayName();
                    // An empty profile display name does not overwrite the personal name taken
                    // from the address.
                    if (!StringUtils.isEmpty(profileDisplayName)) {
                        displayName = profileDisplayName;
                    }
                }
            } catch (RepositoryException e) {
                log.error("Error while getting the display name of: " + userId, e);
            }
        }
        if (StringUtils.isEmpty(displayName)) {
        	// Also reached for a null or empty userId, in which case that same null or empty value
        	// is returned.
        	displayName = userId; //default to the userId
        }
        return displayName;
    }

    /**
     * Collects the users of every given tenant by walking the user folder
     * "/home/users/mac/<tenantId>" with an administrative resolver, then sorts the result using
     * Person's natural ordering.
     */
    public List<Person> listPersons(String... tenantIds) {
        List<Person> persons = new ArrayList<Person>();
        ResourceResolver adminResolver = null;
        try {
            adminResolver = resolverFactory.getAdministrativeResourceResolver(null);

            for (String tenantId : tenantIds) {
                Tenant tenant = tenantProvider.getTenant(tenantId);
                // Ids the tenant provider does not know are skipped with a warning instead of
                // failing the whole listing.
                if (tenant != null) {
                    Resource tenantResource = adminResolver.getResource("/home/users/mac/" + tenantId);
                    // Each Person is built while the administrative resolver is still open; the
                    // resolver is closed in the finally block only after every tenant has been
                    // walked.
                    addPersonsRecursive(persons, tenantResource);
                } else {
                    log.warn("Tenant does not exist: " + tenantId);
                }
            }
        } catch (LoginException e) {
        } finally {
            if (adminResolver != null) {
                adminResolver.close();
            }
        }
        Collections.sort(persons);
        return persons;
    }

    /**
     * Walks the tree depth first: rep:AuthorizableFolder nodes are descended into and rep:User
     * nodes become persons; group nodes and any other child types are ignored.
     */
    private void addPersonsRecursive(List<Person> persons, Resource resource) {
        if (resource != null) {
            Iterator<Resource> resourceIterator = resource.listChildren();
            while (resourceIterator.hasNext()) {
                try {
                    Resource childResource = resourceIterator.next();
                    Node childNode = childResource.adaptTo(Node.class);
                    if (childNode.isNodeType("rep:AuthorizableFolder")) {
                        addPersonsRecursive(persons, childResource);
                    } else if (childNode.isNodeType("rep:User")) {
                        // The node name is passed as the user id, and the lookup runs through the
                        // resolver of the walked resource, which here is the administrative one.
                        persons.add(getPerson(resource.getResourceResolver(), childNode.getName()));
                    }
                } catch (RepositoryException e) {
                    // An error on one child only logs, so the loop carries on with the next
                    // sibling.
                    log.error("Error while listing persons: ", e);
                }
            }
        }
    }

    public int getHomeLevel() {
        return homeLevel;
    }

    @Override
    public String getTenantId(ResourceResolver resolver, String userId) {
        // The resolver argument is not used; the tenant is found by the authorizable's home
        // through an administrative resolver in getTenant(String).
        Tenant tenant = getTenant(userId);
        return tenant != null ? tenant.getId() : null;
    }

    @Override
    public String getTenantId(Resource resource) {
        Tenant tenant = resource.adaptTo(Tenant.class);
        return tenant != null ? tenant.getId() : null;
    }

    /**
     * Chooses the active organization for a user from the given profile properties and returns
     * that organization's tenant id, or null when none can be found or an error occurs. The
     * preference order is the tenant named by the request subdomain, then the active org stored in
     * the IMS session data, then the first organization in sort order. When a request is given and
     * the chosen org differs from the session's org, the IMS session is updated and the new
     * session data is written back into props.
     */
    public String getTenantId(Map<String, Object> props, HttpServletRequest request) {
        String user = null;
        try {
            user = (String) props.get("profile/email");
            
            //-get the session data from the props
           String sessionDataString = (String) props.get("profile/session_data");
            
            //-get the user's product context list from the props
	    	String projectedProductContext = (String) props.get("profile/projectedProductContext");
			
	    	//-get the orgs property from the props
	    	String orgs = (String) props.get("profile/orgs");
			
			// Filled by getProductContexts with org id to org name pairs taken from the orgs JSON,
			// then used to name the organizations.
			Map<String, String> orgNames = new HashMap<String, String>();
			
	    	//-get the tenant product contexts
			Set<ProductContext> productContexts = getProductContexts(projectedProductContext, orgs, null, MarketingProduct.TARTAN, orgNames);
			
			//-build a map of all the organizations
			Map<String, Organization> organizationMap = getOrganizationMap(productContexts, orgNames);
			
			//-get the active org from the subdomain of the request URI
			Organization activeOrg = null;
			// Stays null without a request, so the login-tenant step is skipped and the session or
			// first org decides.
			String loginTenantId = null;
			
			//-check if there is a login tenant embedded in the request
			if (request != null) {
				// For example, with a base service host B, a request to acme.B gives "acme".
				loginTenantId = getTenantIdFromSubdomain(request.getRequestURL().toString());
			}
			
			//-if there is a login tenant embedded in the request then attempt to find the org with the specified tenantId
			if (!StringUtils.isEmpty(loginTenantId)) {
				for (Organization org : organizationMap.values()) {
					if (loginTenantId.equals(org.getTenantId())) {
						activeOrg = org;
						break;
					}
				}
				
				// The login tenant is not one of the user's orgs; the method falls through to the
				// session org rather than failing.
				if (activeOrg == null) {
					log.info("User [{}] tried to login with tenant [{}] but is not assigned to it.", user, loginTenantId);
				}
			}

            //-create an instance of an IMSSessionUtils
            IMSSessionUtils sessionUtils = new IMSSessionUtils(this);
            
            String sessionOrgId = null;
            JSONObject sessionData = null;
            try {
            //-get the org ID from the session data
            if (!StringUtils.isEmpty(sessionDataString)) {
            	// Malformed session JSON is caught just below; sessionOrgId then stays null and
            	// the later fallbacks apply.
            	sessionData = new JSONObject(sessionDataString);
            } else {
            	//-store an empty string in the props when no session data is present
            	props.put("profile/session_data", "");
            }
            
            // Called even when sessionData is null because no session data was present.
            sessionOrgId = sessionUtils.getActiveOrgId(sessionData);
            
            } catch (JSONException e) {
            	log.error("Error while parsing session data.", e);
            }
            
            //-use the session org if our activeOrg hasn't been set from the loginTenant
            if (activeOrg == null && !StringUtils.isEmpty(sessionOrgId)) {
            	// The session org id is looked up directly as a key, since organizationMap is
            	// keyed by org id and not by tenant id.
            	activeOrg = organizationMap.get(sessionOrgId);
            	if (activeOrg == null) {
            		log.warn("User [{}] is not assigned to tenant of session active org [{}].", user, sessionOrgId);
            	}
            }
            
            //-if there is still no active org set then just grab the first one
            if (activeOrg == null && !organizationMap.isEmpty()) {
            	List<Organization> organizations = new ArrayList<Organization>(organizationMap.values());
            	// Sorting first makes the choice follow Organization's natural ordering instead of
            	// HashMap iteration order.
            	Collections.sort(organizations);
            	
            	activeOrg = organizations.iterator().next();
            }
            
            //-if there is still no active org then just bail out
            if (activeOrg == null) {
            	// The user has no organization built from a TARTAN context.
            	return null;
            }
            
            //- Check if we need to update the IMS session active org
			if (request != null && !activeOrg.getId().equals(sessionOrgId)) {
				
				try {
					String authorization = request.getHeader("Authorization");
					if (StringUtils.startsWith(authorization, "Bearer ")) {
						// Takes the token after "Bearer "; the startsWith check above guarantees
						// the header has at least that prefix.
						String token = authorization.split(" ")[1];

						String sessionUri = (String) props.get("profile/session");

						// The new active org id is written into the session data and sent to the
						// session URI from props, so the IMS session matches the tenant chosen for
						// this login.
						sessionData = sessionUtils.setActiveOrgId(sessionData, activeOrg.getId());
						
						// Any failure while updating the session is only logged; the tenant id of
						// the chosen org is still returned.
						sessionUtils.setSessionData(sessionUri, token, sessionData);
						
						//-update the props being returned to HTTPContext
						props.put("profile/session_data", sessionData.toString());
					} else {
						log.warn("Cannot update IMS session because bearer authorization header is missing.");
					}
	            } catch (Exception e) {
	                log.error("Error while updating active org of user: " + user, e);
	            }
			}
			
			//-return active org's tenant ID
			return activeOrg.getTenantId();
        } catch (Exception e) {
            // Reached only for errors outside the inner try blocks; the method then returns null.
            log.error("Error while determining tenant for user: " + user, e);
        }
        
        return null;
    }
    
    public String getTenantIdFromSubdomain(String requestUri) {
    	return getTenantIdFromSubdomain(config.getBaseServiceUri(), requestUri);
    }
    
    /**
     * Returns the part of the request host in front of "." plus the base host, or null. For a base
     * host B, request host acme.B gives "acme"; request host B itself ends with B but not with
     * ".B", so it gives null; a host in another domain logs an error and gives null.
     */
    protected String getTenantIdFromSubdomain(String baseServiceUri, String requestUrl) {
    	try {
            String baseHost = new URI(baseServiceUri, false).getHost();
            String requestHost = new URI(requestUrl, false).getHost();
            
            if (!StringUtils.endsWith(requestHost, baseHost)) {
            	log.error("Request host name {} does not match base service hostname {}." +
            			"Please configure MacConfig base service uri.", new String[] { requestHost, baseHost });
            	return null;
            }
            
            String suffix = "." + baseHost;
            
            if (!StringUtils.endsWith(requestHost, suffix)) {
            	return null;
            }
            
            return StringUtils.substringBefore(requestHost, suffix);
        } catch (URIException e) {
            log.error("Failed to get tenant if from request url {} and base service uri {}", new String[] { requestUrl, baseServiceUri }, e);
        }
    	
    	return null;
    }

    public boolean isLocalTenant(String tenantId) {
        // Linear scan over all tenants the provider knows, comparing ids exactly.
        Iterator<Tenant> tenants = tenantProvider.getTenants();
        while (tenants.hasNext()) {
            Tenant tenant = tenants.next();
            if (tenantId.equals(tenant.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getLoginContentHome(String tenantId) {
        return tenantId != null ? "/libs/granite/core/content/login/clientlib/resources/bg/" + tenantId : null;
    }

    /**
     * Finds the tenant of a user or group by adapting the authorizable's home resource to Tenant,
     * using an administrative resolver that is closed in the finally block. Returns null when the
     * id has no path, the home resource is missing, or login or repository access fails.
     */
    private Tenant getTenant(String authorizableId) {
        ResourceResolver adminResolver = null;
        try {
            adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
            String authorizablePath = ups.getAuthorizablePath(authorizableId);
            if (authorizablePath == null) {
                return null;
            }
            Resource home = adminResolver.getResource(authorizablePath);
            if (home == null) {
                return null;
            }

            return home.adaptTo(Tenant.class);
        } catch (RepositoryException e) {
            log.error("Failed to get a tenant for authorizableId: " + authorizableId);
        } catch (LoginException e) {
            log.error("Failed to login to the repository: " + e.getMessage());
        } finally {
            if (adminResolver != null && adminResolver.isLive()) {
                adminResolver.close();
            }
        }
        return null;
    }

    /**
     * Variant that reuses a resolver the caller already holds, so the caller stays responsible for
     * closing it.
     */
    private Tenant getTenant(ResourceResolver adminResolver, Authorizable auth) throws RepositoryException {
        Resource home = adminResolver.getResource(auth.getPath());
        if (home != null) {
            return home.adaptTo(Tenant.class);
        }
        return null;
    }

    @Override
    public String getTenantHome(String tenantId) {
        // For tenant "acme" this gives "/content/mac/acme"; getUsersHome and getGroupsHome append
        // "/home/users" and "/home/groups" to it.
        return tenantId != null ? "/content/mac/" + tenantId : null;
    }

    @Override
    public String getTenantDamHome(String tenantId) {
        return tenantId != null ? "/content/dam/mac/" + tenantId : null;
    }

    public String getUsersHome(String tenantId) {
        return tenantId != null ? getTenantHome(tenantId) + "/home/users" : null;
    }

    public String getGroupsHome(String tenantId) {
        return tenantId != null ? getTenantHome(tenantId) + "/home/groups" : null;
    }

    @Override
    public Page getUserProfilePage(ResourceResolver resolver, String userId, boolean create) {
        ResourceResolver adminResolver = null;
        String path = null;
        try {
            adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
            String homePagePath = internalGetHomePagePath(userId, false, create);
            if (homePagePath == null) {
                return null;
            }
            PageManager pMgr = adminResolver.adaptTo(PageManager.class);
            Page profilePage = pMgr.getPage(homePagePath + "/" + "profile");

            if (profilePage == null && create) {
                // The page is created without a template, so the resource type set just below is
                // what marks it as a profile page; the session is saved right away so the page
                // exists before the resolver is closed.
                profilePage = pMgr.create(homePagePath, "profile", null, null);
                Node node = profilePage.getContentResource().adaptTo(Node.class);
                node.setProperty(ResourceResolver.PROPERTY_RESOURCE_TYPE, RT_USER_PROFILE_PAGE);
                node.getSession().save();
            }
            path = profilePage == null ? null : profilePage.getPath();
        } catch (Exception e) {
            // Any failure, including a missing home page, makes the method return null.
            log.error("Error while retrieving profile page", e);
        } finally {
            if (adminResolver != null && adminResolver.isLive()) {
                adminResolver.close();
            }
        }
        return path == null ? null : resolver.adaptTo(PageManager.class).getPage(path);
    }

    @Override
    public Page getUserHomePage(ResourceResolver resolver, String userId, boolean create) {
        String path = internalGetHomePagePath(userId, false, create);
        return path == null ? null : resolver.adaptTo(PageManager.class).getPage(path);
    }

    @Override
    public Page getGroupHomePage(ResourceResolver resolver, String groupName, boolean create) {
        String path = internalGetHomePagePath(groupName, true, create);
        return path == null ? null : resolver.adaptTo(PageManager.class).getPage(path);
    }

    /**
     * Returns the path of the home page of a user or group, creating it when create is set. It
     * returns null when the authorizable does not exist, when isGroup does not match its kind, or
     * when no home page is found or made. A path is returned instead of a Page because the
     * administrative resolver that found it is closed before return.
     */
    public String internalGetHomePagePath(String authorizableId, boolean isGroup, boolean create) {
        ResourceResolver adminResolver = null;
        try {
            adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
            UserManager uMgr = adminResolver.adaptTo(UserManager.class);
            Authorizable auth = uMgr.getAuthorizable(authorizableId);

            if (auth == null) {
                return null;
            } else if (isGroup != auth.isGroup()) {
                return null;
            }

            Page homePage = internalGetHomePage(adminResolver, auth, create);
            if (homePage == null) {
                return null;
            }
            return homePage.getPath();
        } catch (Exception e) {
            log.error("Error while retrieving home page", e);
        } finally {
            if (adminResolver != null && adminResolver.isLive()) {
                adminResolver.close();
            }
        }
        return null;
    }

    /**
     * Resolves the home page under the tenant's users or groups home. A page named by the
     * authorizable id directly below that parent wins. Otherwise the authorizable's path below its
     * tenant folder is mirrored under the parent, and pages are created along it only when create
     * is set and nothing exists there yet.
     */
    private Page internalGetHomePage(ResourceResolver adminResolver, Authorizable auth, boolean create) throws RepositoryException {
        Tenant tenant = getTenant(adminResolver, auth);
        if (tenant != null) {
            String homeParentPath = auth.isGroup() ? getGroupsHome(tenant.getId()) : getUsersHome(tenant.getId());

            PageManager pageManager = adminResolver.adaptTo(PageManager.class);

            String authId = auth.getID();
            Page homePage;
            if ((homePage = pageManager.getPage(homeParentPath + "/" + authId)) != null) {
                return homePage;
            }

            // Removes everything up to and including the last "<tenantId>/" in the authorizable
            // path, as the wildcard is greedy. For example "/home/users/mac/acme/a/jdoe" with
            // tenant "acme" leaves "a/jdoe", so homePath becomes
            // "/content/mac/acme/home/users/a/jdoe".
            String relPath = auth.getPath().replaceFirst("^/home/(users|groups)/(.)*" + tenant.getId() + "/", "");
            String homePath = homeParentPath + "/" + relPath;

            // Create the home page if it does not exist
            if (adminResolver.getResource(homePath) == null && create) {
                return createHomePage(adminResolver, homeParentPath, relPath, auth);
            } else {
                // With create unset, or when a resource already sits at homePath, the result is
                // whatever page is there, possibly null.
                return pageManager.getPage(homePath);
            }

        }
        log.error("No tenant containing the userId/group: {} could be found", auth.getID());
        return null;
    }

    /**
     * Creates every missing page from the users or groups home down to the full home path, then
     * gives the authorizable jcr:all on that path through AclUtil. Returns null without creating
     * anything when the parent home page does not exist, and returns null on any error.
     */
    private Page createHomePage(ResourceResolver adminResolver, String homeParentPath, String relativePath, Authorizable auth) {
        String homePath = homeParentPath + "/" + relativePath;
        try {
            PageManager adminPageManager = adminResolver.adaptTo(PageManager.class);
            if (adminPageManager.getPage(homeParentPath) == null) {
                log.error("Unable to retrieve users home page: tenant home does not exist: {}", homeParentPath);
                return null;
            }

            String intermediatePath = homeParentPath;
            // For relative path "a/jdoe" the loop checks and, if needed, creates ".../a" and then
            // ".../a/jdoe", so each parent exists before its child is made.
            String[] pathElements = relativePath.split("/");
            for (String pathElement : pathElements) {
                // Create each missing page along the path
                if (adminPageManager.getPage(intermediatePath + "/" + pathElement) == null) {
                    // Each new page uses the content page template and takes the path element as
                    // both its node name and its title.
                    createPage(adminPageManager, adminResolver.adaptTo(Session.class), intermediatePath, pathElement,
                            "/libs/mac/templates/contentpage", pathElement);
                }
                intermediatePath = intermediatePath + "/" + pathElement;
            }

            AclUtil.setACL(adminResolver, auth, homePath, true, new String[] { "jcr:all" });
            return adminPageManager.getPage(homePath);
        } catch (Exception e) {
            log.error("Error while creating user home page", e);
        }
        return null;
    }

    /**
     * Creates one page node of type cq:Page under parentPath and saves it. Content is copied from
     * the template's jcr:content when there is one, otherwise an empty nt:unstructured node is
     * added. At least one of pageName and title must be non-null.
     */
    private Page createPage(PageManager pageManager, Session session, String parentPath, String pageName, String template, String title)
            throws WCMException {
        if (parentPath == null) {
            throw new IllegalArgumentException("Parent path can't be null.");
        }
        if (pageName == null && title == null) {
            throw new IllegalArgumentException("Page and title name can't be both null.");
        }
        try {
            // auto-generate node name if necessary.
            Node parent = (Node) session.getItem(parentPath);
            if (pageName == null || "".equals(pageName)) {
                // An empty or null name is built from the title, with characters mapped to hyphens
                // as JcrUtil's label mapping defines.
                pageName = JcrUtil.createValidName(title, JcrUtil.HYPHEN_LABEL_CHAR_MAPPING, "-");
            }
            // JcrUtil is asked for a unique node for the name and type rather than adding a child
            // directly by that name.
            Node pageNode = JcrUtil.createUniqueNode(parent, pageName, "cq:Page", session);

            Template templ = template == null ? null : pageManager.getTemplate(template);
            Node tNode = templ == null ? null : templ.adaptTo(Node.class);
            Node content;
            if (tNode != null && tNode.hasNode("jcr:content")) {
                // copy template content to new page
                content = JcrUtil.copy(tNode.getNode("jcr:content"), pageNode, null);
            } else {
                // no template support, just create a simple node
                content = pageNode.addNode("jcr:content", "nt:unstructured");
            }
            if (title != null && title.length() > 0) {
                content.setProperty("jcr:title", title);
            }
            if (templ != null) {
                content.setProperty("cq:template", templ.getPath());
            }

            // The touch call is passed the new page node and the current time before the save.
            pageManager.touch(pageNode, true, Calendar.getInstance(), false);
            // Saving the parent persists the whole new subtree, including the content and
            // properties set above.
            parent.save();

            Page page = pageManager.getPage(pageNode.getPath());
            return page;
        } catch (RepositoryException re) {
            // revert the session's pending changes
            try {
                if (session.hasPendingChanges()) {
                    // Refreshing with false drops every unsaved change in the session, so a
                    // half-built page is not left pending for a later save.
                    session.refresh(false);
                }
            } catch (RepositoryException rei) {
                log.error("Unable to refresh session: ", rei);
            }
            throw new WCMException("Unable to create page", re);
        }
    }

    /**
     * Maps profile properties onto a PersonImpl. When the profile has no company, the company is
     * taken from the home path: the fourth non-empty segment, or else the third, with its first
     * letter upper-cased. For example "/home/users/mac/acme/jdoe" gives "Acme".
     */
    private Person buildPerson(String userId, UserProperties up) {
        try {
            String homePath = ups.getAuthorizablePath(userId);

            String displayName = null;
            String avatarUrl = null;
            String avatarCk = null;
            String company = null;
            String email = null;

            String firstName = null;
            String lastName = null;
            String title = null;
            String phone = null;

            if (up != null) {
                displayName = up.getDisplayName();
                firstName = up.getProperty("givenName");
                lastName = up.getProperty("familyName");
                phone = up.getProperty("phoneNumber");
                title = up.getProperty("job_function");
                // The avatar URL is the path of the image resource found at IMAGE_PATH under the
                // profile, not a web link.
                avatarUrl = up.getResource(IMAGE_PATH) != null ? up.getResource(IMAGE_PATH).getPath() : null;
                // The cache key is read from the resource at that path, through the profile's
                // getResource.
                avatarCk = (avatarUrl != null) ? getImageCacheKiller(up.getResource(avatarUrl)) : null;
                company = up.getProperty("company");
                email = up.getProperty("email");
            }

            if (company == null || company.length() == 0) {
                String[] segs = Text.explode(homePath, '/');
                if (segs.length > 3) {
                    company = Text.explode(homePath, '/')[3]; // tenant home
                    company = company.substring(0, 1).toUpperCase() + company.substring(1); // capitalize company name
                } else if (segs.length > 2) {
                    company = Text.explode(homePath, '/')[2]; // tenant home
                    company = company.substring(0, 1).toUpperCase() + company.substring(1); // capitalize company name
                }
            }
            return new PersonImpl(userId, displayName, firstName, lastName, email, phone, title, company, avatarUrl, avatarCk, homePath);
        } catch (RepositoryException e) {
            log.warn("Failed to build the Person: {}", e.getMessage());
            // On a repository error the partly read values are dropped and only the user id is
            // kept.
            return buildDefaultPerson(userId);
        }
    }

    private Person buildDefaultPerson(String userId) {
        return new PersonImpl(userId, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Returns a version string for an image resource that callers can use to tell changed images
     * apart; double quotes, as an ETag may contain, are stripped. Null when the resource is null
     * or no etag or modification time is found.
     */
    public String getImageCacheKiller(Resource resource) {
        if (resource == null) {
            return null;
        }

        String value = getImageCacheKiller(resource.adaptTo(Node.class));
        if (value != null) {
            value = value.replaceAll("\"", "");
        }
        return value;
    }

    @Override
    public String getTenantGroupId(String tenantId) {
        // For tenant "acme" this gives "mac-acme-all"; getProductGroupId with service code "sc"
        // gives "mac-acme-sc-all".
        return "mac-" + tenantId + "-all";
    }

    public String getProductGroupId(String tenantId, String serviceCode) {
        return "mac-" + tenantId + "-" + serviceCode + "-all";
    }

    @Override
    @Nonnull
    public Dictionary getIMSConfiguration() {
        Dictionary properties = null;
        try {
            // ConfigurationAdmin can hand back a configuration that has no properties yet, in
            // which case getProperties yields null and the empty dictionary is returned.
            Configuration config = configurationAdmin.getConfiguration("com.adobe.granite.auth.ims");
            if (config != null) {
                properties = config.getProperties();
            }
        } catch (IOException e) {
            // An I/O failure is logged and also yields the shared empty dictionary.
            log.warn(e.getMessage());
        }
        return properties == null ? EMPTY_CONFIG : properties;
    }

    /**
     * Prefers the jcr:content etag and falls back to jcr:lastModified read as a long, so the value
     * is epoch milliseconds; returns null when neither property exists or reading fails.
     */
    private static String getJcrETagOrLastModified(Node node) {
        if (node != null) {
            try {
                if (node.hasProperty("jcr:content/jcr:etag")) {
                    return node.getProperty("jcr:content/jcr:etag").getString();
                } else if (node.hasProperty("jcr:content/jcr:lastModified")) {
                    return String.valueOf(node.getProperty("jcr:content/jcr:lastModified").getLong());
                } else {
                    return null;
                }
            } catch (RepositoryException e) {
                log.warn("Unable to get etag or last modified from node.", e);
            }
        }
        return null;
    }

    /**
     * Tries, in order and each in its own try block so one failure falls through to the next: a
     * dam:Asset's first child matching "sc_a_* | sc_c_*" that has an etag, then the asset's own
     * etag or lastModified; an nt:file's etag or lastModified; a child node named "file"; and the
     * node pointed to by a fileReference property. Returns null when none applies.
     */
    private static String getImageCacheKiller(Node node) {
        if (node == null) {
            return null;
        }

        // check renditions of an asset
        try {
            if (node.isNodeType("dam:Asset")) {
                NodeIterator iter = node.getNodes("sc_a_* | sc_c_*");
                // Only the first matching child is examined; if it has no etag property the
                // asset's own jcr:content values are used.
                if (iter.hasNext()) {
                    Node n = iter.nextNode();
                    if (n.hasProperty("etag")) {
                        return n.getProperty("etag").getString();
                    }
                }
                String value = getJcrETagOrLastModified(node);
                if (value != null) {
                    return value;
                }
            }
        } catch (RepositoryException e) {
            log.warn("Unable to get etag from asset", e);
        }

        // check image file
        try {
            if (node.isNodeType("nt:file")) {
                String value = getJcrETagOrLastModified(node);
                if (value != null) {
                    return value;
                }
            }
        } catch (RepositoryException e) {
            log.warn("Unable to get etag from nt:file", e);
        }

        // Check for file
        try {
            if (node.hasNode("file")) {
                // Recurses into the child, so an image component holding an nt:file child named
                // "file" resolves through the nt:file branch.
                return getImageCacheKiller(node.getNode("file"));
            }
        } catch (RepositoryException e) {
            log.warn("Unable to get etag from file", e);
        }

        // check fileReference
        try {
            if (node.hasProperty("fileReference")) {
                String path = node.getProperty("fileReference").getString();
                // A reference to a path that does not exist yields null instead of a lookup error.
                if (!node.getSession().nodeExists(path)) {
                    return null;
                } else {
                    return getImageCacheKiller(node.getSession().getNode(path));
                }
            }
        } catch (RepositoryException e) {
            log.warn("Unable to get etag from fileReference", e);
        }
        return null;
    }

    @Override
    public String getIMSUserId(ResourceResolver resolver, String userId) {
        try {
            // A missing client_id becomes "", which skips the lookup and yields null.
            String clientId = OsgiUtil.toString(getIMSConfiguration().get("client_id"), "");
            if (clientId.length() > 0) {
                Authorizable user = resolver.adaptTo(UserManager.class).getAuthorizable(userId);
                if (user == null) {
                    log.error("Error while getting IMS id. No such user {}", userId);
                    return null;
                }
                String propertyPath = "oauth/oauthid-" + clientId;
                Value[] property = user.getProperty(propertyPath);
                if (property == null || property.length <= 0) {
                    log.error("Error while getting IMS id. User {} has no property: {}", userId, propertyPath);
                    return null;
                }
                return property[0].getString();
            }
            
        } catch (RepositoryException e) {
            log.error("Error while getting IMS id of user: " + userId, e);
        }
        return null;
    }

    /**
     * A user counts as an alias when the profile has any "alias" property. On a repository error
     * the method answers true.
     */
    public boolean isAliasIMSUser(ResourceResolver resolver, String userId) {
        UserPropertiesManager upm = resolver.adaptTo(UserPropertiesManager.class);
        try {
            UserProperties up = upm.getUserProperties(userId, "profile");
            
            return up != null && up.getProperty("alias") != null;
        } catch (RepositoryException e) {
            log.error("Unable to check if user: {} is an alias", userId);
            return true;
        }
    }

    public DateFormat getISO8601UTCDateFormat() {
        // A new instance is built per call because SimpleDateFormat is not thread-safe; the
        // pattern stops at minutes, so seconds are neither written nor read.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return isoFormat;
    }

    public DateFormat getMediumLengthDateTimeFormat(SlingHttpServletRequest request) {
        Locale loc = request.getResourceBundle(null).getLocale();
        // Medium date with short time in the locale of the request's resource bundle, shown in the
        // zone from the utcOffset cookie.
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, loc);
        fmt.setTimeZone(getUserTimeZone(request));
        return fmt;
    }

    public DateFormat getCommentTimeStampDateFormat(SlingHttpServletRequest request) {
        Locale loc = request.getResourceBundle(null).getLocale();
        return new MyCommentTimeStampDateFormat(loc, getUserTimeZone(request));
    }

    /**
     * Reads the "utcOffset" cookie as whole minutes east of UTC. For example "120" gives 60000 ×
     * 120 = 7,200,000 ms, a fixed UTC+2 zone; a missing or non-numeric cookie gives UTC.
     */
    private TimeZone getUserTimeZone(SlingHttpServletRequest request) {
        Cookie c = request.getCookie("utcOffset");
        if (c != null) {
            try {
                int offset = 60000 * Integer.parseInt(c.getValue());
                return new SimpleTimeZone(offset, "User Timezone");
            } catch (NumberFormatException ex) {
                log.error("reading utcOffset cookie", ex);
            }
        }
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * Date format for comment timestamps: dates before today print as medium date plus short time,
     * dates from today on print only the short time. "Today" means the moment the instance was
     * built, so a long-lived instance keeps comparing against that moment.
     */
    private static class MyCommentTimeStampDateFormat extends DateFormat {

        private static final long serialVersionUID = -4126586439799589829L;
        private final DateFormat fmtl;
        private final DateFormat fmts;
        /**
         * Captured once at construction; format compares every date against this value and not
         * against the current clock.
         */
        private long now = System.currentTimeMillis();
        private Locale locale;
        private TimeZone timezone;

        public MyCommentTimeStampDateFormat(Locale loc, TimeZone tz) {
            fmtl = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, loc);
            fmtl.setTimeZone(tz);
            fmts = DateFormat.getTimeInstance(DateFormat.SHORT, loc);
            fmts.setTimeZone(tz);
            locale = loc;
            timezone = tz;
        }

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
            long ts = date.getTime();
            Calendar c = Calendar.getInstance(timezone, locale);
            c.setTimeInMillis(ts);
            Calendar nowc = Calendar.getInstance(timezone, locale);
            nowc.setTimeInMillis(now);
            boolean yearBefore = c.get(Calendar.YEAR) < nowc.get(Calendar.YEAR);
            // Both fields are taken in the user's zone, so a timestamp just before local midnight
            // counts as an earlier day even when UTC is already on the next day.
            boolean dayBefore = c.get(Calendar.DAY_OF_YEAR) < nowc.get(Calendar.DAY_OF_YEAR);

            // dates before today use the long form, otherwise only the short time is used
            if (dayBefore || yearBefore) {
                return fmtl.format(date, toAppendTo, fieldPosition);
            } else {
                return fmts.format(date, toAppendTo, fieldPosition);
            }
        }

        @Override
        public Date parse(String source, ParsePosition pos) {
            // The long form is tried first; only when it fails is the same text parsed as a time
            // alone, from the same position.
            Date result = fmtl.parse(source, pos);
            if (result == null) {
                result = fmts.parse(source, pos);
            }
            return result;
        }

    }

    /**
     * Reads USER_AGREEMENT_ACCEPTED_PATH as a Boolean defaulting to FALSE. A missing profile or a
     * repository error also yields false.
     */
    public boolean isUserAgreementAccepted(ResourceResolver resolver, String userId) {
        try {
            UserPropertiesManager upm = resolver.adaptTo(UserPropertiesManager.class);
            UserProperties userProfile = upm.getUserProperties(userId,
                    "profile");

            if (userProfile != null) {
                return userProfile.getProperty(USER_AGREEMENT_ACCEPTED_PATH,
						Boolean.FALSE, Boolean.class);
            } else {
                log.warn("Could not find user profile: " + userId);
            }
        } catch (RepositoryException e) {
            log.error("Error while checking if user accepted agreement: " + userId, e);
        }

        return false;
    }

	@Override
	public Collection<Organization> getOrganizations(ResourceResolver resolver, String userId) throws MacException {
		try {
			Map<String, String> orgNames = new HashMap<String, String>();
			
			//-get all the orgs the user belongs to
			Set<ProductContext> productContexts = getProductContexts(resolver, userId, null, null, orgNames);
			
			//-build a map of all the organizations
			Map<String, Organization> organizationMap = getOrganizationMap(productContexts, orgNames);
			
			List<Organization> organizations = new ArrayList<Organization>(organizationMap.values());
			Collections.sort(organizations);
			
			return organizations;
		} catch (Exception e) {
			throw new MacException("Error while getting organizations of: " + userId, e);
		}
	}
	
	/**
	 * Build a map of organizations from a collection of product contexts.
	 */
	private Map<String, Organization> getOrganizationMap(Collection<ProductContext> productContexts,
			Map<String, String> orgNames) {
		
		// Keyed by org id, such as "ident@authSrc" as built in parseOrgs.
		Map<String, Organization> organizations = new HashMap<String, Organization>();
		
		//-first parse the tenant product contexts
		for (ProductContext productContext : productContexts) {
			if (productContext.getProduct() == MarketingProduct.TARTAN) {
				String orgId = productContext.getOrgId();
				String orgName = orgNames.get(orgId);
				if (orgName == null) {
					log.warn("Could not find name for org: {}", orgId);
					// The name map is only filled from the orgs JSON, so an org seen only in
					// projected product contexts gets its id as its name.
					orgName = orgId; // fall back to the org id
				}
				Organization org = new OrganizationImpl(productContext, orgName);
				organizations.put(orgId, org);
			}
		}
		
		//-then parse the non-tenant product contexts
		for (ProductContext productContext : productContexts) {
			if (productContext.getProduct() != MarketingProduct.TARTAN) {
				// Only OrganizationImpl instances are put into this map in the pass above, so the
				// cast holds.
				OrganizationImpl org = (OrganizationImpl) organizations.get(productContext.getOrgId());
				if (org != null) {
					org.addSolutionPC(productContext);
				} else {
					// Contexts of orgs that have no TARTAN context are dropped, so such orgs never
					// show up in the result.
					log.warn("IMS org without tenant product context: {}", productContext.getOrgId());
				}

			}
		}
		
		return organizations;
	}
	
	public Organization getActiveOrganization(ResourceResolver resolver) throws MacException {
		// The active org is the one whose tenant id equals the tenant of the user's home in the
		// repository; null when none matches.
		String activeTenantId = getTenantId(resolver, resolver.getUserID());
		
		for (Organization org : getOrganizations(resolver, resolver.getUserID())) {
			if (org.getTenantId().equals(activeTenantId)) {
				return org;
			}
		}
		
		return null;
	}
	
	@Override
	public Collection<ProductContext> getProductContexts(ResourceResolver resolver,
			String userId, MarketingProduct productFilter) throws MacException {
		// Passing null for orgNames means parseOrgs skips collecting org names.
		return getProductContexts(resolver, userId, null, productFilter, null);
	}
	
	private Set<ProductContext> getProductContexts(ResourceResolver resolver, String userId,
			String orgIdFilter, MarketingProduct productFilter,
			Map<String, String> orgNames) throws MacException {
		
		try {
	        UserPropertiesManager upm = resolver.adaptTo(UserPropertiesManager.class);
	        UserProperties profile = upm.getUserProperties(userId, "profile");
	    	
	    	// The profile is used without a null check; a missing profile leads to an exception
	    	// that is wrapped in a MacException.
	    	String projectedProductContext = profile.getProperty("projectedProductContext");
			String orgs = profile.getProperty("orgs");
			
			return getProductContexts(projectedProductContext, orgs, orgIdFilter, productFilter, orgNames);
		} catch (Exception e) {
			throw new MacException("Error while getting product contexts of: " + userId, e);
		}
	}
	
    /**
     * Merges two sources into one set: contexts parsed from the projected product context JSON,
     * and contexts made from product context groups found in the orgs JSON. Both filters apply to
     * both sources, and orgNames, when not null, is filled as a side effect.
     */
    private Set<ProductContext> getProductContexts(String projectedProductContextString,
    		String orgs, String orgIdFilter, MarketingProduct productFilter, Map<String, String> orgNames)
    		throws JSONException {
    	
    	Set<ProductContext> productContexts = new HashSet<ProductContext>();
    	
    	//-parse projected product contexts
    	productContexts.addAll(parseProductContexts(projectedProductContextString, orgIdFilter, productFilter));
    	
    	//-parse product context groups
    	List<ProductContextGroup> pcGroups = parseOrgs(orgs, orgIdFilter, productFilter, orgNames);
		for (ProductContextGroup pcGroup : pcGroups) {
			Map<String, String> params = new HashMap<String, String>();
			
			params.put("ident", pcGroup.getGroupName());
			params.put("owningEntity", pcGroup.getOrgId());
			// A group context gets ident, owningEntity and label parameters, plus tenant_id for
			// TARTAN groups, and is marked with source HELPER_GROUP.
			params.put("label", pcGroup.getDisplayName(true));
			
			if (pcGroup.getProduct() == MarketingProduct.TARTAN) {
				params.put("tenant_id", pcGroup.getProductContext());
			}
			
			productContexts.add(new ProductContextImpl(ProductContext.Source.HELPER_GROUP, pcGroup.getProduct(), params));
		}
		
		return productContexts;
    }
	
	/**
	 * Parses a JSON array whose entries each hold a "prodCtx" object. Entries whose serviceCode
	 * maps to no MarketingProduct are skipped, as are those that fail either filter; a null filter
	 * matches everything. Every key of a kept prodCtx is copied as a string parameter.
	 */
	private List<ProductContext> parseProductContexts(String projectedProductContextString,
			String orgIdFilter, MarketingProduct productFilter) throws JSONException {
		
		List<ProductContext> productContexts = new ArrayList<ProductContext>();
		
		if (!StringUtils.isEmpty(projectedProductContextString)) {
			// A malformed array or an entry without prodCtx, serviceCode or owningEntity throws
			// JSONException to the caller, so one bad entry fails the whole parse.
			JSONArray projectedProductContext = new JSONArray(projectedProductContextString);
			for (int i = 0; i < projectedProductContext.length(); i++) {
				JSONObject prodCtx = projectedProductContext.getJSONObject(i).getJSONObject("prodCtx");
				
				String serviceCode = prodCtx.getString("serviceCode");
				MarketingProduct product = MarketingProduct.getByServiceCode(serviceCode);
				
				if (product == null) {
					log.debug("Unknown service code: {}", serviceCode);
				} else {
					String orgId = prodCtx.getString("owningEntity");
					
					if ((productFilter == null || product == productFilter)
							&& (orgIdFilter == null || orgIdFilter.equals(orgId))) {
						
						Map<String, String> params = new HashMap<String, String>();
						
						Iterator<String> keys = prodCtx.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							params.put(key, prodCtx.getString(key));
						}
						
						productContexts.add(new ProductContextImpl(ProductContext.Source.PRODUCT_CONTEXT, product, params));
					}
				}
			}
		}
		
		return productContexts;
	}
	
	/**
	 * Parses the orgs JSON array and collects the product context groups of each org that passes
	 * the org filter. The org id joins the orgRef ident and authSrc, so ident "ABC" and authSrc
	 * "XYZ" give "ABC@XYZ".
	 */
	private List<ProductContextGroup> parseOrgs(String orgsString, String orgIdFilter,
			MarketingProduct productFilter, Map<String, String> orgNames) throws JSONException {
		
		List<ProductContextGroup> pcGroups = new ArrayList<ProductContextGroup>();
		
		if (!StringUtils.isEmpty(orgsString)) {
			JSONArray orgs = new JSONArray(orgsString);
			for (int i = 0; i < orgs.length(); i++) {
				JSONObject org = orgs.getJSONObject(i);
				JSONObject orgRef = org.getJSONObject("orgRef");
				String orgId = orgRef.getString("ident") + "@" + orgRef.getString("authSrc");
				
				if (orgIdFilter == null || orgIdFilter.equals(orgId)) {
					if (orgNames != null) {
						// getString throws when orgName is missing, but only when a name map was
						// asked for.
						String orgName = org.getString("orgName");
						orgNames.put(orgId, orgName);
					}
					parseOrgGroups(pcGroups, orgId, org, productFilter);
				}
			}
		}
		
		return pcGroups;
	}
	
    /**
     * Adds a ProductContextGroup for each group name that the ProductContextGroup constructor
     * accepts and whose product is known and passes the product filter.
     */
    private void parseOrgGroups(List<ProductContextGroup> pcGroups, String orgId, JSONObject org,
    		MarketingProduct productFilter) throws JSONException {
    	
		JSONArray groups = org.getJSONArray("groups");
		
		//-find and add all valid product context groups
		for (int j = 0; j < groups.length(); j++) {
			JSONObject group = groups.getJSONObject(j);
			String groupName = group.getString("groupName");
			
			try {
				ProductContextGroup pcGroup = new ProductContextGroup(orgId, groupName);
				MarketingProduct product = pcGroup.getProduct();
				if (product != null && (productFilter == null || product == productFilter)) {
					pcGroups.add(pcGroup);
				}
			} catch (IllegalArgumentException e) {
				// The constructor rejects a name with IllegalArgumentException; such groups are
				// skipped, so other kinds of group can sit in the same list.
				log.debug("Ignore non product context group: {}", groupName);
			}
		}
    }
	
    @Override
    public String getExternalLink(HttpServletRequest request, String path) {
    	
    	//-determine server scheme
    	String scheme = request.getScheme();
    	
    	if ("http".equals(scheme)) {
	    	String proto = request.getHeader("x-forwarded-proto");
	    	if ("https".equals(proto)) {
	    		scheme = proto;
	    	} else if ("Communique-Dispatcher".equalsIgnoreCase(request.getHeader("Server-Agent"))) {
	    		scheme = "https";
	    	}
    	}
    	//-build link
    	return new StringBuilder(scheme).append("://")
    			.append(request.getHeader("host")).append(path).toString();
    }
    
	/**
	 * True only when, in the user's orgs JSON, the entry of the active organization has a group
	 * whose role is "GRP_ADMIN". No active org, no orgs property, or any error gives false.
	 */
	public boolean isIMSGroupAdmin(ResourceResolver resolver) {
		try {
			Organization activeOrg = getActiveOrganization(resolver);
			if (activeOrg == null) {
				return false;
			}
			
			UserPropertiesManager upm = resolver.adaptTo(UserPropertiesManager.class);
	        UserProperties profile = upm.getUserProperties(resolver.getUserID(), "profile");
	    	
	    	String orgsString = profile.getProperty("orgs");
			if (orgsString == null || orgsString.length() == 0) {
				return false;
			}
			
			JSONArray orgs = new JSONArray(orgsString);
			
			for (int i = 0; i < orgs.length(); i++) {
				JSONObject org = orgs.getJSONObject(i);
				JSONObject orgRef = org.getJSONObject("orgRef");
				// Same "ident@authSrc" form as parseOrgs, so it can be compared with the active
				// org's id.
				String orgId = orgRef.getString("ident") + "@" + orgRef.getString("authSrc");
				if (orgId.equals(activeOrg.getId())) {
					JSONArray groups = org.getJSONArray("groups");
					for (int j = 0; j < groups.length(); j++) {
						JSONObject group = groups.getJSONObject(j);
						String role = group.optString("role");
						if ("GRP_ADMIN".equals(role)) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			log.warn("Error while parsing profile 'orgs'", e);
		}
		
		return false;
	}

    protected void bindUps(UserPropertiesService ups) {
        this.ups = ups;
    }

    protected void unbindUps(UserPropertiesService service) {
        // Each unbind clears the field only when the instance going away is the one held, so an
        // unbind that arrives after a newer bind does not wipe the newer service.
        if (ups == service) {
            ups = null;
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (resolverFactory == factory) {
            resolverFactory = null;
        }
    }

    protected void bindTenantProvider(TenantProvider tenantProvider) {
        this.tenantProvider = tenantProvider;
    }

    protected void unbindTenantProvider(TenantProvider provider) {
        if (tenantProvider == provider) {
            tenantProvider = null;
        }
    }

    protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }
    
    protected void unbindConfigurationAdmin(ConfigurationAdmin admin) {
        if (configurationAdmin == admin) {
            configurationAdmin = null;
        }
    }

    protected void bindConfig(MacConfig config) {
        this.config = config;
    }
    
    protected void unbindConfig(MacConfig config) {
        if (this.config == config) {
            this.config = null;
        }
    }

	private static final String CONTENT_ROOT_S = "/content/";

	private static final String DAM_ROOT_S = "/content/dam/";

	@Override
	public String getHomePath(String path) {
		// Returns the ancestor path at homeLevel depth, such as the tenant home for a page below
		// it.
		return Text.getAbsoluteParent(path, homeLevel);
	}

	@Override
	public String getDamPath(ResourceResolver resolver, String contentPath) {
		String path = contentPath;
		if (!contentPath.startsWith(CONTENT_ROOT_S + "dam/")) {
			path = CONTENT_ROOT_S + "dam/" + contentPath.substring(CONTENT_ROOT_S.length());
		}
		// search for the first parent that exists
		while (resolver.getResource(path) == null) {
			path = Text.getRelativeParent(path, 1);
		}
		return path;
	}

	@Override
	public String getContentPath(String damPath) {
		// Inverse of getDamPath's mapping: "/content/dam/mac/acme" becomes "/content/mac/acme";
		// paths outside the DAM root come back unchanged.
		if (damPath.startsWith(DAM_ROOT_S)) {
			return CONTENT_ROOT_S + damPath.substring(DAM_ROOT_S.length());
		} else {
			return damPath;
		}
	}

	@Override
	public boolean isBelowUserHome(String path) {
		Iterator<Tenant> iter = tenantProvider.getTenants();
		while (iter.hasNext()) {
			Tenant tenant = iter.next();
			String homePath = getUsersHome(tenant.getId());
			if (homePath != null) {
				String homeRootPath = homePath + "/";
				if (path.startsWith(homeRootPath)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getTenantHome(ResourceResolver resolver, String userId) {
		// The resolver argument is not used; the tenant comes from the user's home found through
		// an administrative resolver.
		Tenant tenant = getTenant(userId);
		return tenant != null ? getTenantHome(tenant.getId()) : null;
	}

	@Override
	public String extractTenantId(String path) {
		if (path != null && path.startsWith(CONTENT_ROOT_S)) {
			// Splitting "/content/mac/acme/x" gives "", "content", "mac", "acme", "x", so index 3
			// is the tenant id "acme".
			String[] pathSplit = path.split("/");
			if (pathSplit.length > 3) {
				return pathSplit[3];
			}
		}

		return null;
	}

	@Override
	public TeamManager getTeamManager(String tenantId) {
		throw new UnsupportedOperationException("getTeamManager() is not supported yet");
	}
}
