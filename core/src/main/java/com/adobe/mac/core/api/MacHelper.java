package com.adobe.mac.core.api;

import com.adobe.mac.core.api.productcontext.Organization;
import com.adobe.mac.core.api.productcontext.ProductContext;
import com.adobe.mac.core.api.team.TeamManager;
import com.day.cq.wcm.api.Page;

import java.util.Collection;
import java.util.Dictionary;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Path and identity helpers for tenants and users. getTenantHome exists both with and without a
 * resolver.
 */
public interface MacHelper {

    Person getPerson(ResourceResolver resourceResolver, String userId);

    Person getPerson(ResourceResolver resourceResolver);

    String getPersonDisplayName(ResourceResolver resourceResolver, String userId);

    List<Person> listPersons(String... tenantIds);

    int getHomeLevel();

    String getHomePath(String path);

    String getDamPath(ResourceResolver resourceResolver, String contentPath);

    public String getContentPath(String path);

    /**
     * @param resourceResolver the adapted version of RR which is able to provide a tenant home
     * @param userId the user whose tenant home is wanted
     * @return prefix every page path with this this string to gain cross-site ability
     */
    public String getTenantHome(ResourceResolver resourceResolver, String userId);

    public String getTenantId(ResourceResolver resourceResolver, String userId);

    /**
     * @return the tenant a resource belongs to, or null
     */
    public String getTenantId(Resource resource);

    /**
     * @return the DAM folder of a tenant, e.g. /content/dam/mac/zurich
     */
    String getTenantDamHome(String tenantId);

    /**
     * @return the folder of a tenant's login screen content
     */
    String getLoginContentHome(String tenantId);

    /**
     * @param tenantId
     * @return the user home path starting from a configurable tenant home e.g. /content/mac/zurich/users
     */
    String getUsersHome(String tenantId);

    /**
     * @param path some path within a tenant home
     * @return is the given path beyond (exclusive) a user home page i.e. does it lead up to its root?
     */
    boolean isBelowUserHome(String path);

    /**
     *
     * @param resourceResolver
     * @param create
     * @return the user home page resource, optionally creating it if it does not exist
     */
    Page getUserHomePage(ResourceResolver resourceResolver, String userId, boolean create);

    Page getGroupHomePage(ResourceResolver resourceResolver, String groupId, boolean create);

    Page getUserProfilePage(ResourceResolver resourceResolver, String userId, boolean create);

    /**
     * Overload without a resolver, so it can work from the tenant id alone.
     */
    String getTenantHome(String tenantId);

    String extractTenantId(String resourcePath);

    String getTenantGroupId(String tenantId);

    /**
     * Returns a raw Dictionary, so callers must cast the entries themselves.
     */
    Dictionary getIMSConfiguration();

    public String getImageCacheKiller(Resource imageOrParent);

    public TeamManager getTeamManager(String tenantId);

    public String getIMSUserId(ResourceResolver resourceResolver, String userId);

    public Collection<Organization> getOrganizations(ResourceResolver resourceResolver, String userId) throws MacException;

    /**
     * @param product only contexts of this product, or null for all
     */
    public Collection<ProductContext> getProductContexts(ResourceResolver resourceResolver, String userId, MarketingProduct product) throws MacException;

    /**
     * @return the absolute URL of a path on this server, as the request reached it
     */
    public String getExternalLink(HttpServletRequest request, String path);
}
