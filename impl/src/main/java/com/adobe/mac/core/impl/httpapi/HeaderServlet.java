/*
 * Builds the JSON payload for the header component and sends it through ResponseBuilder with
 * cross-origin access open to all origins. Each GET localizes a help label, resolves an external
 * home link and counts the current user's notifications through the resolver's
 * NotificationManager. The injected MacHelper reference is set and cleared by the bind and unbind
 * methods. Any exception along the way is logged and returned as the response error instead of the
 * data.
 */
package com.adobe.mac.core.impl.httpapi;

import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.client.ResponseBuilder;
import com.adobe.mac.notifications.Notification;
import com.adobe.mac.notifications.NotificationException;
import com.adobe.mac.notifications.NotificationManager;
import com.day.cq.i18n.I18n;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets basic header information.
 */
@SlingServlet(resourceTypes = { "mac/components/header" }, extensions = { "json", "jsonp" }, methods = { "GET" })
public class HeaderServlet extends SlingSafeMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(HeaderServlet.class);

    // Injected helper that turns repository paths into external links; unbindHelper clears it only
    // when the departing instance is the one currently bound.
    @Reference
    private MacHelper helper = null;


    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        ResponseBuilder rb = new ResponseBuilder().setAllowedOrigins(ResponseBuilder.ALL_ORIGINS);

        try {
            I18n i18n = HeaderUtils.getI18n(request);
            String homeLink = helper.getExternalLink(request, "/content/mac.html");

            // An exception thrown while counting, for example when the resolver cannot adapt to a
            // NotificationManager, falls into the catch below, so the response carries an error
            // instead of a partial payload.
            int notificationCount = getNotificationsCount(request);

            rb.put("helpText", i18n.get("Help"));
            rb.put("homeLink", homeLink);
            rb.put("notificationCount", notificationCount);

            // The notification link is added only when the count is exactly zero; with one or more
            // notifications the payload holds just the count.
            if (notificationCount == 0) {
                String notificationLink = helper.getExternalLink(request, "/notifications.html");
                rb.put("notificationLink", notificationLink);
            }
        } catch (Exception e) {
            LOGGER.error("Servlet error: ", e);
            rb.setError(e.getMessage());
        }

        rb.send(request, response);
    }

    // Gets the count by walking the whole iterable, one increment per element, because an Iterable
    // exposes no size; three notifications give 3 and an empty iterable gives 0.
    private int getNotificationsCount(SlingHttpServletRequest request) throws NotificationException {
        NotificationManager nMgr = request.getResourceResolver().adaptTo(NotificationManager.class);
        Iterable<Notification> notifications = nMgr.getNotifications(false, 0, -1);
        int count = 0;
        for (@SuppressWarnings("unused") Notification n : notifications) {
            count++;
        }
        return count;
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
