/*
 * Handles POST requests on campaign pages that carry a "save" or "delete" selector. doPost picks
 * the handler from the selector string, and that handler records its outcome in a ResponseBuilder
 * that doPost sends afterwards. Saving checks the title and resolves the tenant from the request
 * resource. It then creates or updates the campaign, its thumbnail and its brief, and splits the
 * posted members into a regular team and a creative team. For a new campaign it reloads the
 * campaign through a session impersonating the current user before updating the creative team.
 * Failures are logged and turned into user messages instead of being thrown to the container.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.Campaign;
import com.adobe.mac.core.api.CampaignManager;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.client.ResponseBuilder;
import com.adobe.mac.core.api.client.UserMsg;
import com.adobe.mac.core.api.team.TeamManager;
import com.adobe.mac.core.api.team.TeamManagerFactory;
import com.adobe.mac.core.api.team.TeamMember;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.jcr.resource.JcrResourceResolverFactory;
import org.apache.sling.tenant.Tenant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The servlet is registered for both page types and both selectors on POST only, so doPost still
 * decides which action runs.
 */
@SlingServlet(resourceTypes = {"mac/components/campaignspage", "mac/components/campaignpage"}, selectors={"save", "delete"}, methods="POST")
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
    public static final String TEAM_MEMBER_ROLE_ID_PARAM = "teamMemberRoleId";
    public static final String DELETE_DAM_FOLDER_PARAM = "deleteDAMFolder";
    
    @Reference
    private MacHelper macHelper = null;
    
    @Reference
    private TeamManagerFactory teamManagerFactory = null;
    
    @Reference
    private JcrResourceResolverFactory resourceResolverFactory = null;
    
    @Reference
    private SlingRepository repository = null;
    
    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {

        // The check uses contains, not equality, so a compound selector string such as "save.x"
        // still matches. Save is tested first, so a string holding both selectors only saves. A
        // string holding neither sends an empty builder.
        String selectors = request.getRequestPathInfo().getSelectorString();
        ResponseBuilder rb = new ResponseBuilder();
        
        if (selectors.contains(SAVE_SELECTOR)) {
            saveCampaign(request, rb);
        } else if (selectors.contains(DELETE_SELECTOR)) {
            deleteCampaign(request, rb);
        }
        
        // This is reached on every path, because both handlers catch their own exceptions and
        // report them as messages.
        rb.send(request, response);
    }
    
    private void saveCampaign(SlingHttpServletRequest request, ResponseBuilder rb) throws IOException {

        // Iframe transport is set before any check, so even the blank-title error below is sent
        // this way.
        rb.setIframeTransport(true);

        ResourceResolver resolver = request.getResourceResolver();
        Tenant tenant = request.getResource().adaptTo(Tenant.class);
        // A missing tenant is kept as null here and rejected inside the try, so that failure is
        // logged and reported like any other.
        String tenantId = tenant != null ? tenant.getId() : null;
        
        String title = request.getParameter(TITLE_PARAM);
        String description = request.getParameter(DESCRIPTION_PARAM);
        RequestParameter thumbnail = request.getRequestParameter(THUMBNAIL_PARAM);
        RequestParameter brief = request.getRequestParameter(BRIEF_PARAM);
        String[] teamMemberUserIds = request.getParameterValues(TEAM_MEMBER_USER_ID_PARAM);
        String[] teamMemberRoleIds = request.getParameterValues(TEAM_MEMBER_ROLE_ID_PARAM);
        
        // A title that is null, empty or only whitespace stops the save before any repository work
        // is done.
        if (StringUtils.isBlank(title)) {
            rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("Please enter a campaign title."));
            return;
        }
        
        Campaign campaign = null;
        Session adminSession = null;
        Session tempSession = null;
        
        boolean isNew = false;
        
        try {

            // The MacException goes to the catch below, which logs it and adds the generic error
            // message.
            if (tenantId == null) {
                throw new MacException("Unable to determine tenant for campaign.");
            }

            TeamManager tMgr = teamManagerFactory.createTeamManager(resolver, tenantId);

            // Create/update the campaign
            campaign = getCampaign(request);
            if (campaign != null) {
                campaign.update(title, description);
            } else {
                CampaignManager campaignManager = resolver.adaptTo(CampaignManager.class);
                campaign = campaignManager.create(tenantId, title, description);
                rb.put(CAMPAIGN_PATH_PARAM, campaign.getPath());
                isNew = true;
            }
            
            // Update the campaign thumbnail
            if (thumbnail != null) {
                // A thumbnail field that is present but has zero size removes the stored
                // thumbnail. A field that is absent leaves it unchanged.
                if (thumbnail.getSize() > 0) {
                    try {
                        campaign.updateThumbnail(thumbnail.getContentType(), thumbnail.getInputStream());
                    } catch (IOException e) {
                        // The read failure is wrapped so the outer catch reports it together with
                        // the campaign path.
                        throw new MacException("Could not read uploaded thumbnail.", e);
                    }
                } else {
                    campaign.removeThumbnail();
                }
            }
            
            // Update the campaign creative brief
            if (brief != null) {
                // Same rule as the thumbnail: a zero-size upload removes the brief, and an absent
                // field keeps it.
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
            
            // Absent team members leave the team and the creative team unchanged.
            if (teamMemberUserIds == null) {
                // Nothing can have added a message by this point, so the redirect is set without
                // the hasMessages check used below.
                rb.setRedirect(getRedirectPage(request));
                return;
            }

            // Update the team members
            ArrayList<String> userIds = new ArrayList<String>(teamMemberUserIds.length);
            ArrayList<String> roleIds = new ArrayList<String>(teamMemberUserIds.length);
            ArrayList<String> creative = new ArrayList<String>();
            for (int i=0; i<teamMemberUserIds.length; i++) {
                String userId = teamMemberUserIds[i];
                // Role ids are read at the user's index, so the two parameters must arrive in the
                // same order, with at least as many roles as users.
                String roleId = teamMemberRoleIds[i];
                //Creative members go into the creative team instead
                if ("creative".equalsIgnoreCase(roleId)) {
                    creative.add(userId);
                } else {
                    userIds.add(userId);
                    roleIds.add(roleId);
                }
            }
            
            Collection<TeamMember> members = tMgr.createTeamMemberList(userIds, roleIds);
            // updateTeam returns the members it could not match; they are reported as a notice
            // further down.
            Collection<TeamMember> unknownTeamMembers = campaign.updateTeam(members);
            //For a new campaign, reload it through a session impersonating the current user before updating the creative team
            if(isNew){
                // An administrative session impersonates the current user id with an empty
                // password. The campaign is then re-read through a resolver on that session, so
                // the creative update below runs against it. Both sessions are closed in the
                // finally block.
                adminSession = repository.loginAdministrative(null);
                tempSession = adminSession.impersonate(new SimpleCredentials(resolver.getUserID(), new char[0]));
                ResourceResolver myResolver = resourceResolverFactory.getResourceResolver(tempSession);
                Resource newResource = myResolver.getResource(campaign.getPath());
                campaign = newResource.adaptTo(Campaign.class);
            }
            Collection<String> unknownCreativeMembers = campaign.updateCreativeTeam(creative);
            // Ids are joined with ", ", so unknown members x and y appear as "x, y" in the notice.
            if (!unknownTeamMembers.isEmpty()) {
                StringBuilder membersString = new StringBuilder();
                String delim = "";
                for (TeamMember m : unknownTeamMembers) {
                    membersString.append(delim).append(m.getId());
                    delim = ", ";
                }
                rb.addMessage(ResponseBuilder.MessageType.NOTICE, new UserMsg("The following users do not exist in the Marketing Cloud: {0}", null, new Object[] { membersString.toString() }));
            }
            if(!unknownCreativeMembers.isEmpty()){
                StringBuilder membersString = new StringBuilder();
                String delim = "";
                for (String m : unknownCreativeMembers) {
                    membersString.append(delim).append(m);
                    delim = ", ";
                }
                rb.addMessage(ResponseBuilder.MessageType.NOTICE, new UserMsg("The following users do not exist in the Shared Cloud: {0}", null, new Object[] { membersString.toString() }));
            
            }
            
            // Redirect when there is nothing to report
            if (!rb.hasMessages()) {
                rb.setRedirect(getRedirectPage(request));
            }
            
        } catch (Exception e) {
            // Before a campaign exists, the log falls back to tenant and title, for example
            // "t1/Spring".
            String campaignLogId = campaign != null ? campaign.getPath() : tenantId + "/" + title;
            LOGGER.error("Could not save campaign: " + campaignLogId, e);
            rb.addMessage(e, new UserMsg("An unexpected error occurred while saving the campaign."));
        } finally {
            // The impersonated session is closed before the administrative session it came from.
            if (tempSession != null) {
                tempSession.logout();
            }
            if (adminSession != null) {
                adminSession.logout();
            }
        }

    }
    
    private void deleteCampaign(SlingHttpServletRequest request, ResponseBuilder rb) throws IOException {

        // Any value of the parameter, even an empty one, turns on deletion of the DAM folder; only
        // its absence keeps the folder.
        boolean deleteDAMFolder = request.getParameter(DELETE_DAM_FOLDER_PARAM) != null;
        
        try {
            Campaign campaign = getCampaign(request);
            campaign.delete(deleteDAMFolder);
            // The redirect is only set after a successful delete; a failure leaves an error
            // message instead.
            rb.setRedirect(getRedirectPage(request));
        } catch (Exception e) {
            LOGGER.error("Could not delete campaign: " + request.getResource().getPath(), e);
            rb.addMessage(e, new UserMsg("An unexpected error occurred while deleting the campaign."));
        }
    }
    
    private static Campaign getCampaign(SlingHttpServletRequest request) {
        return request.getResource().getParent().adaptTo(Campaign.class);
    }
    
    // Text.getAbsoluteParent with level 3 keeps the first four path segments. For example, context
    // "/ctx" and resource "/a/b/c/d/e/jcr:content" give "/ctx/a/b/c/d.html".
    public static String getRedirectPage(SlingHttpServletRequest request) {
        return request.getContextPath() + Text.getAbsoluteParent(request.getResource().getPath(), 3) + ".html";
    }

    protected void bindMacHelper(MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    // The reference is cleared only if it is still the instance being unbound, so a replacement
    // bound earlier is kept. The other unbind methods follow the same rule.
    protected void unbindMacHelper(MacHelper helper) {
        if (this.macHelper == helper) {
            this.macHelper = null;
        }
    }

    protected void bindTeamManagerFactory(TeamManagerFactory teamManagerFactory) {
        this.teamManagerFactory = teamManagerFactory;
    }

    protected void unbindTeamManagerFactory(TeamManagerFactory factory) {
        if (this.teamManagerFactory == factory) {
            this.teamManagerFactory = null;
        }
    }

    protected void bindResourceResolverFactory(JcrResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory (JcrResourceResolverFactory factory) {
        if(this.resourceResolverFactory == factory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository (SlingRepository repository) {
        if(this.repository == repository) {
            this.repository = null;
        }
    }
}
