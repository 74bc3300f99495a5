/*
 * Stand-in for the maker's user properties API (a user's profile node), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.security.user;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;

public interface UserProperties {

    Node getNode();

    String getDisplayName() throws RepositoryException;

    String getProperty(String relPath) throws RepositoryException;

    <T> T getProperty(String relPath, T defaultValue, Class<T> type) throws RepositoryException;

    Resource getResource(String relPath) throws RepositoryException;
}
