/*
 * Stand-in for the maker's activity streams API (listing options), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.activitystreams;

public class AggregateOptions {

    public static final AggregateOptions DEFAULT = new AggregateOptions();
}
