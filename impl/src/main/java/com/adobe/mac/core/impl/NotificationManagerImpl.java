/*
 * Reads the notifications of the resolver's current user through an XPath query on the repository
 * session, optionally skipping read ones and paging the result. Each matching node becomes a
 * Notification that holds only its description string, so the returned list no longer touches the
 * repository.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.notifications.Notification;
import com.adobe.mac.notifications.NotificationException;
import com.adobe.mac.notifications.NotificationManager;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.util.ISO9075;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * The notifications of a resolver's user: the nodes below "notifications" in the user's
 * authorizable node, each with a "description" and, once read, "read" set to true. Newest first.
 */
public class NotificationManagerImpl implements NotificationManager {

    private final ResourceResolver resolver;

    public NotificationManagerImpl(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public Iterable<Notification> getNotifications(boolean includeRead, int offset, int limit)
            throws NotificationException {
        List<Notification> notifications = new ArrayList<Notification>();
        try {
            Session session = resolver.adaptTo(Session.class);
            Authorizable user = ((JackrabbitSession) session).getUserManager().getAuthorizable(session.getUserID());
            // When no authorizable exists for the session's user id, an empty list is returned
            // rather than an error.
            if (user == null) {
                return notifications;
            }
            // encodePath escapes each segment of the user's path so it is valid in an XPath step.
            // With includeRead false, nodes whose read property is true are filtered out, while
            // nodes without that property stay in the result.
            String statement = "/jcr:root" + ISO9075.encodePath(user.getPath()) + "/notifications/*"
                    + (includeRead ? "" : "[not(@read = true())]") + " order by @jcr:created descending";
            Query query = session.getWorkspace().getQueryManager().createQuery(statement, Query.XPATH);
            query.setOffset(offset);
            // A negative limit leaves the query unlimited, while the offset is always applied.
            if (limit >= 0) {
                query.setLimit(limit);
            }
            for (NodeIterator it = query.execute().getNodes(); it.hasNext();) {
                final Node node = it.nextNode();
                // A missing description becomes an empty string.
                final String description = node.hasProperty("description") ? node.getProperty("description").getString() : "";
                notifications.add(new Notification() {
                    @Override
                    public String getDescription() {
                        return description;
                    }
                });
            }
        } catch (RepositoryException e) {
            // Any repository failure, including a failed query, surfaces as a
            // NotificationException that keeps the cause.
            throw new NotificationException("Unable to read the notifications", e);
        }
        return notifications;
    }
}
