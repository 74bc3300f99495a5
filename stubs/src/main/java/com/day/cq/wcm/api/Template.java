/*
 * Stand-in for the maker's page API (a page template), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.wcm.api;

import org.apache.sling.api.adapter.Adaptable;

public interface Template extends Adaptable {

    String getPath();
}
