package com.adobe.mac.core.impl;

import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.security.user.UserPropertiesService;
import com.adobe.mac.core.MacHelper;
import com.adobe.mac.core.Person;
import com.adobe.mac.core.TeamManager;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.tenant.Tenant;
import org.apache.sling.tenant.TenantProvider;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service-style component whose references are set through the bind/unbind methods at the end, so
 * each of them is null until bound. Tenant lookups and page creation use an administrative
 * resolver, which is always closed in a finally block.
 */
public class MacHelperImpl implements MacHelper {

	private static final Logger log = LoggerFactory.getLogger(MacHelperImpl.class);

	/**
	 * The level of the home.
	 */
	private int homeLevel = 2;

	private static final String CONTENT_ROOT_S = "/content/";
	private static final String DAM_ROOT_S = "/content/dam/";
	/** path for the user image, relative to the user node in the user profile */
	private static final String IMAGE_PATH = "photos/primary/image";

	/**
	 * Shared instance returned by getIMSConfiguration when no configuration exists, so callers
	 * must not modify the returned dictionary.
	 */
	private static final Dictionary EMPTY_CONFIG = new Hashtable();

	/** Reference to the UserPropertiesService */
	@SuppressWarnings("unused")
	private UserPropertiesService ups;
	
	@SuppressWarnings("unused")
	private ResourceResolverFactory resolverFactory;
		
	@SuppressWarnings("unused") 
	private TenantProvider tenantProvider;
	
	@SuppressWarnings("unused") 
	private ConfigurationAdmin configurationAdmin;

	@Override
	public Person getPerson(ResourceResolver resolver) {
		Session session = (Session) resolver.adaptTo(Session.class);
		return getPerson(resolver,session.getUserID());
	}

	@Override
	public Person getPerson(ResourceResolver resolver, String userId) {
		try {
			UserPropertiesManager upm = resolver.adaptTo(UserPropertiesManager.class);
			// "profile" is the profile node below the user. On a repository error the caller still
			// gets a Person, carrying only the user ID.
			return buildPerson(userId, upm.getUserProperties(userId, "profile"));
		} catch (RepositoryException e) {
			log.warn("Failed to retrieve the user properties: {}", e.getMessage());
			return buildDefaultPerson(userId);
		}
	}
	
	@Override
	public List<Person> listPersons(String... tenantIds) {
		List<Person> persons = new ArrayList<>();
		ResourceResolver adminResolver = null;
		try {
			// A failed login returns the list empty, since the login happens before any tenant is
			// read.
			adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
			for (String tenantId : tenantIds) {
				Tenant tenant = tenantProvider.getTenant(tenantId);
				if (tenant != null) {
					// Users of a tenant live below /home/users/mac/<tenantId>. A missing resource
					// adds nothing, because addPersonsRecursive ignores null.
					Resource tenantResource = adminResolver.getResource("/home/users/mac/" + tenantId);
					addPersonsRecursive(persons, tenantResource);
				} else {
					log.warn("Tenant does not exist: " + tenantId);
				}
			}
		} catch (LoginException e) {
			return persons;
		} finally {
			if (adminResolver != null) adminResolver.close();
		}
		return persons;
	}
	
	/**
	 * Depth-first walk: authorizable folders are descended into and each rep:User node adds one
	 * Person. Other node types are skipped, and an error on one child is logged before the walk
	 * continues with the next.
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
						// The node name is passed as the user ID, read through the admin resolver
						// that owns the resource.
						persons.add(getPerson(resource.getResourceResolver(), childNode.getName()));
					}
				} catch (RepositoryException e) {
					log.error("Error while listing persons: ", e);
				}
			}
		}
	}

	@Override
	public int getHomeLevel() {
		return homeLevel;
	}

	@Override
	public String getHomePath(String path) {
		// Level 2 keeps three segments, e.g. "/content/mac/acme/home/x" gives "/content/mac/acme".
		return Text.getAbsoluteParent(path, homeLevel);
	}

	@Override
	public String getDamPath(ResourceResolver resolver, String contentPath) {
		String path = contentPath;
		// Expects a path under "/content/"; e.g. "/content/mac/acme/page" becomes
		// "/content/dam/mac/acme/page". Paths already under the DAM root are kept.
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
		if (damPath.startsWith(DAM_ROOT_S)) {
			// Inverse of the DAM mapping: "/content/dam/mac/acme/x" gives "/content/mac/acme/x".
			// Any other path is returned unchanged.
			return CONTENT_ROOT_S + damPath.substring(DAM_ROOT_S.length());
		} else {
			return damPath;
		}
	}

	@Override
	public String getTenantId(ResourceResolver resolver, String userId) {
		Tenant tenant = getTenant(userId);
		return tenant != null ? tenant.getId() : null;
	}

	@Override
	public boolean isBelowUserHome(String path) {
		// Matches only paths strictly below a tenant's users home, e.g.
		// "/content/mac/acme/home/users/bob". The trailing "/" keeps the home itself from
		// matching.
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
		Tenant tenant = getTenant(userId);
		return tenant != null ? getTenantHome(tenant.getId()) : null;
	}

	/**
	 * Adapts the user's authorizable resource to a Tenant. Returns null for an unknown user, a
	 * missing resource, or a repository or login error.
	 */
	private Tenant getTenant(String userId) {
		ResourceResolver adminResolver = null;
		try {
			adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
			String authorizablePath = ups.getAuthorizablePath(userId);
			if (authorizablePath == null) {
				return null;
			}
			Resource home = adminResolver.getResource(authorizablePath);
			if (home == null) {
				return null;
			} else {
				return home.adaptTo(Tenant.class);
			}
		} catch (RepositoryException e) {
			log.error("Failed to get a tenant for userId: " + userId);
			return null;
		} catch (LoginException e) {
			log.error("Failed to login to the repository: " + e.getMessage());
			return null;
		} finally {
			if (adminResolver != null && adminResolver.isLive()) {
				adminResolver.close();
			}
		}

	}

