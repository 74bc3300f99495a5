package com.adobe.mac.core.api;

/**
 * Looks up and creates campaigns.
 */
public interface CampaignManager {

    /**
     * Retrieves an existing campaign for a given path.
     *
     * @param campaignPath
     * @return
     */
    public Campaign getCampaign(String campaignPath) throws MacException;

    /**
     * Creates a new campaign on the path of the campaigns parent.
     *
     * @param tenantId
     * @param title
     * @param description
     * @return
     */
    public Campaign create(String tenantId, String title, String description) throws MacException;

}
