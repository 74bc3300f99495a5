/*
 * Runs when the Sling tenant framework sets up a tenant and builds that tenant's workspace in the
 * repository. It creates the tenant's user groups and nests them, creates a page tree (a redirect
 * root, home with groups and users, and portfolios with a default portfolio), and sets ACLs on the
 * tenant home, the portfolios page and a new DAM folder. It also creates a login-content folder,
 * saves, and copies template content into the page root, the DAM folder and the login folder. The
 * template source comes from a per-tenant property or from the path configured at activation.
 * setup returns null on every path and remove does nothing.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.TenantManager;
import com.adobe.mac.core.api.util.AclUtil;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;
import javax.jcr.security.Privilege;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.OsgiUtil;
import org.apache.sling.tenant.Tenant;
import org.apache.sling.tenant.spi.TenantCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(TenantCustomizer.class)
@Component(
		metatype = false,
		immediate = true,
		label = "Marketing Cloud Tenant Customizer",
		description = "Service responsible for setting up the Marketing Cloud Tenants"
)
@Property(
		name = "service.ranking",
		intValue = 10000
)
public class TenantCustomizerImpl implements TenantCustomizer {
	
	private static final Logger log = LoggerFactory.getLogger(TenantCustomizerImpl.class);

	private static final String MAC_USERS_GROUP = "mac-users";
	private static final String EVERYONE_GROUP = "everyone";

	private static final String INITIAL_CONTENT_PATH = "initial.content.path";
	private static final String DEFAULT_INTIAL_CONTENT_PATH = "/content/mac/default/templates/v1";
	
	/**
	 * Configuration key for the fallback template location; activate reads it into
	 * defaultInitialContentPath.
	 */
	@Property(value=DEFAULT_INTIAL_CONTENT_PATH, label="Default Tenant Initial Content Path", description="Default path to the initial content of a tenant")
	private static final String INTIAL_CONTENT_PATH_KEY = "mac.tenant.initial.content.path";

	
    @Reference
    private MacHelper macHelper;
    @Reference
    private ResourceResolverFactory resolverFactory;
    private String defaultInitialContentPath;
    
    @Activate
    private void activate(Map<String,Object> props) {
    	// OsgiUtil.toString falls back to the built-in default when the key is missing from the
    	// configuration.
    	defaultInitialContentPath = OsgiUtil.toString(props.get(INTIAL_CONTENT_PATH_KEY), DEFAULT_INTIAL_CONTENT_PATH);
    }
    	          
    @Override
    public Map<String, Object> setup(Tenant tenant, ResourceResolver resolver) {
    	log.info("Setup tenant {}", tenant.getId());
    	
    	String tenantId = tenant.getId();
    	String tenantHome = macHelper.getTenantHome(tenantId);
    	String parentHome = Text.getRelativeParent(tenantHome, 1);
    	String tenantDamHome = macHelper.getTenantDamHome(tenantId);
    	String loginHome = macHelper.getLoginContentHome(tenantId);
    	// A tenant property "initial.content.path" wins. If it is absent or an empty string,
    	// defaultIfEmpty falls back to the configured default, for example
    	// "/content/mac/default/templates/v1".
    	String initialContentPath = (String) StringUtils.defaultIfEmpty((CharSequence)tenant.getProperty(INITIAL_CONTENT_PATH, defaultInitialContentPath), defaultInitialContentPath);
    	// For tenant id "acme" these are "mac-acme-all" and "mac-acme-administrators", both
    	// created under the intermediate path "mac/acme".
    	String tenantGroupId = "mac-" + tenantId + "-all";
    	String tenantAdminGroupId = "mac-" + tenantId + "-administrators";
    	
    	UserManager um = resolver.adaptTo(UserManager.class);
    	PageManager pm = resolver.adaptTo(PageManager.class);
    	Session session = resolver.adaptTo(Session.class);
   	
    	try {
    		
    		String intermediatePath = "mac/" + tenantId;
			Group tenantGroup = AclUtil.getOrCreateGroup(um, intermediatePath, tenantGroupId);
			Group tenantAdminGroup = AclUtil.getOrCreateGroup(um, intermediatePath, tenantAdminGroupId);
			// The two tenant groups are created before this check, so an early return here can
			// leave those groups in place while no pages are created.
			Group macUsers = (Group)um.getAuthorizable(MAC_USERS_GROUP);
			Group everyone = (Group)um.getAuthorizable(EVERYONE_GROUP);
			if (macUsers == null || everyone == null) {
				log.error("Failed to access either of the crx groups {}", Arrays.toString(new String[] { MAC_USERS_GROUP, EVERYONE_GROUP }));
				return null;
			}
																								
    		// Setup the group structure: admins inside the tenant group, tenant group inside mac-users

			tenantGroup.addMember(tenantAdminGroup);
    		macUsers.addMember(tenantGroup);
    		
    		// Create the page structure
    		// <tenantid> - redirect page
    		// <tenantid>/home
    		// <tenantid>/home/groups
    		// <tenantid>/home/users
    		// <tenantid>/portfolios - portfolio listing
    	
    		Page tenantPage = createRedirectPage(pm, parentHome, tenantId, tenant.getName(), null, "USER_FEED");
    		Page home = createContentPage(pm, tenantPage.getPath(), "home", "home", true);
    		createContentPage(pm, home.getPath(), "groups", "groups", true);
    		createContentPage(pm, home.getPath(), "users", "users", false);
    		// The node is named "portfolios" but carries the title "Campaigns" and the
    		// campaignspage type; the default portfolio below it uses the same type and template.
    		Page portFolioPage = createPage(pm, tenantPage.getPath(), "portfolios", "Campaigns", false, "mac/components/campaignspage", "/libs/mac/templates/campaignspage");

    		createPage(pm, portFolioPage.getPath(), "default", "Default Portfolio", false, "mac/components/campaignspage", "/libs/mac/templates/campaignspage");
    		
    		// Initialize ACLs for everyone and the tenant group
    		AclUtil.setACL(resolver, everyone, tenantHome, false, new String[] {  Privilege.JCR_ALL });   	
    		AclUtil.setACL(resolver, tenantGroup, tenantHome, true, new String[] {  Privilege.JCR_READ, Privilege.JCR_READ_ACCESS_CONTROL });
    		AclUtil.setACL(resolver, tenantGroup, portFolioPage.getPath(), new HashMap<String,String>() {
				{
					put("rep:glob", "/*");
				}
			}, true, new String[] {  Privilege.JCR_MODIFY_PROPERTIES, Privilege.JCR_ADD_CHILD_NODES, Privilege.JCR_MODIFY_ACCESS_CONTROL, Privilege.JCR_NODE_TYPE_MANAGEMENT });
    		    		
    		// Setup tenant DAM structure
    		Node damHomeNode = JcrUtil.createPath(tenantDamHome, "sling:OrderedFolder", session);
    		damHomeNode.setProperty("jcr:title", tenant.getName());
    		AclUtil.setACL(resolver, everyone, tenantDamHome, false, new String[] { Privilege.JCR_ALL });
    		AclUtil.setACL(resolver, tenantGroup, tenantDamHome, true, new String[] { Privilege.JCR_ALL });

    		// Setup login screen content home
    		JcrUtil.createPath(loginHome, "nt:folder", session);
    		// The copies below use Workspace.copy, which works on persisted items only, so the DAM
    		// and login nodes must be saved first.
    		session.save();
    		
    		copyContent(resolver, initialContentPath, tenantPage.getPath());
    		copyContent(resolver, initialContentPath, damHomeNode.getPath());
    		copyContent(resolver, initialContentPath, loginHome);
    		
    	} catch (Exception e) {
    		// createPage and createRedirectPage save after each page, so a failure part way
    		// through leaves the earlier pages and groups persisted; the error is only logged.
    		log.error("Failed to setup the tenant: {}", tenantId, e);
    	}
    	return null;
    }

    @Override
    public void remove(Tenant tenant, ResourceResolver resolver) {
    	// nothing is removed
    }
    
    /**
     * PageManager.create builds the page from the template. The resource type and hideInNav are
     * then overwritten on its jcr:content node and saved at once, which the later Workspace.copy
     * calls rely on.
     */
    private Page createPage(PageManager pm, String parentPath, String name, String title, boolean hideInNav, String resourceType, String contentTemplate) throws WCMException, RepositoryException {
    	Page page = pm.create(parentPath, name, contentTemplate, title);
    	Node content = page.getContentResource().adaptTo(Node.class);
    	content.setProperty("sling:resourceType", resourceType);
    	content.setProperty("hideInNav", hideInNav);
    	content.getSession().save();
    	return page;
    }

    private Page createContentPage(PageManager pm, String parentPath, String name, String title, boolean hideInNav) throws WCMException, RepositoryException {
    	return createPage(pm, parentPath, name, title, hideInNav, "mac/components/contentpage", "/libs/mac/templates/contentpage");
    }

    /**
     * Creates a page whose content node carries redirectType (the tenant root uses "USER_FEED")
     * and the redirect resource type. navTitle is set only when one is given, and the single
     * caller passes null.
     */
    private Page createRedirectPage(PageManager pm, String parentPath, String name, String title, String navigationTitle, String redirectType) throws WCMException, RepositoryException {
    	String resoureceType = "mac/components/redirect";
    	String contentTemplate = "/libs/mac/templates/contentpage";
    	Page page = pm.create(parentPath, name, contentTemplate, title);
    	Node content = page.getContentResource().adaptTo(Node.class);
    	content.setProperty("redirectType", redirectType);
    	content.setProperty("sling:resourceType", resoureceType);
    	if (navigationTitle != null) {
    		content.setProperty("navTitle", navigationTitle);
    	}
    	content.getSession().save();
    	return page;
    }
        
    /**
     * Builds the source path from the template base plus the destination's parent. For example,
     * base "/t/v1" and destination "/content/mac/acme" read "/t/v1/content/mac", and each child of
     * that node is copied under "/content/mac/acme". A missing source only logs a warning.
     */
    private void copyContent(ResourceResolver resolver, String srcBasePath, String dstPath) {
    	String srcPath = srcBasePath + Text.getRelativeParent(dstPath, 1 );
    	Resource src = resolver.getResource(srcPath);
    	if (src != null) {
    		Session session = resolver.adaptTo(Session.class);
    		Workspace workspace = session.getWorkspace();
    		for (Iterator<Resource> children = src.listChildren(); children.hasNext(); ) {
    			Resource child = children.next();
    			String targetPath = dstPath + "/" + child.getName();
    			try {
    				// The destination already has its own jcr:content from page creation, and
    				// Workspace.copy fails when the target exists, so jcr:content children are
    				// skipped.
    				if (!"jcr:content".equals(child.getName())) {
    					workspace.copy(child.getPath(), targetPath);
    				}
    			} catch (RepositoryException e) {
    				// A failed child is logged and the loop continues with the remaining children;
    				// copies already made are persisted by the workspace.
    				log.error("Failed to copy content from {}\u00a0to {}", child.getPath(), targetPath, e);
    			}
    		}
    	} else {
    		log.warn("Could not access the src resource {}", srcPath);
    	}
    }

	protected void bindMacHelper(MacHelper macHelper) {
		this.macHelper = macHelper;
	}

	protected void unbindMacHelper(MacHelper helper) {
		// The reference is cleared only if it still points to the instance being unbound, so a
		// newer binding survives a late unbind; the other unbind methods here do the same.
		if(this.macHelper == helper) {
			this.macHelper = null;
		}
	}
	
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory ) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory factory) {
		if (resolverFactory == factory) {
			resolverFactory = null;
		}
	}

	private TenantManager tenantManager;

	protected void bindTenantManager(TenantManager tenantManager) {
		this.tenantManager = tenantManager;
	}

	protected void unbindTenantManager(TenantManager tenantManager) {
		if (this.tenantManager == tenantManager) {
			this.tenantManager = null;
		}
	}
}
