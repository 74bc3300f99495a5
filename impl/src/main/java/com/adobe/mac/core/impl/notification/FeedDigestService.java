package com.adobe.mac.core.impl.notification;

import java.util.List;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Service to generate activity digests of a user.
 */
public interface FeedDigestService {

    /**
     * Find a list of modifications that occurred in the subscribed board context. The deletion of boards/cards is
     * not taken into acccount.
     * @param resourceResolver resource resolver to perform the search on
     * @param domainType the range type
     * @param userID userId on which behalf the modification are queried
     * @param beginDate the begin date
     * @return list of board modifications with their card and comment modifications as children.
     */
    public List<Modification> generateDigest(ResourceResolver resourceResolver, FeedDigestEvent.Type domainType, String userID, long beginDate);

}
