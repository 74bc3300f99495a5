/*
 * Stand-in for the maker's Shared Cloud sync API (a shared folder), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.scc.api;

import java.util.Set;

import org.apache.sling.api.resource.Resource;

public interface SharedFolder {

    Set<String> listUsers();

    void addUser(String userId) throws UserNotFoundException;

    void removeUser(String userId);

    void updateThumbnail(Resource thumbnail);

    void unshare();
}
