/*
 * Stand-in for the maker's activity streams API (an activity object being built; the code never names this type), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.activitystreams;

public interface MutableActivityObject extends ActivityObject {

    MutableActivityObject setId(String id);

    MutableActivityObject setObjectType(String objectType);

    MutableActivityObject setDisplayName(String displayName);

    MutableActivityObject setContent(String content);

    MutableActivityObject setAuthorUserId(String userId);

    MutableActivityObject setProperty(String name, Object value);
}
