/*
 * Stand-in for the maker's page notification API (decides whether a user's subscription takes an event), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.wcm.notification;

import org.osgi.service.event.Event;

public interface Subscription {

    boolean matches(NotificationContext context, Event event);
}
