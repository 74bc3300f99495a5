/*
 * Stand-in for the maker's page notification API (keeps the users' subscriptions), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.wcm.notification;

import com.day.cq.security.Authorizable;

import java.util.Iterator;
import java.util.Map;

import org.apache.sling.api.resource.PersistableValueMap;

public interface NotificationManager {

    Iterator<PersistableValueMap> getSubscriptionConfigurations(Authorizable user);

    /** Stores a subscription configuration ("type", "channel", "actions", "paths") for the user. */
    boolean subscribe(Authorizable user, Map<String, Object> configuration);

    /** Removes the user's subscription whose "paths" hold the given path. */
    boolean unsubscribe(Authorizable user, String path);
}
