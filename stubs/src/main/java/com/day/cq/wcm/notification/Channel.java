/*
 * Stand-in for the maker's page notification API (delivers a matched event to a user), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.wcm.notification;

import org.osgi.service.event.Event;

public interface Channel {

    void publish(NotificationContext context, Event event) throws Exception;
}
