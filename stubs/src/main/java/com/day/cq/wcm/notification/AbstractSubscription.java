/*
 * Stand-in for the maker's page notification API (base of subscriptions, with the filter read from a subscription configuration), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.wcm.notification;

import java.util.ArrayList;
import java.util.List;

import org.apache.sling.api.resource.ValueMap;

public abstract class AbstractSubscription implements Subscription {

    /** One entry of the configuration's "paths": "path|exact|deep". */
    public static class Entry {

        public final String path;
        public final boolean exact;
        public final boolean deep;

        public Entry(String definition) {
            String[] parts = definition.split("\\|");
            this.path = parts[0];
            this.exact = parts.length > 1 && Boolean.parseBoolean(parts[1]);
            this.deep = parts.length > 2 && Boolean.parseBoolean(parts[2]);
        }
    }

    /** The actions and path entries of one subscription configuration. */
    public static class Filter {

        public final String[] actions;
        public final List<Entry> list = new ArrayList<Entry>();

        public Filter(ValueMap configuration) {
            this.actions = configuration.get("actions", new String[0]);
            for (String path : configuration.get("paths", new String[0])) {
                list.add(new Entry(path));
            }
        }
    }
}
