/*
 * Stand-in for the maker's page notification API (builds the mail for an event), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.wcm.notification.email;

import com.day.cq.wcm.notification.NotificationContext;

import org.apache.commons.mail.Email;
import org.osgi.service.event.Event;

public interface EmailBuilder {

    boolean accepts(NotificationContext context, Event event);

    boolean shouldBuild(NotificationContext context, Event event);

    Email build(NotificationContext context, Event event, String from);
}
