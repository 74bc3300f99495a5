/*
 * Stand-in for the maker's page API (creates and finds pages through a resolver), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.wcm.api;

import java.util.Calendar;

import javax.jcr.Node;

import org.apache.sling.api.resource.Resource;

public interface PageManager {

    Page getPage(String path);

    Page getContainingPage(Resource resource);

    Template getTemplate(String path);

    /**
     * Creates a page below parentPath from template. A null name is made from the title; a taken
     * name gets a number appended.
     */
    Page create(String parentPath, String pageName, String template, String title) throws WCMException;

    /** Sets the last-modified data of a page's content node, without saving. */
    void touch(Node page, boolean shallow, Calendar now, boolean clearRepl) throws WCMException;
}
