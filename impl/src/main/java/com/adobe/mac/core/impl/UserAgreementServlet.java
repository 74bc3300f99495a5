/*
 * Records that the current user accepted the user agreement: a POST with the accept selector sets
 * userAgreementAccepted to true on the user's profile node, saves it, and replies with JSON.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.security.user.UserProperties;
import com.adobe.mac.core.api.client.ResponseBuilder;

import java.io.IOException;

import javax.jcr.Node;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
        resourceTypes = {"mac/components/useragreement"},
        selectors = {"accept"},
        methods = "POST",
        extensions = "json"
)
public class UserAgreementServlet extends SlingAllMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserAgreementServlet.class);

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        ResponseBuilder rb = new ResponseBuilder();
        // accept throws nothing, because every failure goes into the builder, so a response is
        // always sent.
        accept(request, rb);
        rb.send(request, response);

    }

    private void accept(SlingHttpServletRequest request, ResponseBuilder rb) {
        try {
            ResourceResolver resourceResolver = request.getResourceResolver();
            UserProperties userProperties = resourceResolver.adaptTo(UserProperties.class);
            Node userProfile = userProperties.getNode();
            userProfile.setProperty("userAgreementAccepted", true);
            // Saving the node's session writes the property; without it the change would stay
            // pending and never be persisted.
            userProfile.getSession().save();
        } catch (Exception e) {
            // Any exception along the way is logged with the remote user and answered with status
            // 500 and the exception's message.
            LOGGER.error("Error while updating user agreement status: " + request.getRemoteUser(), e);
            rb.setError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

}
