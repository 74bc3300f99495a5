/*
 * Stand-in for the maker's DAM API (a rendition: an nt:file below the asset), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.dam.api;

import org.apache.sling.api.resource.Resource;

public interface Rendition extends Resource {
}
