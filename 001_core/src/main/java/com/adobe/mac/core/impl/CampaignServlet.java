package com.adobe.mac.core.impl;

import com.adobe.mac.core.Campaign;
import com.adobe.mac.core.CampaignManager;
import com.adobe.mac.core.MacException;
import com.adobe.mac.core.MacHelper;
import com.adobe.mac.core.MacServletUtils;
import com.adobe.mac.core.TeamMember;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.tenant.Tenant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to handle forms for creating, editing, and deleting campaigns.
 * 
 */
public class CampaignServlet extends SlingAllMethodsServlet {

	private static final Logger LOGGER = LoggerFactory.getLogger(CampaignServlet.class);

	public static final String SAVE_SELECTOR = "save";

	public static final String DELETE_SELECTOR = "delete";

	public static final String CAMPAIGN_PATH_PARAM = "campaignPath";

	public static final String TITLE_PARAM = "title";

	public static final String DESCRIPTION_PARAM = "description";

	public static final String THUMBNAIL_PARAM = "thumbnail";

	public static final String BRIEF_PARAM = "brief";

	public static final String TEAM_MEMBER_USER_ID_PARAM = "teamMemberUserId";

	public static final String TEAM_MEMBER_MESSAGE_PARAM = "teamMemberMessage";

	public static final String DELETE_DAM_FOLDER_PARAM = "deleteDAMFolder";

	private MacHelper macHelper;

