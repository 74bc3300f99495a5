/*
 * Checks the user-facing endpoints against a running host, each request made as a named test user:
 * listing and looking up profiles, listing activity streams, saving the profile form, mail digest
 * subscriptions, changing a password and accepting the user agreement. Each test sends requests
 * through the inherited helpers and checks the reply body, the status or the parsed JSON. Some
 * tests also read service state directly through host.getService. profilePage and user open a
 * resolver as the given user and close it in finally before they return. changesMyPassword changes
 * carol's password and sets it back in its finally block.
 */
package com.adobe.mac.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.notification.SubscriptionService;
import com.day.cq.security.Authorizable;

import java.net.http.HttpRequest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 23 to 28: profiles, streams, profile edits, subscriptions, password and user agreement.
 */
public class UsersTest extends HostedTest {

    /**
     * Finds the user's profile page through MacHelper, with a resolver signed in as that user. The
     * returned path is the base for the save.html and changePassword.json selectors used below.
     */
    private static String profilePage(String user) throws Exception {
        ResourceResolver resolver = BoardsTest.login(user);
        try {
            return host.getService(MacHelper.class).getUserProfilePage(resolver, user, true).getPath();
        } finally {
            resolver.close();
        }
    }

    /** Job 23: the profiles of the users the caller may see, one by its id, none for an unknown id. */
    @Test
    public void listsAndGetsProfiles() throws Exception {
        JSONArray all = get("alice", "/bin/mac/profiles.json").array();
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < all.length(); i++) {
            ids.add(all.getJSONObject(i).getString("userid"));
        }
        // containsAll rather than equality, because the listing may hold more users than these
        // three. The message prints the ids actually seen.
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList("alice", "bob", "carol")));

        assertEquals("Alice Archer", get("bob", "/bin/mac/profiles.json/alice").json().getString("formattedName"));
        // An unknown id must give an empty JSON object as the body, not an error status.
        assertEquals("{}", get("alice", "/bin/mac/profiles.json/nobody").body);
    }

    /** Job 24: the user's streams, once an activity was appended to one. */
    @Test
    public void listsMyStreams() throws Exception {
        // Posting a comment on a card of a fresh board is the step that appends an activity. Only
        // after it is carol's default stream expected in her listing.
        String card = CardsTest.staticCard(BoardsTest.createBoard(unique("Streams ")));
        post("carol", card + ".mac-comment.json", "text", "hi");
        JSONArray streams = get("carol", "/bin/mac/streams.json").array();
        Set<String> uris = new HashSet<String>();
        for (int i = 0; i < streams.length(); i++) {
            uris.add(streams.getJSONObject(i).getString("uri"));
        }
        assertTrue(uris.toString(), uris.contains("/home/users/mac/geometrixx/carol/activities/default"));
    }

    /** Job 25: the profile fields and photo; a new name drops the stored display name. */
    @Test
    public void editsMyProfile() throws Exception {
        String page = profilePage("bob");
        // Sends a 6 by 6 PNG as the photo together with the form fields. A reply body without
        // "messages" counts as success.
        Reply reply = multipart("bob", page + "/jcr:content.save.html", "image/png", "photo", png(6, 6),
                "language", "fr", "first_name", "Robert", "last_name", "Baker", "job_function", "Designer",
                "phoneNumber", "555");
        assertFalse(reply.body, reply.body.contains("messages"));
        JSONObject profile = get("bob", "/home/users/mac/geometrixx/bob/profile.json").json();
        assertEquals("Robert", profile.getString("givenName"));
        assertEquals("Designer", profile.getString("job_function"));
        // A new first or last name must remove the stored displayName.
        assertFalse(profile.has("displayName"));
        assertEquals(200, get("bob", "/home/users/mac/geometrixx/bob/profile/photos/primary/image.json").status);
        assertEquals("fr", get("bob", "/home/users/mac/geometrixx/bob/preferences.json").json().getString("language"));

        // carol posting to bob's profile page must be refused. The reply names the user whose
        // profile could not be written.
        Reply other = multipart("carol", page + "/jcr:content.save.html", "image/png", "first_name", "Mallory");
        assertTrue(other.body, other.body.contains("no write permission: bob"));
    }

    /** Job 26: choosing the daily digest subscribes; the time last sent is kept; an empty choice unsubscribes. */
    @Test
    public void choosesMailSubscriptions() throws Exception {
        String page = profilePage("alice");
        SubscriptionService subscriptions = host.getService(SubscriptionService.class);
        multipart("alice", page + "/jcr:content.save.html", "image/png", "emailDigest", "daily");
        assertTrue(subscriptions.isSubscribed(user("alice"), "emailDigest", "daily"));
        // The weekly subscription and the last-sent time go straight through the service. The
        // round trip is compared to the millisecond.
        subscriptions.subscribe(user("alice"), "emailDigest", "weekly");
        Calendar sent = Calendar.getInstance();
        subscriptions.setLastSent(user("alice"), "emailDigest", sent);
        assertEquals(sent.getTimeInMillis(), subscriptions.getLastSent(user("alice"), "emailDigest", 0));
        multipart("alice", page + "/jcr:content.save.html", "image/png", "emailDigest", "");
        // Saving an empty emailDigest choice must leave alice unsubscribed. This check passes null
        // as the frequency, unlike the "daily" check above.
        assertFalse(subscriptions.isSubscribed(user("alice"), "emailDigest", null));
    }

    /**
     * The resolver is closed in finally before the caller gets the adapted Authorizable.
     */
    static Authorizable user(String id) throws Exception {
        ResourceResolver resolver = BoardsTest.login(id);
        try {
            return resolver.getResource("/home/users/mac/geometrixx/" + id).adaptTo(Authorizable.class);
        } finally {
            resolver.close();
        }
    }

    /** Job 27: after the change only the new password signs in; a wrong old password changes nothing. */
    @Test
    public void changesMyPassword() throws Exception {
        String page = profilePage("carol");
        try {
            // A wrong old password must leave the password as it was. The reply carries a general
            // error message, not a success message.
            Reply wrong = post("carol", page + "/jcr:content.changePassword.json", "oldPassword", "bad", "newPassword", "x");
            assertFalse(wrong.body.contains("successfully"));
            assertTrue(wrong.body, wrong.body.contains("An unexpected error occurred while changing your password."));
            Reply changed = post("carol", page + "/jcr:content.changePassword.json", "oldPassword", "carol",
                    "newPassword", "secret");
            assertTrue(changed.body, changed.body.contains("You have successfully changed your password."));
            // A request made the usual way as carol now gets 401. An explicit Basic header with
            // the new password gets 200.
            assertEquals(401, get("carol", "/bin/mac/profiles.json/carol").status);
            assertEquals(200, send(null, HttpRequest.newBuilder(uri("/bin/mac/profiles.json/carol")).header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString("carol:secret".getBytes("UTF-8"))), null).status);
        } finally {
            // Sets the password back to "carol" with a raw form POST signed with the new password.
            // It runs even when an assertion above fails, and its reply is ignored.
            send(null, HttpRequest.newBuilder(uri(page + "/jcr:content.changePassword.json"))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("carol:secret".getBytes("UTF-8")))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("oldPassword=secret&newPassword=carol")), null);
        }
    }

    /** Job 28: accepting the agreement is stored in the profile. */
    @Test
    public void acceptsUserAgreement() throws Exception {
        // The cast requires the registered MacHelper to be MacHelperImpl, otherwise it throws
        // ClassCastException.
        MacHelperImpl helper = (MacHelperImpl) host.getService(MacHelper.class);
        ResourceResolver resolver = BoardsTest.login("bob");
        try {
            assertFalse(helper.isUserAgreementAccepted(resolver, "bob"));
        } finally {
            resolver.close();
        }
        // Accepting must return an empty JSON object. A new resolver is then opened for the second
        // check, because the first was closed.
        assertEquals("{}", post("bob", "/etc/mac/useragreement.accept.json").body);
        resolver = BoardsTest.login("bob");
        try {
            assertTrue(helper.isUserAgreementAccepted(resolver, "bob"));
        } finally {
            resolver.close();
        }
    }
}
