/*
 * Stand-in for the maker's Shared Cloud sync API (the service), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.scc.api;

import org.apache.jackrabbit.api.security.user.Group;
import org.apache.sling.api.resource.Resource;

public interface SCSyncService {

    SharedFolder shareFolder(Resource folder, Resource thumbnail, Group group) throws Exception;
}
