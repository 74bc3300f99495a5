/*
 * Serves the notifications dropdown as JSON: a localized title, up to three notification
 * descriptions, and a "view all" link with the total count. Notifications come from the resolver's
 * NotificationManager, and the link comes from the injected MacHelper. Failures are logged and
 * sent as the response error.
 */
package com.adobe.mac.core.impl.httpapi;

import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.client.ResponseBuilder;
import com.adobe.mac.notifications.Notification;
import com.adobe.mac.notifications.NotificationManager;
import com.day.cq.i18n.I18n;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns notifications for the current user.
 */
@SlingServlet(
    resourceTypes = { "mac/components/header/notifications" },
    extensions = { "json", "jsonp" },
    methods = { "GET" }
)
public class NotificationsServlet extends SlingSafeMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationsServlet.class);

    @Reference
    private MacHelper helper = null;


    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        ResponseBuilder rb = new ResponseBuilder().setAllowedOrigins(ResponseBuilder.ALL_ORIGINS);

        try {
            I18n i18n = HeaderUtils.getI18n(request);
            rb.put("title", i18n.get("Notifications"));

            JSONArray newNotifications = new JSONArray();
            // Counts every notification, even though only the first three are included in the
            // list.
            int newCount = 0;

            NotificationManager nm = request.getResourceResolver().adaptTo(NotificationManager.class);
            Iterable<Notification> notificationIterable = nm.getNotifications(false, 0, -1);
            // A null iterable is treated as no notifications, which gives an empty array and a
            // count of 0.
            if (notificationIterable != null) {
                for (Notification notification : notificationIterable) {
                    // With five notifications, entries 0 to 2 are added, newCount ends at 5, and
                    // the label reads "View all (5 new)".
                    if (newCount < 3) {
                        newNotifications.put(new JSONObject()
                            .put("html", notification.getDescription()));
                    }
                    newCount++;
                }
            }

            String viewAllUrl = helper.getExternalLink(request, "/notifications.html");
            rb.put("viewAll", new JSONObject()
                .put("url", viewAllUrl)
                .put("text", i18n.get("View all ({0} new)", null, newCount)));

            rb.put("newNotifications", newNotifications);
        } catch (Exception e) {
            LOGGER.error("Servlet error: ", e);
            rb.setError(e.getMessage());
        }

        rb.send(request, response);
    }

    protected void bindHelper(MacHelper helper) {
        this.helper = helper;
    }

    protected void unbindHelper(MacHelper helper) {
        if (this.helper == helper) {
            this.helper = null;
        }
    }

}
