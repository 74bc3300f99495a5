/*
 * Stand-in for the maker's social graph API (relationship direction), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.socialgraph;

public enum Direction {
    INCOMING
}
