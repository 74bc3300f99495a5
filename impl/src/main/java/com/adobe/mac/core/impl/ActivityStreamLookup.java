/*
 * Serves /bin/mac/streams.json, writing a JSON array of the current user's activity streams. Each
 * stream becomes an object whose id and name are both the stream name and whose uri is the stream
 * resource's path, escaped. A request whose resolver does not yield a Jackrabbit session gets a
 * 500 error. Any failure during listing or writing is rethrown as an IOException that carries the
 * original cause.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.granite.activitystreams.AggregateOptions;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.Person;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.io.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths="/bin/mac/streams", extensions="json")
public class ActivityStreamLookup extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(ActivityStreamLookup.class);

    @Reference
    private MacHelper macHelper;

    @Reference
    private ActivityManager aMgr;

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        Session s = request.getResourceResolver().adaptTo(Session.class);
        // instanceof is also false for a null session, so a resolver without any session ends here
        // too.
        if(! (s instanceof JackrabbitSession)) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No jackrabbit session");
            return;
        }
        Person person = macHelper.getPerson(request.getResourceResolver());
        String userId = person.getId();
        try {
            // The content type is set before any output. A failure partway through can leave a
            // partial array already written.
            response.setContentType("application/json");
            JSONWriter w = new JSONWriter(response.getWriter());
            w.array();
            for (ActivityStream as: aMgr.listStreams(request.getResourceResolver(),
                    userId, AggregateOptions.DEFAULT) ) {
                w.object();
                w.key("id").value(as.getName());
                w.key("name").value(as.getName());
                // Text.escapePath percent-encodes characters that are not allowed in a URI path.
                w.key("uri").value(Text.escapePath(as.getResource().getPath()));
                w.endObject();
            }
            w.endArray();
        } catch (Exception e) {
            // Wraps the failure with its cause attached, so the stack trace is kept when it is
            // rethrown.
            IOException io = new IOException();
            io.initCause(e);
            throw io;
        }
    }

    protected void bindMacHelper(MacHelper macHelper) {
        this.macHelper = macHelper;
      }

      protected void unbindMacHelper(MacHelper helper) {
        // Clears only when the departing helper is the one held.
        if (this.macHelper == helper) {
          this.macHelper = null;
        }
      }

      protected void bindAMgr(ActivityManager aMgr) {
        this.aMgr = aMgr;
      }

      protected void unbindAMgr(ActivityManager manager) {
        if (this.aMgr == manager) {
          this.aMgr = null;
        }
      }


}
