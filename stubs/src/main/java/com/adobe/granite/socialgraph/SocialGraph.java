/*
 * Stand-in for the maker's social graph API (the graph seen through a resolver), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.socialgraph;

public interface SocialGraph {

    GraphNode getNode(String id);

    void save();
}