	@Override
	public String getTenantHome(String tenantId) {
		return tenantId != null ? "/content/mac/" + tenantId : null;
	}

	@Override
	public String getUsersHome(String tenantId) {
		// E.g. "acme" gives "/content/mac/acme/home/users".
		return tenantId != null ? getTenantHome(tenantId) + "/home/users" : null;
	}

	@Override
	public Page getUserHomePage(ResourceResolver resolver, String userId, boolean create) {
		ResourceResolver adminResolver = null;
		try {
			adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
			Session adminSession = adminResolver.adaptTo(Session.class);

			String tenantHome = getTenantHome(adminResolver, userId);
			if (tenantHome == null) {
				return null;
			}
			String userHomePath = tenantHome + "/home/users/" + userId;
			// With create false, a missing page simply leads to a null result from getPage below.
			if (!adminSession.nodeExists(userHomePath) && create) {
				// lets create the node
				PageManager adminMgr = adminResolver.adaptTo(PageManager.class);
				// check that the tenant home exists
				if (!adminSession.nodeExists(tenantHome)) {
					// The tenant home itself is never created here; only the pages beneath it are.
					log.error("Unable to retrieve user home page: tenant home does not exist: {}", tenantHome);
					return null;
				}
				// Parents are created before children, home then users then the user page, because
				// each create needs an existing parent.
				if (!adminSession.nodeExists(tenantHome + "/home")) {
					adminMgr.create(tenantHome, "home", "/libs/mac/templates/contentpage", "home");
				}
				
				if (!adminSession.nodeExists(tenantHome + "/home/users")) {
					adminMgr.create(tenantHome + "/home", "users", "/libs/mac/templates/contentpage", "users");
				}

				adminMgr.create(tenantHome + "/home/users", userId, "/libs/mac/templates/contentpage", userId);
			}
			// Pages are created with admin rights but read through the caller's resolver, so the
			// result is null if the caller cannot see the page.
			return resolver.adaptTo(PageManager.class).getPage(userHomePath);
		} catch (RepositoryException e) {
			log.error("Error while creating user home page", e);
		} catch (WCMException e) {
			log.error("Error while creating user home page", e);
		} catch (LoginException e) {
			log.error("Error while creating user home page", e);
		} finally {
			if (adminResolver != null && adminResolver.isLive()) {
				adminResolver.close();
			}
		}
		return null;
	}

	private Person buildPerson(String userId, UserProperties userProperties) {
		try {
			String homePath = ups.getAuthorizablePath(userId);
			String displayName = null;
			String avatarUrl = null;
			String company = null;
			String email = null;
			if (userProperties != null) {
				displayName = userProperties.getDisplayName();
				// Holds the repository path of the image; PersonImpl appends the rendition suffix.
				avatarUrl = userProperties.getResource(IMAGE_PATH) != null ? userProperties.getResource(IMAGE_PATH).getPath() : null;
				company = userProperties.getProperty("company");
				email = userProperties.getProperty("email");
			}

			if (company == null || company.length() == 0) {
				// Text.explode drops empty segments, e.g. "/home/users/mac/acme/bob" gives [home,
				// users, mac, acme, bob]. Segment 3 "acme" then becomes "Acme".
				String[] segs = Text.explode(homePath, '/');
				if (segs.length > 3) {
					company = Text.explode(homePath, '/')[3];
					company = company.substring(0, 1).toUpperCase() + company.substring(1);
				} else if (segs.length > 2) {
					company = Text.explode(homePath, '/')[2];
					company = company.substring(0, 1).toUpperCase() + company.substring(1);
				}
			}

			return new PersonImpl(userId, displayName, avatarUrl, homePath, company, email);
		} catch (RepositoryException e) {
			log.warn("Failed to build the Person: {}", e.getMessage());
			return buildDefaultPerson(userId);
		}
	}

	private Person buildDefaultPerson(String userId) {
		return new PersonImpl(userId, null, null, null, null,null);
	}

	@Override
	public String extractTenantId(String path) {
		if (path != null && path.startsWith(CONTENT_ROOT_S)) {
			// split keeps the leading empty segment, e.g. "/content/mac/acme/x" gives ["",
			// "content", "mac", "acme", "x"], so index 3 is "acme".
			String[] pathSplit = path.split("/");
			if (pathSplit.length > 3) {
				return pathSplit[3];
			}
		}

		return null;
	}

