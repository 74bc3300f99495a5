package com.adobe.mac.core;

import com.day.cq.wcm.api.Page;

import java.util.Dictionary;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Path and identity helpers for tenants and users. getTenantHome exists both with and without a
 * resolver.
 */
public interface MacHelper {

    Person getPerson(ResourceResolver resourceResolver, String userId);

    Person getPerson(ResourceResolver resourceResolver);

    List<Person> listPersons(String... userIds);

    int getHomeLevel();

    String getHomePath(String tenantId);

    String getDamPath(ResourceResolver resourceResolver, String contentPath);

    public String getContentPath(String path);

    /**
     * @param resourceResolver the adapted version of RR which is able to provide a tenant home
     * @param resourcePath can be any resource within a tenant home
     * @return prefix every page path with this this string to gain cross-site ability
     */
    public String getTenantHome(ResourceResolver resourceResolver, String resourcePath);

    public String getTenantId(ResourceResolver resourceResolver, String path);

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

    /**
     * Overload without a resolver, so it can work from the path string alone.
     */
    String getTenantHome(String resourcePath);

    String extractTenantId(String resourcePath);

    String getTenantGroupId(String userId);

    /**
     * Returns a raw Dictionary, so callers must cast the entries themselves.
     */
    Dictionary getIMSConfiguration();

    public String getImageCacheKiller(Resource imageOrParent);

    public TeamManager getTeamManager(String tenantId);

    /**
     * Unlike getPerson, this can throw RepositoryException.
     */
    public String getIMSUserId(ResourceResolver resourceResolver, String userId) throws RepositoryException;
}
