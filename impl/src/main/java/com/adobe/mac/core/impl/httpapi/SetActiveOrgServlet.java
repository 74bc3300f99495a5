/*
 * Changes the active organization recorded in the user's IMS session. OPTIONS only answers with
 * cross-origin headers, while GET and POST share one handler with caching disabled. The "orgId"
 * parameter must contain "@" and must match one of the organizations MacHelper lists for the
 * current user. The IMS token comes from the "token" cookie, and the update is delegated to
 * IMSSessionUtils.
 */
package com.adobe.mac.core.impl.httpapi;

import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.client.ResponseBuilder;
import com.adobe.mac.core.api.productcontext.Organization;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the active organization in the IMS session.
 */
@SlingServlet(
    resourceTypes = { "mac/components/header" },
    selectors = { "setActiveOrg" },
    extensions = { "json", "jsonp" },
    methods = { "OPTIONS", "GET", "POST" }
)
public class SetActiveOrgServlet extends SlingAllMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(SetActiveOrgServlet.class);

    @Reference
    private MacHelper macHelper = null;


    @Override
    protected void doOptions(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        // A preflight gets only the allowed-origin headers and no body.
        ResponseBuilder.setAllowedOrigins(request, response, ResponseBuilder.ALL_ORIGINS);
    }

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        setActiveOrg(request, response);
    }

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        setActiveOrg(request, response);
    }

    private void setActiveOrg(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws IOException {
        // Caching is turned off so that a GET, which changes state here, is not served from a
        // cache.
        ResponseBuilder rb = new ResponseBuilder()
            .setAllowedOrigins(ResponseBuilder.ALL_ORIGINS)
            .setPreventCaching(true);

        try {
            ResourceResolver resolver = request.getResourceResolver();
            String orgId = request.getParameter("orgId");

            // StringUtils.contains is null-safe, so a missing parameter also lands here and
            // reports "Invalid: null".
            if (!StringUtils.contains(orgId, "@")) {
                rb.setError("Invalid: " + orgId);
            } else if (!userHasOrg(resolver, orgId)) {
                rb.setError("User not assigned: " + orgId);
            } else {
                // The org check runs before the cookie check, so an unknown org is reported even
                // when the token is also missing.
                Cookie tokenCookie = request.getCookie("token");
                if (tokenCookie != null) {
                    String token = tokenCookie.getValue();
                    (new IMSSessionUtils(macHelper))
                        .setActiveOrgId(resolver, token, orgId);
                } else {
                    // Only this branch sets status 400; the earlier validation errors use
                    // ResponseBuilder's default error handling.
                    rb.setError(HttpServletResponse.SC_BAD_REQUEST, "token cookie missing");
                }
            }
        } catch (Exception e) {
            LOGGER.error("Servlet error: ", e);
            rb.setError(e.getMessage());
        }

        rb.send(request, response);
    }

    // The comparison is an exact, case-sensitive match on the full id, so "1234@Org" does not
    // match "1234@org".
    private boolean userHasOrg(ResourceResolver resolver, String orgId) throws MacException {
        Collection<? extends Organization> orgs = macHelper.getOrganizations(resolver, resolver.getUserID());

        for (Organization org : orgs) {
            if (org.getId().equals(orgId)) {
                return true;
            }
        }

        return false;
    }

    protected void bindMacHelper(MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    protected void unbindMacHelper(MacHelper helper) {
        if (macHelper == helper) {
            macHelper = null;
        }
    }

}
