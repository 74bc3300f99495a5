/*
 * Stand-in for the maker's user properties API (reads profiles through a resolver), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.security.user;

import javax.jcr.RepositoryException;

public interface UserPropertiesManager {

    UserProperties getUserProperties(String authorizableId, String relPath) throws RepositoryException;
}
