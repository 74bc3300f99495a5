package com.adobe.mac.core.api;

/**
 * Looks up and creates campaigns. The type string is passed as given.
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
     * @param type
     * @param title
     * @return
     */
    public Campaign create(String tenantId, String type, String title) throws MacException;

}
