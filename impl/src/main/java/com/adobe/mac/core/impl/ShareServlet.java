/*
 * Handles POST requests to board pages and share-frame resources, first running an optional check
 * that the posted IMS org maps to the caller's own tenant. A share-frame post stores the
 * "payload/" parameters in the CardDataStore and returns the stored path. A board-page post parses
 * the "activity" JSON parameter, optionally stores or updates card data and points the activity's
 * object id at it, then appends the activity to the board's activity stream. Every failure path
 * goes through handleException, which writes a 500 JSON body; success writes a 201 with a Location
 * header and a JSON body.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.Activity;
import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.mac.core.api.Board;
import com.adobe.mac.core.api.CardDataStore;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.accountsupport.AccountLinkingHelper;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.commons.json.io.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet (
	resourceTypes = {
		"mac/components/boardpage",
		ShareServlet.RT_SHARE_FRAME } ,
	methods = {"POST"})
public class ShareServlet extends SlingAllMethodsServlet {

	// Used both in the servlet registration and in the dispatch check in doPost, so both stay in
	// step.
	public static final String RT_SHARE_FRAME = "mac/components/shareframe";
	
	// Card data fields are request parameters whose names start with this prefix; the store reads
	// them by prefix, so "payload/type" is one of them.
	private static final String PREFIX_PAYLOAD = "payload/";

	private static final String PARAM_PAYLOAD_TYPE = PREFIX_PAYLOAD + "type";
	private static final String PARAM_ACTIVITY = "activity";
	private static final String PARAM_CARD_DATA_PATH = "cardDataPath";
	// Optional parameter; when it is absent doPost skips the organization check entirely.
	private static final String PARAM_IMS_ORG_ID = "imsOrgId";

	private static final Logger log = LoggerFactory.getLogger(ShareServlet.class);

	@Reference
	private CardDataStore store = null;

	@Reference
	private ActivityManager aMgr = null;

	// Optional and dynamic, so this can become null or change at any time while a request is
	// running; volatile makes the latest binding visible to request threads.
	@Reference(cardinality=ReferenceCardinality.OPTIONAL_UNARY,policy=ReferencePolicy.DYNAMIC)
	private volatile AccountLinkingHelper accountLinkingHelper = null;

	@Reference
	private MacHelper helper = null;
	
	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
		String imsOrgId = request.getParameter(PARAM_IMS_ORG_ID);
		// Reads the volatile field once so the null check and the later call use the same instance
		// even if the service is unbound in between.
		AccountLinkingHelper linkingHelper = accountLinkingHelper;
		if (imsOrgId != null) {
			if (linkingHelper == null) {
				log.warn("imsOrgId provided but no account support available");
			} else {
				// The inner catch only logs and rethrows; the outer catch turns every MacException
				// into an error response, and the return stops the request from reaching the share
				// handlers.
				try {
					String tenantId;
					try {
						 tenantId = linkingHelper.getTenantId (imsOrgId);
					} catch (MacException e) {
						log.error("Error verifying IMS org id", e);
						throw e;
					}

					if (tenantId == null) {
						log.error("Unable to verify imsOrgId: {}. No such tenant id", imsOrgId);
						throw new MacException("Sharing not allowed for specified organization."); 
					}
					
					ResourceResolver resolver = request.getResourceResolver();
					String userId = resolver.getUserID();
					String userTenantId = helper.getTenantId(resolver, userId);
					if (userTenantId == null) {
						log.error("Unable to determine tenant id for user: {}", userId);
						throw new MacException("Sharing not allowed for specified organization."); 
					}
					
					// For example, an org that maps to tenant "t1" posted by a user of tenant "t2"
					// is rejected, even though both lookups succeeded.
					if (!tenantId.equals(userTenantId)) {
						log.error("Sharing not allowed for organization {}. tenant id {} does not match user tenant id {}", new Object[] { imsOrgId, tenantId, userTenantId } );
						throw new MacException("Sharing not allowed for specified organization.");
					}
				} catch (MacException e) {
					handleException(response, e);
					return;
				}
			}
		}
		
		Resource resource = request.getResource();
		// The share-frame type is tested first, so a resource whose type hierarchy matches both
		// types is treated as a share frame.
		if (ResourceUtil.isA(resource, RT_SHARE_FRAME)) {
			handleShareFrame(request, response);
		} else if (ResourceUtil.isA(resource, "mac/components/boardpage")) {
			handleShareCard(request, response);
		} else {
			log.warn("Unable to handle POST to {}", resource.getPath());
		}
	}
	
	private void handleShareFrame(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		// Without any "payload/" parameters there is nothing to store, so the request fails before
		// put is called.
		if (!store.hasPayload(request, PREFIX_PAYLOAD) ) {
			log.error("Unable to upload share frame preparation content. no payload.");
			handleException(response, new MacException("no payload"));
			return;
		}
		
		try {
			// The returned path is sent both as the Location header and as "path" in the body, so
			// the client can refer to the stored data in a later card share.
			String path = store.put(request, PREFIX_PAYLOAD);

			response.setHeader("Location", path);
			response.setStatus(HttpServletResponse.SC_CREATED);
			response.setContentType("application/json; charset=utf-8");
			response.setHeader("Cache-Control", "no-cache");
			JSONWriter w = new JSONWriter(response.getWriter());
			w.object();
			w.key("success").value(true);
			w.key("path").value(path);
			w.endObject();

		} catch (Exception e) {
			log.error("Unable to upload share frame preparation content", e);
			handleException(response, e);
		}
	}

	private void handleShareCard(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
		try {
			Board board = request.getResource().adaptTo(Board.class);
			if (board == null) {
				log.error("Unable to create card: no board at {}", request.getResource().getPath());
				handleException(response, new MacException("no board"));
				return;
			}
			ActivityStream stream = aMgr.getStream(board, null, false);
			if (stream == null) {
				log.error("Unable to create card: no activity stream for {}", board.getPath());
				handleException(response, new MacException("no activity stream"));
				return;
			}
			String activityString = request.getParameter(PARAM_ACTIVITY);
			if (activityString == null || activityString.length() == 0) {
				log.error("Unable to share card: activity parameter missing.");
				handleException(response, new MacException("no activity parameter"));
				return;
			}
			JSONObject activity = new JSONObject(activityString);
			JSONObject obj = activity.getJSONObject("object");
			if (obj == null) {
				log.error("Unable to share card: activity data has no object.");
				handleException(response, new MacException("no activity object"));
				return;
			}

			// Card data is stored only when "payload/type" is non-empty; otherwise the activity is
			// appended exactly as posted. With a non-empty cardDataPath the existing data is
			// updated in place, and a false result becomes a 500 through the catch. Without one,
			// new data is stored. In both cases object.id is set to the data path.
			String payloadType = request.getParameter(PARAM_PAYLOAD_TYPE);
			if (payloadType != null && payloadType.length() > 0) {
				String cardDataPath = request.getParameter(PARAM_CARD_DATA_PATH);
				if (cardDataPath != null && cardDataPath.length() > 0) {
					if (!store.update(request, PREFIX_PAYLOAD, cardDataPath) ) {
						throw new MacException("Unable to update card data.");
					}
				}  else {
					cardDataPath = store.put(request, PREFIX_PAYLOAD);
				}
				obj.put("id", cardDataPath);
			}
			// obj was taken from activity, so the id put into it above is already part of the JSON
			// used to build the activity here.
			Activity act = aMgr.newActivity(activity);

			// The stored activity returned by append supplies the path for the response; the
			// pre-append object is discarded.
			act = stream.append(act);

			response.setHeader("Location", act.getPath());
			response.setStatus(HttpServletResponse.SC_CREATED);
			response.setContentType("application/json; charset=utf-8");
			response.setHeader("Cache-Control", "no-cache");
			JSONWriter w = new JSONWriter(response.getWriter());
			w.object();
				w.key("success").value(true);
				w.key("path").value(act.getPath());
			w.endObject();
		} catch (Exception e) {
			log.error("Error while writing card data object", e);
			handleException(response, e);
		}
	}
	
    // Writes {"success":false,"error":<message>} followed by a newline and flushes the response.
    // If the JSON writer fails, a fixed {"success":false} body is written instead, so the client
    // still gets a parseable failure.
    private void handleException(SlingHttpServletResponse response, @Nonnull Exception e) throws IOException {
        try {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			JSONWriter w = new JSONWriter(response.getWriter());
			w.object();
				w.key("success").value(false);
				w.key("error").value(e.getMessage());
			w.endObject();
			response.getWriter().printf("\n");
			response.flushBuffer();
		} catch (JSONException e1) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().printf("{\"success\":false}\n");
		}
    }

    @SuppressWarnings("unused")
	protected void bindStore(CardDataStore store) {
		this.store = store;
	}

	// Unbinding clears the field only if it still holds this instance, so a replacement bound
	// before the old one is unbound is kept; the other unbind methods follow the same rule.
	@SuppressWarnings("unused")
	protected void unbindStore(CardDataStore store) {
		if (this.store == store) {
			this.store = null;
		}
	}
	
	@SuppressWarnings("unused")
	protected void bindAMgr(ActivityManager aMgr) {
		this.aMgr = aMgr;
	}
	
	@SuppressWarnings("unused")
	protected void unbindAMgr(ActivityManager manager) {
		if (aMgr == manager) {
			aMgr = null;
		}
	}
	
	@SuppressWarnings("unused")
	protected void bindAccountLinkingHelper(AccountLinkingHelper accountLinkingHelper) {
		this.accountLinkingHelper = accountLinkingHelper;
	}
	
	@SuppressWarnings("unused")
	protected void unbindAccountLinkingHelper(AccountLinkingHelper helper) {
		if (accountLinkingHelper == helper) {
			accountLinkingHelper = null;
		}
	}
	
	@SuppressWarnings("unused")
	protected void bindHelper(MacHelper helper) {
		this.helper = helper;
	}

	@SuppressWarnings("unused")
	protected void unbindHelper(MacHelper helper) {
		if (this.helper == helper) {
			this.helper = null;
		}
	}
}
