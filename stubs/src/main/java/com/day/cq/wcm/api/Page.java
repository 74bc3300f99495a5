/*
 * Stand-in for the maker's page API (a page), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.wcm.api;

import java.util.Iterator;

import org.apache.sling.api.adapter.Adaptable;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

public interface Page extends Adaptable {

    String getPath();

    String getTitle();

    PageManager getPageManager();

    Resource getContentResource();

    Resource getContentResource(String relPath);

    ValueMap getProperties();

    Iterator<Page> listChildren();
}
