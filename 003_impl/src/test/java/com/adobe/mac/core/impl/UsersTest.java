package com.adobe.mac.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.apache.sling.commons.json.JSONArray;
import org.junit.Test;

/**
 * Jobs 23 to 28: profiles, streams, profile edits, subscriptions, password and user agreement.
 */
public class UsersTest extends HostedTest {

    /** Job 23: the profiles of the users the caller may see, one by its id, none for an unknown id. */
    @Test
    public void listsAndGetsProfiles() throws Exception {
        JSONArray all = get("alice", "/bin/mac/profiles.json").array();
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < all.length(); i++) {
            ids.add(all.getJSONObject(i).getString("userid"));
        }
        assertTrue(ids.toString(), ids.containsAll(java.util.Arrays.asList("alice", "bob", "carol")));

        Reply bob = get("alice", "/bin/mac/profiles.json/bob");
        assertEquals("Bob Baker", bob.json().getString("formattedName"));
        assertEquals("{}", get("alice", "/bin/mac/profiles.json/nobody").body);
    }
}