	public String getImageCacheKiller(Resource resource) {
		if (resource == null) {
			return null;
		}
		String value = getImageCacheKiller(resource.adaptTo(Node.class));
		if (value != null) {
			// Quotes are stripped so the value can be used directly in a URL.
			value = value.replaceAll("\"", "");
		}
		return value;
	}

	@Override
	public TeamManager getTeamManager(String tenantId) {
		throw new UnsupportedOperationException("getTeamManager() is not supported yet");
	}
	
	@Override
	public String getTenantGroupId(String tenantId) {
		// E.g. "acme" gives "mac-acme-all".
		return "mac-"+tenantId+"-all";
	}
	
	/**
	 * @return the configuration properties, or an empty dictionary if they are not available
	 */
	public Dictionary getIMSConfiguration() {
		try {
			Configuration config = configurationAdmin.getConfiguration("com.adobe.granite.auth.ims");
			if (config != null) {
				Dictionary properties = config.getProperties();
				if (properties != null) {
					return properties;
				}
			}
		}
		catch (IOException e) {
			log.warn(e.getMessage());
		}
		return EMPTY_CONFIG;
	}
	
    	
    /**
     * The etag wins over lastModified. A date read with getLong yields epoch milliseconds as a
     * string.
     */
    private static String getJcrETagOrLastModified(final Node node) {
        if (node != null) {
            try {
                if (node.hasProperty("jcr:content/jcr:etag")) {
                    return node.getProperty("jcr:content/jcr:etag").getString();
                } else if (node.hasProperty("jcr:content/jcr:lastModified")) {
                    return String.valueOf(node.getProperty("jcr:content/jcr:lastModified").getLong());
                }
            } catch (RepositoryException e) {
                log.warn("Unable to get etag or last modified from node.",e);
            }
        }
        return null;
    }

    /**
     * Tried in order: the first sc_a_/sc_c_ child's etag on an asset, the asset's own etag or
     * lastModified, an nt:file, a child "file", then the fileReference target. An error in one
     * step is logged and the next step is tried.
     */
    private static String getImageCacheKiller(final Node node) {
        if (node == null) {
            return null;
        }

        try {
            if (node.isNodeType("dam:Asset")) {
                final NodeIterator iter = node.getNodes("sc_a_* | sc_c_*");
                if (iter.hasNext()) {
                    Node etagNode = iter.nextNode();
                    if (etagNode.hasProperty("etag")) {
                        return etagNode.getProperty("etag").getString();
                    }
                }
                String value = getJcrETagOrLastModified(node);
                if (value != null) {
                    return value;
                }
            }
        } catch (RepositoryException e) {
            log.warn("Unable to get etag from asset",e);
        }
        
        try {
            if (node.isNodeType("nt:file")) {
                String value = getJcrETagOrLastModified(node);
                if (value != null) {
                    return value;
                }
            }
        } catch (RepositoryException e) {
            log.warn("Unable to get etag from nt:file",e);
        }
        
        try {
            if (node.hasNode("file")) {
                return getImageCacheKiller(node.getNode("file"));
            }
        } catch (RepositoryException e) {
            log.warn("Unable to get etag from file",e);
        }
        
        try {
            if (!node.hasProperty("fileReference")) {
                return null;
            }

            final String path = node.getProperty("fileReference").getString();
            if (!node.getSession().nodeExists(path)) {
                return null;
            }
            return getImageCacheKiller(node.getSession().getNode(path));

        } catch (RepositoryException e) {
            log.warn("Unable to get etag from fileReference",e);
            return null;
        }
    }
	

	@Override
	public String getIMSUserId(ResourceResolver resolver, String userId) throws RepositoryException {
		Authorizable authorizable = resolver.adaptTo(UserManager.class).getAuthorizable(userId);
		// Key is "oauth/oauthid-" plus the IMS client_id; with no IMS configuration it ends in
		// "null".
		Value[] property = authorizable.getProperty("oauth/oauthid-"+getIMSConfiguration().get("client_id"));
		if (property != null && property.length > 0) {
			return property[0].getString();
		}
		return null;
	}
	
	protected void bindUps(UserPropertiesService ups) {
		this.ups = ups;
	}

	/**
	 * Clears only if the same instance is unbound, so a late unbind of a replaced service keeps
	 * the newer one.
	 */
	protected void unbindUps(UserPropertiesService ups) {
		if (this.ups == ups) {
			this.ups = null;
		}
	}

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}

	protected void bindTenantProvider(TenantProvider tenantProvider) {
		this.tenantProvider = tenantProvider;
	}

	protected void unbindTenantProvider(TenantProvider tenantProvider) {
		if (this.tenantProvider == tenantProvider) {
			this.tenantProvider = null;
		}
	}

	protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}

	protected void unbindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		if (this.configurationAdmin == configurationAdmin) {
			this.configurationAdmin = null;
		}
	}
}
