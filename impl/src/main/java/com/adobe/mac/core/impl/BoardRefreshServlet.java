/*
 * Serves GET requests with the "refresh" selector and json extension on board and feed pages. It
 * tells a polling client whether the container's content changed after a given time. The card
 * container comes from the parent of the requested resource, and its last-change time is compared
 * with "since".
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.CardContainer;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.client.ResponseBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns 1 if there is new content, 0 if till-now everything stayed the same.
 * Accepts ?since=ms parameter: only changes later than ms are considered;
 * returns 0 if nothing newer found.
 */
@SlingServlet(
        selectors = "refresh",
        resourceTypes = {"mac/components/boardpage", "mac/components/feedpage"},
        methods = "GET",
        extensions = "json"
)
public class BoardRefreshServlet extends SlingAllMethodsServlet {
    public static final String SELECTOR = "refresh";
    private static final  Logger log = LoggerFactory.getLogger(BoardRefreshServlet.class);

    @Override
    protected void doGet (
        final SlingHttpServletRequest request,
        final SlingHttpServletResponse response
        ) throws ServletException, IOException {
        
        ResponseBuilder rb = new ResponseBuilder();
        rb.setPreventCaching(true);

        try {
            String tmp = request.getParameter("since");
            // Without "since" the value is -1, so any timestamp of zero or more gives 1. Example:
            // since=1000 with ts=1500 gives 1, while ts=1000 gives 0 because the test is strict. A
            // non-numeric value throws and ends as a 500.
            long since = tmp == null ? -1 : Long.parseLong(tmp);
            CardContainer cc = getCardContainer(request.getResource());
            
            if (cc == null) {
                throw new MacException("can't access CardContainer associated with " + request);
            }
            
            long ts = cc.getTimeOfLastContentsChange();
            JSONObject ret = new JSONObject();
            ret.put("count", ts > since ? 1 : 0);
            ret.write(response.getWriter());
        } catch (Exception e) {
            rb.setError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            rb.send(request, response);
        }
    }

    /** Given a board jcr:content resource, return its card container */
    private CardContainer getCardContainer(Resource boardContent) {
        // The requested resource is the page's content node, so its parent is the page. A null
        // parent yields null, which doGet reports as an error.
        Resource boardParent = boardContent.getParent();
        return boardParent != null ?  boardParent.adaptTo(CardContainer.class) : null;
    }
}
