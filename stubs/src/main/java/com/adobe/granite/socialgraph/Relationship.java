/*
 * Stand-in for the maker's social graph API (a relationship), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.socialgraph;

public interface Relationship {

    GraphNode getStartNode();

    void delete();
}
