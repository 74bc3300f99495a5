/*
 * Marks a generic card resource as viewed when it receives a POST with the viewed selector, and
 * reports the outcome as JSON.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.Updatable;
import com.adobe.mac.core.api.client.ResponseBuilder;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(
    selectors = "viewed",
    resourceTypes = "mac/components/cards/generic",
    methods = "POST",
    extensions = "json"
)
public class UpdatableViewedServlet  extends SlingAllMethodsServlet {

    private static final long serialVersionUID = 1548279892224222265L;

    @Override
    protected void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws
            ServletException, IOException {

        final ResponseBuilder rb = new ResponseBuilder();
        Resource resource = request.getResource();
        // Adaptation can yield null, as UpdatableAdapterFactory returns when it cannot build an
        // Updatable; the reply then carries marked=false rather than an error status.
        Updatable updatable = resource.adaptTo(Updatable.class);
        if (updatable != null) {
            updatable.markViewed(true);
            rb.put("marked", true);
        } else {
            rb.put("marked", false);
        }
        rb.send(request, response);
    }

}
