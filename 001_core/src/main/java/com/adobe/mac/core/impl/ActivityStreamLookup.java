package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.granite.activitystreams.AggregateOptions;
import com.adobe.mac.core.MacHelper;
import com.adobe.mac.core.Person;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.io.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the requesting user's activity streams as a JSON array of {id, name, uri} objects.
 */
@SuppressWarnings("serial")
public class ActivityStreamLookup extends SlingAllMethodsServlet {
	
	private static final Logger log = LoggerFactory
			.getLogger(ActivityStreamLookup.class);
	
	private MacHelper macHelper;
	
	private ActivityManager aMgr;

	@Override
	protected void doGet(SlingHttpServletRequest request,
			SlingHttpServletResponse response) throws ServletException,
			IOException {
		
		Session s = request.getResourceResolver().adaptTo(Session.class);
		 // Only a Jackrabbit session is accepted; any other session gets a 500 with no JSON body.
		 if (!(s instanceof JackrabbitSession)) {
	         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
	                 "No jackrabbit session");
	         return;
	     }
		 
		 // The user comes from the request's own resolver, so only that user's streams are listed.
		 Person person = macHelper.getPerson(request.getResourceResolver()); 
		 String userId = person.getId();
		 
		 try {
	         response.setContentType("application/json");
	         JSONWriter w = new JSONWriter(response.getWriter());
	         w.array();
	         for (ActivityStream as : aMgr.listStreams(request.getResourceResolver(), userId, AggregateOptions.DEFAULT)) {
	             w.object();
	             w.key("id").value(as.getName());
	             // id and name both carry the stream name.
	             w.key("name").value(as.getName());
	             // The resource path is escaped with Text.escapePath, so characters that are
	             // unsafe in a path are percent-encoded.
	             w.key("uri").value(Text.escapePath(as.getResource().getPath()));
	             w.endObject();
	         }
	         w.endArray();
	         
	     } catch (Exception e) {
	         // Any failure is rethrown as an IOException with the original as its cause. Part of
	         // the array may already have been written.
	         IOException io = new IOException();
	         io.initCause(e);
	         throw io;
	     }
	}
	
	protected void bindMacHelper(MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    protected void unbindMacHelper(MacHelper helper) {
        if (this.macHelper == helper) {
            this.macHelper = null;
        }
    }
    
    protected void bindAMgr(ActivityManager aMgr){
    	this.aMgr = aMgr;
    }
    
    protected void unbindAMgr(ActivityManager manager){
    	if(this.aMgr == manager){
    		this.aMgr = null;
    	}
    }

}
