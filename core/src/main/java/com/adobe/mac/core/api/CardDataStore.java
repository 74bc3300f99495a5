package com.adobe.mac.core.api;

import javax.jcr.RepositoryException;

import org.apache.sling.api.SlingHttpServletRequest;

/**
 * Stores the card data posted with a share request. The data are the request parameters (and
 * files) whose names start with the given prefix.
 */
public interface CardDataStore {

    /**
     * @return whether the request carries parameters with the prefix.
     */
    public boolean hasPayload(SlingHttpServletRequest request, String prefix);

    /**
     * Stores the payload as new card data.
     * @return the path of the stored data
     */
    public String put(SlingHttpServletRequest request, String prefix) throws MacException;

    /**
     * Replaces the card data stored at path with the payload.
     * @return whether the data were updated
     */
    public boolean update(SlingHttpServletRequest request, String prefix, String path) throws MacException, RepositoryException;
}
