/*
 * Looks up and creates campaign pages using the resolver given at construction and the JCR session
 * adapted from it. getCampaign turns a missing resource, or one that does not adapt to Campaign,
 * into a MacException. create ensures the tenant's portfolio parent exists, creates a page from
 * the campaign template, and writes the title and description through Campaign.update, which also
 * creates the DAM folder.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.Campaign;
import com.adobe.mac.core.api.CampaignManager;
import com.adobe.mac.core.api.MacException;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;

import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link CampaignManager}
 *
 */
public class CampaignManagerImpl implements CampaignManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CampaignImpl.class);

    private static final String CAMPAIGN_TEMPLATE = "/libs/mac/templates/campaignpage";

    private ResourceResolver resourceResolver;
    private Session session;

    public CampaignManagerImpl(ResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
        this.session = resourceResolver.adaptTo(Session.class);
    }

    @Override
    public Campaign getCampaign(String path) throws MacException {
        Resource resource = resourceResolver.getResource(path);
        if (resource == null) {
            throw new MacException("Campaign does not exist: " + path);
        }

        Campaign campaign = resource.adaptTo(Campaign.class);
        if (campaign == null) {
            throw new MacException("Resource is not a campaign: " + path);
        }
        return campaign;
    }

    @Override
    public Campaign create(String tenantId, String title, String description) throws MacException {
        try {
            LOGGER.info("Create campaign page: {}/{}", tenantId, title);

            // create parent, if necessary
            String parentPath = String.format("/content/mac/%1$s/portfolios/default", tenantId);
            // For tenant acme the parent is /content/mac/acme/portfolios/default; missing nodes on
            // the path are created as cq:Page and saved before the page is created.
            if (!session.nodeExists(parentPath)) {
                LOGGER.debug("Create campaign page parent: {}", parentPath);
                JcrUtils.getOrCreateByPath(parentPath, "cq:Page", session);
                session.save();
            }

            // create page
            PageManager pageManager = resourceResolver.adaptTo(PageManager.class);
            // A null page name lets the PageManager derive the name from the title, and the
            // campaign's default DAM folder path is built from that page name.
            Page page = pageManager.create(parentPath, null, CAMPAIGN_TEMPLATE, title);
            Campaign campaign = page.adaptTo(Campaign.class);
            // update saves the title and description and creates the DAM folder under the newer
            // layout when none is found.
            campaign.update(title, description);

            return campaign;

        } catch (Exception e) {
            throw new MacException("Could not create campaign page: " + tenantId + "/" + title, e);
        }
    }

}
