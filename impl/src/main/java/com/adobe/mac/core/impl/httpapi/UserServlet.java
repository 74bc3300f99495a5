/*
 * Serves GET requests in JSON or JSONP with the current user's header data: display information, a
 * list of menu actions and the user's organizations. doGet fills one ResponseBuilder step by step,
 * and that builder is sent after the try block whether or not an exception occurred. The MacHelper
 * service is supplied through the bind and unbind methods and must be bound before a request is
 * handled.
 */
package com.adobe.mac.core.impl.httpapi;

import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.Person;
import com.adobe.mac.core.api.client.ResponseBuilder;
import com.adobe.mac.core.api.productcontext.Organization;
import com.day.cq.i18n.I18n;
import com.day.cq.wcm.api.Page;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This servlet is used to get data related to user information.
 * <ul>
 * <li><strong>Resource type</strong>: mac/components/header/user, extensions json and jsonp <li>
 * </ul>
 * </p>
 */
@SlingServlet(
	resourceTypes = "mac/components/header/user",
	extensions = { "json", "jsonp" },
	methods = { "GET" }
)
public class UserServlet extends SlingSafeMethodsServlet {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserServlet.class);

	@SuppressWarnings("unused")
	private static final List<String> ALLOWED_ORIGINS = Arrays.asList("*");

	/**
	 * Injects the MacHelper reference
	 */
	@Reference
	private MacHelper macHelper = null;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) 
			throws ServletException, IOException {
		// Created before the try so that the catch block can record an error on the same builder,
		// which is then sent in every case.
		ResponseBuilder rb = new ResponseBuilder().setAllowedOrigins(ResponseBuilder.ALL_ORIGINS);
		try {
			// Get the servlet I18n
			I18n i18n = HeaderUtils.getI18n(request);

			// Get the resource resolver
			ResourceResolver resolver = request.getResourceResolver();
			

			// Get the informations from the Person of the current user
			Person person = this.macHelper.getPerson(resolver);
			
			String userId = resolver.getUserID();
			
			// An empty title and the literal text "null" both become "", so the JSON never carries
			// the word "null" as a title.
			String title = person.getTitle();
			// To avoid null title
			if(StringUtils.isEmpty(title) || "null".equals(title)) {
				title = "";
			}
			
			String avatarUrl = this.macHelper.getExternalLink(request, person.getAvatar());

			JSONObject info = new JSONObject();
			info.put("displayName", person.getName());
			info.put("title", title);
			info.put("avatar", avatarUrl);
			
			rb.put("info", info);
			
			
			// When no profile page is found, the settings action is left out and the actions array
			// holds only the logout entry.
			Page profilePage = this.macHelper.getUserProfilePage(resolver, userId, true);
			String logoutUrl = this.macHelper.getExternalLink(request, "/libs/cq/core/content/login.logout.html");
			JSONArray actions = new JSONArray();
			if(profilePage != null) {
				String profilePageUrl = this.macHelper.getExternalLink(request, profilePage.getPath() + ".html");
				
				actions.put(
						new JSONObject().put("id", "settings")
										.put("url", profilePageUrl)
										.put("text", i18n.get("Account Settings"))
				);
			}
			// Logout is always appended last and marked primary, so actions has one or two
			// entries.
			actions.put(
					new JSONObject().put("id", "logout")
									.put("primary", true)
									.put("url", logoutUrl)
									.put("text", i18n.get("Sign Out"))
			);
			rb.put("actions", actions);
			

			JSONArray organizations = new JSONArray();
			// The active tenant is looked up once and then compared against each organization in
			// the loop below.
			String activeTenantId = this.macHelper.getTenantId(resolver, resolver.getUserID());
			Collection<Organization> orgs = this.macHelper.getOrganizations(resolver, userId);
			for(Organization organization : orgs) {
				// The tenant id is compared with equals on the organization's value, so an
				// organization with a null tenant id throws here. The catch block then turns that
				// into an error response.
				boolean active = organization.getTenantId().equals(activeTenantId);
				// The avatar is put as JSONObject.NULL so that the key appears in the output with
				// a JSON null value.
				organizations.put(new JSONObject().put("orgId", organization.getId())
												  .put("tenantId", organization.getTenantId())
												  .put("name", organization.getName())
												  .put("active", active)
												  .put("avatar", JSONObject.NULL)
				);				
			}
			rb.put("organizations", organizations);
			
		} 
		catch(Exception e) {
			// Any exception lands here, including a null Person or an unbound helper. Its message
			// becomes the response error.
			LOGGER.error("Servlet error: ", e);
			rb.setError(e.getMessage());
		}
		rb.send(request, response);

	}

	
	// ----------------------<Binding / Unbinding methods>------------------------
	/**
	 * Binds the MacHelper service
	 * 
	 * @param macHelper
	 */
	protected void bindMacHelper(MacHelper macHelper) {
		this.macHelper = macHelper;
	}

	/**
	 * Unbinds the MacHelper service
	 * 
	 * @param helper
	 */
	protected void unbindMacHelper(MacHelper helper) {
		// The field is cleared only if it still holds the instance being unbound, so a replacement
		// bound before the old service is unbound is kept.
		if (macHelper == helper) {
			macHelper = null;
		}
	}
	// ---------------------</Binding / Unbinding methods>------------------------

}