	/**
	 * Dispatches on the selector string with contains(), so "save" wins when both selectors
	 * appear. Any other selector writes no response body. JSON errors are rethrown as IOException.
	 */
	@Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        String selectors = request.getRequestPathInfo().getSelectorString();
        try {
            if (selectors.contains(SAVE_SELECTOR)) {
                saveCampaign(request, response);
            } else if (selectors.contains(DELETE_SELECTOR)) {
                deleteCampaign(request, response);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Requires a title. When campaignPath is non-empty the existing campaign is updated; otherwise
     * a new one is created under the request resource's tenant. The response is always one JSON
     * object holding "message" or "redirect".
     */
    private void saveCampaign(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException, JSONException {
        MacServletUtils.setContentTypeToJSON(response);
        String campaignPath = request.getParameter(CAMPAIGN_PATH_PARAM);
        Tenant tenant = request.getResource().adaptTo(Tenant.class);
        // When the request resource has no tenant, tenantId stays null and is passed to create as
        // is.
        String tenantId = tenant != null ? tenant.getId() : null;
        String title = request.getParameter(TITLE_PARAM);
        String description = request.getParameter(DESCRIPTION_PARAM);
        RequestParameter thumbnail = request.getRequestParameter(THUMBNAIL_PARAM);
        RequestParameter brief = request.getRequestParameter(BRIEF_PARAM);
        // Team member ids and messages arrive as parallel multi-valued parameters.
        List<TeamMember> teamMembers = TeamMember.of(
            request.getParameterValues(TEAM_MEMBER_USER_ID_PARAM),
            request.getParameterValues(TEAM_MEMBER_MESSAGE_PARAM));
        JSONObject content = new JSONObject();
        if (StringUtils.isBlank(title)) {
            content.put("message", MacServletUtils.error("Please enter a campaign title."));
        } else {
            try {
                CampaignManager campaignManager = request.getResourceResolver().adaptTo(CampaignManager.class);
                Campaign campaign;
                if (!StringUtils.isEmpty(campaignPath)) {
                    campaign = campaignManager.getCampaign(campaignPath);
                    campaign.update(title, description);
                } else {
                    campaign = campaignManager.create(tenantId, title, description);
                    // Reassigned so the error branch below can log and return the path of a
                    // campaign that was created before a later step failed.
                    campaignPath = campaign.getPath();
                }
                // An absent thumbnail parameter leaves the thumbnail untouched. A present but
                // empty upload removes it.
                if (thumbnail != null) {
                    if (thumbnail.getSize() > 0) {
                        try {
                            campaign.updateThumbnail(thumbnail.getContentType(), thumbnail.getInputStream());
                        } catch (IOException e) {
                            throw new MacException("Could not read uploaded thumbnail.", e);
                        }
                    } else {
                        campaign.removeThumbnail();
                    }
                }
                // The brief follows the same rules as the thumbnail: absent means unchanged, empty
                // means removed.
                if (brief != null) {
                    if (brief.getSize() > 0) {
                        try {
                            campaign.updateBrief(brief.getFileName(), brief.getContentType(), brief.getInputStream());
                        } catch (IOException e) {
                            throw new MacException("Could not read uploaded brief.", e);
                        }
                    } else {
                        campaign.removeBrief();
                    }
                }
                // updateTeam returns the members it could not resolve. Listing them as a notice
                // keeps the user on the form instead of redirecting.
                Collection<TeamMember> unknownTeamMembers = campaign.updateTeam(teamMembers);
                if (!unknownTeamMembers.isEmpty()) {
                    String notice = "The following users do neither exist in the Marketing Cloud nor in the Shared Cloud: " +
                                    StringUtils.join(TeamMember.toIds(unknownTeamMembers), ", ");
                    content.put("message", MacServletUtils.notice(notice));
                } else {
                    content.put("redirect", MacServletUtils.getCurrentPagePath(request) + ".html");
                }
            } catch (Exception e) {
                // Falls back to tenant/title when no path is known, e.g. "t1/Spring" when create
                // itself failed.
                String campaignLogId = !StringUtils.isEmpty(campaignPath) ? campaignPath : tenantId + "/" + title;
                LOGGER.error("Could not save campaign: " + campaignLogId, e);
                // Only MacException messages are shown to the client; any other exception gets
                // generic text. campaignPath is echoed so the form can keep editing a campaign
                // that already exists.
                String error = e instanceof MacException ? e.getMessage() : "Unexpected error while saving campaign.";
                content
                    .put("message", MacServletUtils.error(error))
                    .put("campaignPath", campaignPath);
            }
        }
        content.write(response.getWriter());
    }

    private void deleteCampaign(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException, JSONException {
        MacServletUtils.setContentTypeToJSON(response);
        String campaignPath = request.getParameter(CAMPAIGN_PATH_PARAM);
        // The parameter's presence alone requests DAM folder deletion; its value is ignored.
        boolean deleteDAMFolder = request.getParameter(DELETE_DAM_FOLDER_PARAM) != null;
        JSONObject content = new JSONObject();
        try {
            CampaignManager campaignManager = request.getResourceResolver().adaptTo(CampaignManager.class);
            Campaign campaign = campaignManager.getCampaign(campaignPath);
            // Failures on individual parts come back as a collection and are reported as
            // "messages". A thrown failure is reported as a single "message".
            Collection<MacException> exceptions = campaign.delete(deleteDAMFolder);
            if (!exceptions.isEmpty()) {
                JSONArray messages = new JSONArray();
                for (MacException exception : exceptions) {
                    messages.put(MacServletUtils.error(exception.getMessage()));
                }
                content.put("messages", messages);
            }
        }  catch (Exception e) {
            LOGGER.error("Could not delete campaign: " + campaignPath, e);
            String error = e instanceof MacException ? e.getMessage() : "Unexpected error while deleting campaign.";
            content.put("message", MacServletUtils.error(error));
        }
        // Added even after a failure, so the client reloads the content either way.
        content.put("refresh", MacServletUtils.getCurrentPagePath(request) + ".content.html");
        content.write(response.getWriter());
    }

	protected void bindMacHelper(MacHelper macHelper) {
		this.macHelper = macHelper;
	}

	protected void unbindMacHelper(MacHelper helper) {
		// Clears the field only when the same instance is unbound, so a helper bound later is
		// kept.
		if (macHelper == helper) {
			macHelper = null;
		}
	}

}
