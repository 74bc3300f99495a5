/*
 * Answers GET and POST requests for the IMS notification resource type by writing the literal text
 * "{}" to the response, without reading the request.
 */
package com.adobe.mac.core.impl.httpapi;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(
    methods = {"GET", "POST"},
    resourceTypes = "mac/services/ims/notification"
)
public class IMSNotificationServlet extends SlingAllMethodsServlet {

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        response.getWriter().print("{}");
    }

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        response.getWriter().print("{}");
    }

}
