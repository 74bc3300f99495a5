/*
 * Handles JSON POST requests on tenant-list resources that add, update, delete or wipe out a Sling
 * tenant, choosing the action from the request selectors. doPost sends each request to one
 * handler. Each handler reads tenantId, calls the bound TenantProvider and TenantManager, and
 * records either a success or failure message or a 400 error in a ResponseBuilder, which doPost
 * then sends. Wipeout also removes the tenant's repository content through the request's JCR
 * session, using paths from MacHelper. The bind and unbind methods set and clear the three
 * services.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.client.ResponseBuilder;
import com.adobe.mac.core.api.client.UserMsg;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.tenant.Tenant;
import org.apache.sling.tenant.TenantManager;
import org.apache.sling.tenant.TenantProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(selectors = {"add", "update", "delete", "wipeout"}, resourceTypes = {"mac/components/tenants"}, methods = {"POST"}, extensions = {"json"})
public class TenantsServlet extends SlingAllMethodsServlet {
    private static final Logger log = LoggerFactory.getLogger(TenantsServlet.class);

    private static final String UPDATE = "update";
    private static final String ADD = "add";
    private static final String DELETE = "delete";
    private static final String WIPEOUT = "wipeout";


    private static final String PARAM_TENANT_NAME = "tenantName";
    private static final String PARAM_TENANT_ID = "tenantId";
    private static final String PARAM_INITIAL_CONTENT_PATH = "initialContentPath";
    private static final String PARAM_TENANT_DESCRIPTION = "tenantDescription";

    // Every handler uses this 400 message when tenantId is absent; an empty value still passes
    // their null checks.
    private static final String ERROR_MISSING_TENANTID = "missing parameter " + PARAM_TENANT_ID;

    @Reference
    private TenantProvider tenantProvider;

    @Reference
    private TenantManager tenantManager;

    @Reference
    private MacHelper macHelper;

    @Override
    protected void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
            throws ServletException, IOException {

        // Selectors are matched as substrings of the whole selector string, tested in the order
        // update, delete, add, wipeout, so if several of these words appear the first one in that
        // order wins.
        final String selectors = request.getRequestPathInfo().getSelectorString();
        final ResponseBuilder rb = new ResponseBuilder();

        if (selectors.contains(UPDATE)) {
            handleUpdate(request, rb);
        } else if (selectors.contains(DELETE)) {
            handleDelete(request, rb);
        } else if (selectors.contains(ADD)) {
            handleAdd(request, rb);
        } else if (selectors.contains(WIPEOUT)) {
            handleWipeout(request, rb);
        } else {
            rb.setError(HttpServletResponse.SC_BAD_REQUEST, "Illegal selector.");
        }
        // Sent once after every branch, so an unknown selector still returns the 400 set above.
        rb.send(request, response);
    }

    private void handleAdd(final SlingHttpServletRequest request, final ResponseBuilder rb) throws IOException {
        final String tenantId = request.getParameter(PARAM_TENANT_ID);
        if (tenantId != null) {
            final String initialContentPath = request.getParameter(PARAM_INITIAL_CONTENT_PATH);
            // Properties for creation, filled by an instance initializer of an anonymous HashMap:
            // for tenantId t1 with no tenantName or tenantDescription the map is tenant.name=t1
            // and tenant.description="", and initial.content.path is added only when the request
            // supplies it.
            final Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("tenant.name",
                            request.getParameter(PARAM_TENANT_NAME) != null ? request.getParameter(PARAM_TENANT_NAME) : tenantId);
                    put("tenant.description",
                            request.getParameter(PARAM_TENANT_DESCRIPTION) != null ? request.getParameter(PARAM_TENANT_DESCRIPTION) : "");
                    if (initialContentPath != null) {
                        put("initial.content.path", initialContentPath);
                    }
                }
            };

            // Creation is tried only when the provider knows no tenant with this id; an existing
            // one yields an error message instead, and a failed create is logged and reported with
            // the exception attached rather than as an HTTP error status.
            final Tenant tenant = tenantProvider.getTenant(tenantId);
            if (tenant == null) {
                try {
                    tenantManager.create(tenantId, params);
                    rb.addMessage(ResponseBuilder.MessageType.SUCCESS,
                            new UserMsg("Created the tenant {0}.", null, tenantId));
                } catch (Exception e) {
                    log.error("Failed to create the tenant: " + tenantId, e);
                    rb.addMessage(e,
                            new UserMsg("Failed to create the tenant {0}.", null, tenantId));
                }
            } else {
                rb.addMessage(ResponseBuilder.MessageType.ERROR,
                        new UserMsg("The tenant {0} already exists.", null, tenantId));
            }
        } else {
            rb.setError(HttpServletResponse.SC_BAD_REQUEST, ERROR_MISSING_TENANTID);
        }

    }

    private void handleUpdate(final SlingHttpServletRequest request, final ResponseBuilder rb) throws IOException {
        final String tenantId = request.getParameter(PARAM_TENANT_ID);
        if (tenantId != null) {
            // Uses the same name and description defaults as handleAdd; the initial content path
            // plays no part in an update.
            final Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("tenant.name",
                            request.getParameter(PARAM_TENANT_NAME) != null ? request.getParameter(PARAM_TENANT_NAME) : tenantId);
                    put("tenant.description",
                            request.getParameter(PARAM_TENANT_DESCRIPTION) != null ? request.getParameter(PARAM_TENANT_DESCRIPTION) : "");
                }
            };
            final Tenant tenant = tenantProvider.getTenant(tenantId);
            try {
                // Any exception from the manager is caught below, logged and turned into a failure
                // message.
                tenantManager.setProperties(tenant, params);
                rb.addMessage(ResponseBuilder.MessageType.SUCCESS,
                        new UserMsg("Updated the tenant {0}.", null, tenantId));
            } catch (Exception e) {
                log.error("Failed to update the tenant: " + tenantId, e);
                rb.addMessage(e,
                        new UserMsg("Failed to update the tenant {0}.", null, tenantId));
            }
        } else {
            rb.setError(HttpServletResponse.SC_BAD_REQUEST, ERROR_MISSING_TENANTID);
        }
    }

    private void handleDelete(final SlingHttpServletRequest request, final ResponseBuilder rb) throws IOException {
        final String tenantId = request.getParameter(PARAM_TENANT_ID);
        if (tenantId != null) {
            final Tenant tenant = tenantProvider.getTenant(tenantId);
            try {
                // The tenant is looked up by id and passed straight to remove; a failure becomes a
                // message, as in update.
                tenantManager.remove(tenant);
                rb.addMessage(ResponseBuilder.MessageType.SUCCESS,
                        new UserMsg("Removed the tenant {0}.", null, tenantId));
            } catch (Exception e) {
                log.error("Failed to remove the tenant: " + tenantId, e);
                rb.addMessage(e, new UserMsg("Failed to remove the tenant {0}.", null, tenantId));
            }
        } else {
            rb.setError(HttpServletResponse.SC_BAD_REQUEST, ERROR_MISSING_TENANTID);
        }
    }

    private void handleWipeout(final SlingHttpServletRequest request, final ResponseBuilder rb) throws IOException {
        final String tenantId = request.getParameter(PARAM_TENANT_ID);
        if (tenantId != null) {
            final Tenant tenant = tenantProvider.getTenant(tenantId);
            try {
                // The tenant registration is removed only if it exists, so wipeout can still clear
                // leftover content for an id that has no tenant.
                if (tenant != null) {
                    tenantManager.remove(tenant);
                }
                // Content is removed through the requesting user's own JCR session, so the
                // removals run with that user's permissions.
                final Session session = request.getResourceResolver().adaptTo(Session.class);

                // Tenant home, DAM home and login content are each removed only if present; these
                // removals stay pending until the single save below, so an exception before it
                // leaves none of them persisted.
                removeIfExists(session, macHelper.getTenantHome(tenantId));
                removeIfExists(session, macHelper.getTenantDamHome(tenantId));
                removeIfExists(session, macHelper.getLoginContentHome(tenantId));

                session.save();
                rb.addMessage(ResponseBuilder.MessageType.SUCCESS,
                        new UserMsg("Wiped out the tenant {0}.", null, tenantId));
            } catch (Exception e) {
                log.error("Failed to wipe out the content of tenant: " + tenantId, e);
                rb.addMessage(e, new UserMsg("Failed to wipe out the content of tenant {0}.", null, tenantId));
            }

        } else {
            rb.setError(HttpServletResponse.SC_BAD_REQUEST, ERROR_MISSING_TENANTID);
        }

    }

    // Checking itemExists first avoids the PathNotFoundException that JCR's removeItem throws for
    // a missing path, so absent content is skipped without error.
    private void removeIfExists(Session session, String path) throws RepositoryException {
        if (session.itemExists(path)) {
            session.removeItem(path);
        }
    }

    protected void bindTenantProvider(final TenantProvider tenantProvider) {
        this.tenantProvider = tenantProvider;
    }

    // Clears the field only when the departing service is the one held, so a late unbind of an
    // older instance keeps a newer binding; the other unbind methods follow the same rule.
    protected void unbindTenantProvider(final TenantProvider provider) {
        if (this.tenantProvider == provider) {
            this.tenantProvider = null;
        }
    }

    protected void bindTenantManager(final TenantManager tenantManager) {
        this.tenantManager = tenantManager;
    }

    protected void unbindTenantManager(final TenantManager manager) {
        if (this.tenantManager == manager) {
            this.tenantManager = null;
        }
    }

    protected void bindMacHelper(final MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    protected void unbindMacHelper(final MacHelper helper) {
        if (this.macHelper == helper) {
            this.macHelper = null;
        }
    }

}
