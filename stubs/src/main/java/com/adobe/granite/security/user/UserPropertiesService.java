/*
 * Stand-in for the maker's user properties API (the service), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.security.user;

import javax.jcr.RepositoryException;

public interface UserPropertiesService {

    String getAuthorizablePath(String authorizableId) throws RepositoryException;
}
