/*
 * Sets up tenant and user areas in the content repository and links each tenant to a group mapping
 * in an OSGi configuration. Creating a tenant runs three steps in order: it creates or reuses the
 * tenant group and adds it to mac-users, builds the tenant's page tree with access entries for
 * that group, and then appends a mapping entry to the IMS provider configuration. Removing a
 * tenant only drops that mapping entry. Each repository step opens its own administrative resolver
 * and closes it in a finally block. The bind and unbind methods set and clear the three service
 * fields.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.TenantManager;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.AccessControlException;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.AccessControlPolicyIterator;
import javax.jcr.security.Privilege;

import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantManagerImpl implements TenantManager
{

    private static final Logger log = LoggerFactory.getLogger(BoardManagerImpl.class);

    /**
     * Service PID used in an LDAP filter to find the configuration whose group mapping property
     * this class reads and rewrites.
     */
    private static final String PID_IMS_PROVIDER = "com.adobe.granite.auth.ims.impl.IMSProviderImpl";

    /**
     * Property key in that configuration that holds a String array of entries in the form
     * groupId:regex:tenantId.
     */
    private static final String IMS_GROUP_MAPPINGS = "oauth.provider.ims.group.mapping";

    /**
     * Each newly created tenant group is added as a member of this authorizable, but only when it
     * exists and is a group.
     */
    private static final String MAC_USERS_GROUP = "mac-users";

    /**
     * Set by bindResolverFactory and used to open a fresh administrative resolver for each
     * repository operation; if it is null, the resulting exception is thrown inside the callers'
     * try blocks and only logged.
     */
    private ResourceResolverFactory resolverFactory;

    /**
     * Used only by getIMSConfiguration to list configurations by PID.
     */
    private ConfigurationAdmin configAdmin;

    private MacHelper macHelper;

    /**
     * @see com.adobe.mac.core.TenantManager#createTenantHome(String, String)
     */
    @Override
    public String createTenantHome(final String parentPath, final String tenantId)
    {

        // For example, parent /content/mac and tenant t1 give the home /content/mac/t1 and the
        // group id mac-t1-all.
        final String tenantHome = parentPath + "/" + tenantId;
        final String groupId = getTenantGroupId(tenantId);
        // The group must exist before the content step, because createTenantContent looks it up to
        // write the ACL entries; the returned group is not used here.
        getOrCreateTenantGroup(tenantId, groupId);
        createTenantContent(tenantHome, tenantId, groupId);
        // Runs even when earlier steps failed, because those helpers catch and log their own
        // exceptions.
        addIMSProviderMapping(groupId, tenantId);

        return null;
    }

    /**
     * @see com.adobe.mac.core.TenantManager#removeTenantHome(java.lang.String)
     */
    @Override
    public void removeTenantHome(final String tenantId)
    {
        // Derives the same group id as createTenantHome, so the entries that start with that id
        // and a colon are removed; the group and the pages stay in the repository.
        final String groupId = getTenantGroupId(tenantId);
        removeIMSProviderMapping(groupId);
    }

    @Override
    public String createUserHome(final String tenantHome, final String userId)
    {
        // Declared outside the try so the finally block can close it.
        ResourceResolver adminResolver = null;
        try
        {
            final String path = tenantHome + "/" + userId;
            adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
            final PageManager pageManager = adminResolver.adaptTo(PageManager.class);
            // If a page already exists at the raw id, no page is created and no ACL changes; its
            // path is returned as it is.
            Page userHome = pageManager.getPage(path);
            if (userHome != null)
            {
                return userHome.getPath();
            }
            // The id is first turned into a valid node name with the hyphen label mapping, because
            // PageManager.create needs a valid name.
            final String escapedUserId = JcrUtil.createValidName(userId, JcrUtil.HYPHEN_LABEL_CHAR_MAPPING);
            userHome = pageManager.create(tenantHome, escapedUserId, "/libs/mac/templates/contentpage", userId);
            final Node content = userHome.getContentResource().adaptTo(Node.class);
            // Overrides the template's resource type so the page renders with the mac contentpage
            // component.
            content.setProperty("sling:resourceType", "mac/components/contentpage");
            // The page was created under the escaped name, so this move gives it the raw user id
            // as its node name, unless the two are the same. The returned path and the ACL both use
            // this path, and the lookup on line 96 uses the same form.
            final String destPath = tenantHome + "/" + userId;

            final Session adminSession = adminResolver.adaptTo(Session.class);
            if (!destPath.equals(userHome.getPath()))
            {
                adminSession.move(userHome.getPath(), destPath);
            }
            // One save writes both the property change and the move before the ACL step, which
            // saves again.
            adminSession.save();
            final UserManager um = adminResolver.adaptTo(UserManager.class);
            // Only a user with this id, not a group, gets full rights on the home; otherwise no
            // entry is added and the path is still returned.
            final Authorizable auth = um.getAuthorizable(userId);
            if (auth != null && !auth.isGroup())
            {
                setACL(adminResolver, auth, destPath, true, Privilege.JCR_ALL);
            }
            else
            {
                log.warn("Failed to get the authorizable for " + userId);
            }
            return destPath;
        }
        catch (Exception e)
        {
            // Any failure, including a failed create or move, is logged and the method returns
            // null; changes saved before the failure stay.
            log.error("Failed to create the user home: " + e.getMessage());
        }
        finally
        {
            // The isLive check avoids closing a resolver that is already closed.
            if (adminResolver != null && adminResolver.isLive())
            {
                adminResolver.close();
            }
        }
        return null;
    }

    private String getTenantGroupId(final String tenantId)
    {
        // Group id pattern shared by create and remove; tenant t1 maps to mac-t1-all.
        return "mac-" + tenantId + "-all";
    }

    private void addIMSProviderMapping(final String groupId, final String tenantId)
    {
        // Starts from the stored entries, or from an empty list when there are none, and appends
        // the new entry, so a second call for the same tenant stores a duplicate.
        final List<String> mappings = getIMSMappings() != null ? getIMSMappings() : new ArrayList<String>();
        final String regex = tenantId + ",.*@" + tenantId + ".com";
        // For tenant t1 and group mac-t1-all, the entry is mac-t1-all:t1,.*@t1.com:t1.
        final String mappingEntry = StringUtils.join(new String[] { groupId, regex, tenantId }, ":");
        mappings.add(mappingEntry);
        // Writes back the whole list, replacing the previous array.
        setIMSMapping(mappings);
    }

    private void removeIMSProviderMapping(final String groupId)
    {
        // Null when the configuration or the property is missing; in that case nothing is written.
        final List<String> mappings = getIMSMappings();
        if (mappings != null)
        {
            // The trailing colon limits matches to the first field, so removing mac-t1-all does
            // not touch an entry for a group such as mac-t1-all2.
            final String prefix = groupId + ":";
            final Iterator<String> mappingEntries = mappings.iterator();
            while (mappingEntries.hasNext())
            {
                final String mapping = mappingEntries.next();
                if (mapping != null && mapping.startsWith(prefix))
                {
                    // Removal goes through the iterator so the list can change while it is walked;
                    // every matching entry, duplicates included, is dropped.
                    mappingEntries.remove();
                }
            }
            setIMSMapping(mappings);
        }
    }

    /**
     * Returns the existing group when the id already names a group, null when it names a user or
     * when any exception occurs, and otherwise a newly created group.
     */
    private Group getOrCreateTenantGroup(final String tenantId, final String groupId)
    {
        ResourceResolver adminResolver = null;
        try
        {
            adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
            final UserManager um = adminResolver.adaptTo(UserManager.class);
            final Authorizable auth = um.getAuthorizable(groupId);
            if (auth != null)
            {
                if (auth.isGroup())
                {
                    return (Group)auth;
                }

                log.error("Authorizable " + groupId + " already exists and it is not a group.");
                return null;
            }
            final String intermediatePath = "mac/" + tenantId;
            // The anonymous principal only supplies the name, which becomes the group's principal
            // name; mac/tenantId is passed as the intermediate path.
            final Group tenantGroup = um.createGroup(new Principal()
            {
                @Override
                public String getName()
                {
                    return groupId;
                }
            }, intermediatePath);
            if (tenantGroup != null)
            {
                // A failed membership is only logged; the group is still saved and returned.
                final Authorizable macUsers = um.getAuthorizable(MAC_USERS_GROUP);
                if (macUsers != null && macUsers.isGroup())
                {
                    ((Group)macUsers).addMember(tenantGroup);
                }
                else
                {
                    log.error("Failed to access the " + MAC_USERS_GROUP + " group.");
                }
            }
            // A single save covers both the new group and the membership change.
            adminResolver.adaptTo(Session.class).save();

            return tenantGroup;
        }
        catch (Exception e)
        {
            log.warn("user not added to group due to Exception ", e);
        }
        finally
        {
            if (adminResolver != null && adminResolver.isLive())
            {
                adminResolver.close();
            }
        }
        return null;
    }

    private void setIMSMapping(final List<String> mapping)
    {
        try
        {
            final Configuration configuration = getIMSConfiguration();
            if (configuration != null)
            {
                final Dictionary properties = configuration.getProperties();
                // Every existing property is copied into a new Hashtable, so update receives the
                // full set with only the mapping key replaced and the other provider settings are
                // kept.
                final Hashtable<Object, Object> clone = new Hashtable<Object, Object>();
                final Enumeration keys = properties.keys();
                while (keys.hasMoreElements())
                {
                    final Object key = keys.nextElement();
                    clone.put(key, properties.get(key));
                }
                clone.put(IMS_GROUP_MAPPINGS, mapping.toArray(new String[mapping.size()]));
                // ConfigurationAdmin persists the dictionary and passes the updated properties to
                // the configured service.
                configuration.update((Dictionary) clone);
            }
            else
            {
                log.warn("Failed to access the IMS configuration.");
            }
        }
        catch (Exception e)
        {
            // Errors are only logged; callers cannot tell that the mapping was not stored.
            log.error(e.getMessage());
        }
    }

    private List<String> getIMSMappings()
    {
        final Configuration configuration = getIMSConfiguration();
        if (configuration != null)
        {
            // The cast expects the property to be stored as a String array; any other type throws
            // a ClassCastException that is not caught here or in the callers.
            final String[] config = (String[]) configuration.getProperties().get(IMS_GROUP_MAPPINGS);
            if (config != null)
            {
                // A separate ArrayList is returned because the list from Arrays.asList alone is
                // fixed-size and would reject the add and the iterator remove that the callers
                // perform.
                final List<String> mappings = new ArrayList<String>(config.length);
                mappings.addAll(Arrays.asList(config));
                return mappings;
            }
        }
        else
        {
            log.warn("Failed to access the IMS configuration.");
        }
        return null;
    }

    private Configuration getIMSConfiguration()
    {
        try
        {
            final String filter = "(service.pid=" + PID_IMS_PROVIDER + ")";
            final Configuration[] configs = configAdmin.listConfigurations(filter);
            // The first matching configuration is used; no match or an exception gives null.
            return (configs != null && configs.length > 0) ? configs[0] : null;
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
        }
        return null;
    }

    private void createTenantContent(final String tenantHome, final String tenantId, final String groupId)
    {
        ResourceResolver adminResolver = null;
        try
        {
            // Pages are created from the parent of tenantHome, so for /content/mac/t1 the page
            // named t1 is made under /content/mac and ends up at tenantHome itself.
            final String tenantParentPath = Text.getRelativeParent(tenantHome, 1);
            adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
            final PageManager pm = adminResolver.adaptTo(PageManager.class);
            final Page tenant = createRedirectPage(pm, tenantParentPath, tenantId, tenantId, "USER_FEED");
            // Home holds groups and users; groups is hidden from navigation and users is not.
            final Page home = createPage(pm, tenant.getPath(), "home", "home", true);
            createPage(pm, home.getPath(), "groups", "groups", true);
            createPage(pm, home.getPath(), "users", "users", false);
            createRedirectPage(pm, tenant.getPath(), "feed", "Feed", "USER_FEED");
            createRedirectPage(pm, tenant.getPath(), "boards", "Boards", "USER_BOARDS");
            final UserManager um = adminResolver.adaptTo(UserManager.class);
            final Authorizable auth = um.getAuthorizable(groupId);
            final Authorizable everyone = um.getAuthorizable("everyone");
            // Both entries are written only when the group exists; the deny for everyone is added
            // first, so the tenant group's read allow follows it in the list on tenantHome.
            if (auth != null && auth.isGroup())
            {
                setACL(adminResolver, everyone, tenantHome, false, Privilege.JCR_ALL);
                setACL(adminResolver, auth, tenantHome, true, Privilege.JCR_READ);
            }
            else
            {
                log.warn("Failed to get the authorizable for " + groupId);
            }
        }
        catch (Exception e)
        {
            // Any failure is logged; pages saved before it remain.
            log.warn("user not added to group due to Exception ", e);
        }
        finally
        {
            if (adminResolver != null && adminResolver.isLive())
            {
                adminResolver.close();
            }
        }
    }

    /**
     * Resolves each privilege name through the access control manager, and a HashSet drops
     * repeats. It adds one entry for the authorizable's principal to the path's list, then sets
     * the policy and saves.
     */
    private void setACL(final ResourceResolver resolver, final Authorizable auth, final String path,
        final boolean allow, final String... privs) throws RepositoryException
    {
        final Session adminSession = resolver.adaptTo(Session.class);
        final AccessControlManager accessControlManager = adminSession.getAccessControlManager();
        final Principal principal = auth.getPrincipal();
        final Set<Privilege> privileges = new HashSet<Privilege>();
        for (final String privilege : privs)
        {
            privileges.add(accessControlManager.privilegeFromName(privilege));
        }
        final JackrabbitAccessControlList acl = getEditablePolicy(path, accessControlManager);
        // The entry is appended; earlier entries on the path are kept.
        acl.addEntry(principal, privileges.toArray(new Privilege[privileges.size()]), allow);
        accessControlManager.setPolicy(path, acl);
        // Saves the resolver's whole session, so pending changes made by the caller are written
        // too.
        adminSession.save();
    }

    /**
     * Each page is saved right after it is created, so later pages and the ACL step work on
     * persisted nodes.
     */
    private Page createPage(final PageManager pm, final String parentPath, final String name, final String title,
        final boolean hideInNav) throws WCMException, RepositoryException
    {
        final String resoureceType = "mac/components/contentpage";
        final String contentTemplate = "/libs/mac/templates/contentpage";
        final Page page = pm.create(parentPath, name, contentTemplate, title);
        final Node content = page.getContentResource().adaptTo(Node.class);
        content.setProperty("sling:resourceType", resoureceType);
        content.setProperty("hideInNav", hideInNav);
        content.getSession().save();
        return page;
    }

    /**
     * Works like createPage but uses the redirect component and stores redirectType instead of
     * hideInNav.
     */
    private Page createRedirectPage(final PageManager pm, final String parentPath, final String name,
        final String title, final String redirectType) throws WCMException, RepositoryException
    {
        final String resoureceType = "mac/components/redirect";
        final String contentTemplate = "/libs/mac/templates/contentpage";
        final Page page = pm.create(parentPath, name, contentTemplate, title);
        final Node content = page.getContentResource().adaptTo(Node.class);
        content.setProperty("redirectType", redirectType);
        content.setProperty("sling:resourceType", resoureceType);
        content.getSession().save();
        return page;
    }

    /**
     * Prefers a list already bound to the path, so new entries join the existing ones; otherwise
     * it takes the first applicable Jackrabbit list, which setPolicy then binds. If neither
     * exists, the exception ends the caller's step.
     */
    private JackrabbitAccessControlList getEditablePolicy(final String path,
        final AccessControlManager accessCtrlManager) throws RepositoryException
    {
        final AccessControlPolicy[] existing = accessCtrlManager.getPolicies(path);
        for (final AccessControlPolicy p : existing)
        {
            if (p instanceof JackrabbitAccessControlList)
            {
                return (JackrabbitAccessControlList)p;
            }
        }

        final AccessControlPolicyIterator it = accessCtrlManager.getApplicablePolicies(path);
        while (it.hasNext())
        {
            final AccessControlPolicy p = it.nextAccessControlPolicy();
            if (p instanceof JackrabbitAccessControlList)
            {
                return (JackrabbitAccessControlList)p;
            }
        }
        throw new AccessControlException("No modifiable ACL at " + path);
    }

    protected void bindResolverFactory(final ResourceResolverFactory resolverFactory)
    {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(final ResourceResolverFactory resolverFactory)
    {
        // The field is cleared only when it holds the same instance, so a late unbind of a
        // replaced service leaves the newer one in place.
        if (this.resolverFactory == resolverFactory)
        {
            this.resolverFactory = null;
        }
    }

    protected void bindConfigAdmin(final ConfigurationAdmin configAdmin)
    {
        this.configAdmin = configAdmin;
    }

    protected void unbindConfigAdmin(final ConfigurationAdmin configAdmin)
    {
        // Same identity check as for the resolver factory.
        if (this.configAdmin == configAdmin)
        {
            this.configAdmin = null;
        }
    }

    protected void bindMacHelper(final MacHelper macHelper)
    {
        this.macHelper = macHelper;
    }

    protected void unbindMacHelper(final MacHelper macHelper)
    {
        // Same identity check as the other unbind methods.
        if (this.macHelper == macHelper)
        {
            this.macHelper = null;
        }
    }

}
