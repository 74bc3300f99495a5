/*
 * Stand-in for the maker's page notification API (the user and subscription an event is handled for), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.wcm.notification;

import com.day.cq.security.Authorizable;

import org.apache.sling.api.resource.ValueMap;

public interface NotificationContext {

    Authorizable getUser();

    ValueMap getConfiguration();
}
