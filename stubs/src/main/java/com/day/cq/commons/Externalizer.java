/*
 * Stand-in for the maker's externalizer API (absolute links for a configured domain), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.commons;

import org.apache.sling.api.resource.ResourceResolver;

public interface Externalizer {

    String externalLink(ResourceResolver resolver, String domain, String path);
}
