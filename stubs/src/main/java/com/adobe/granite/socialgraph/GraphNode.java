/*
 * Stand-in for the maker's social graph API (a node: a user or a resource path), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.socialgraph;

public interface GraphNode {

    String getId();

    Iterable<Relationship> getRelationships(Direction direction, String... types);

    Relationship createRelationshipTo(GraphNode other, String type);

    void delete();
}
