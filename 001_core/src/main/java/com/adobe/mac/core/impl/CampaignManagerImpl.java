package com.adobe.mac.core.impl;

import com.adobe.mac.core.Campaign;
import com.adobe.mac.core.CampaignManager;
import com.adobe.mac.core.MacException;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;

import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up and creates campaigns through the resolver it is built with. All repository writes in
 * create go through that resolver's session.
 */
public class CampaignManagerImpl implements CampaignManager {

    private static final String TEMPLATE_PATH = "/libs/cq/personalization/templates/campaign";

    private static final Logger LOGGER = LoggerFactory.getLogger(CampaignImpl.class);

    private ResourceResolver resourceResolver;

    private Session session;

    public CampaignManagerImpl(ResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
        session = resourceResolver.adaptTo(Session.class);
    }

    @Override
    public Campaign getCampaign(String campaignPath) throws MacException {
        Resource campaignResource = resourceResolver.getResource(campaignPath);
        if (campaignResource == null) {
            throw new MacException("Campaign does not exist: " + campaignPath);
        }
        Campaign campaign = campaignResource.adaptTo(Campaign.class);
        if (campaign == null) {
            throw new MacException("Resource it not a campaign: " + campaignPath);
        }
        return campaign;
    }

    @Override
    public Campaign create(String tenantId, String title, String description) throws MacException {
        try {
            LOGGER.info("Create campaign page: {}/{}", tenantId, title);
            // For tenant "t1" this gives "/content/mac/t1/portfolios/default".
            String parentPath =  String.format("/content/mac/%1$s/portfolios/default", tenantId);
            // The parent chain is created and saved before PageManager.create runs, because the
            // page manager needs an existing parent.
            if (!session.nodeExists(parentPath)) {
                LOGGER.debug("Create campaign page parent parentPath: {}", parentPath);
                JcrUtils.getOrCreateByPath(parentPath, "cq:Page", session);
                session.save();
            }
            PageManager pageManager = resourceResolver.adaptTo(PageManager.class);
            // A null page name lets the page manager derive the node name from the title.
            Page page = pageManager.create(parentPath, null, TEMPLATE_PATH, title);
            Campaign campaign = page.adaptTo(Campaign.class);
            campaign.update(title, description);
            return campaign;
        } catch (Exception e) {
            throw new MacException("Could not create campaign page: " + tenantId + "/" + title, e);
        }
    }
}
