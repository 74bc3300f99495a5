/*
 * Checks the configuration service, the helper's tenant choice at login, and the adapter factories
 * inside the shared host. The first and last tests call services and resource resolvers directly.
 * The login test builds mock requests with login, passes a profile property map to
 * MacHelperImpl.getTenantId, and reads the identity session back over HTTP to confirm the choice
 * was passed on.
 */
package com.adobe.mac.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adobe.mac.core.api.Board;
import com.adobe.mac.core.api.CampaignManager;
import com.adobe.mac.core.api.Card;
import com.adobe.mac.core.api.MacConfig;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.MarketingProduct;
import com.adobe.mac.core.api.Updatable;

import java.net.http.HttpRequest;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.GuestCredentials;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.junit.Test;

/**
 * Jobs 45 to 47: the configuration, the login-time organization choice and the adapters.
 */
public class HelperTest extends HostedTest {

    /**
     * Job 45: the product URLs come from /etc/mac/products.json; a product without one has none; a
     * product link carries the API script URL, escaped once.
     */
    @Test
    public void readsProductUrls() {
        MacConfig config = host.getService(MacConfig.class);
        assertEquals("https://daycare.example/home", config.getProductHomeUrl("geometrixx", MarketingProduct.DAYCARE));
        // A product with no home URL in the configuration answers the empty string, not null.
        assertEquals("", config.getProductHomeUrl("geometrixx", MarketingProduct.TARTAN));
        assertEquals("https://daycare.example/home?a=1&IMS=1&ims=1&mac_api_js_url="
                + "https%3a%2f%2flocalhost%3a4502%2fetc%2fclientlibs%2fmac%2fmac-api.js",
                ((MacConfigImpl) config).makeExternalProductLink("https://daycare.example/home?a=1"));
    }

    /**
     * Builds a request that carries only a server name, port 4502 and, when bearer is not null, an
     * Authorization: Bearer header. The tenant choice reads the subdomain from the server name.
     */
    private static MockSlingHttpServletRequest login(String host, String bearer) {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(null);
        request.setServerName(host);
        request.setServerPort(4502);
        if (bearer != null) {
            request.setHeader("Authorization", "Bearer " + bearer);
        }
        return request;
    }

    /**
     * Job 46: the tenant of the subdomain, else of the session's org, else of the first org; IMS
     * learns the choice. The seed, for the sign-in service, placed alice by the hook.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void choosesTheActiveOrganizationAtLogin() throws Exception {
        // An admin session confirms the seeded state: alice's home lies under the tenant folder,
        // and her profile already holds session_data.
        Session admin = host.getRepository().loginAdministrative(null);
        try {
            Authorizable alice = ((JackrabbitSession) admin).getUserManager().getAuthorizable("alice");
            assertEquals("/home/users/mac/geometrixx/alice", alice.getPath());
            assertTrue(alice.hasProperty("profile/session_data"));
        } finally {
            admin.logout();
        }
        MacHelperImpl helper = (MacHelperImpl) host.getService(MacHelper.class);
        // The profile is a plain property map holding an email, the identity session path, and two
        // orgs, each with one tenant group.
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("profile/email", "dave@geometrixx.example");
        props.put("profile/session", "/ims/session/alice");
        props.put("profile/orgs", "[{\"orgRef\":{\"ident\":\"GEO1\",\"authSrc\":\"AdobeOrg\"},\"orgName\":\"Geometrixx Inc\","
                + "\"groups\":[{\"groupName\":\"mac_tartan:geometrixx\"}]},{\"orgRef\":{\"ident\":\"ACME1\",\"authSrc\":"
                + "\"AdobeOrg\"},\"orgName\":\"Acme\",\"groups\":[{\"groupName\":\"mac_tartan:acme\"}]}]");
        // Without session_data and on the bare localhost host, the asserted choice is acme.
        assertEquals("acme", helper.getTenantId(props, login("localhost", null)));

        // Once session_data names GEO1 as the active org, that org's tenant is chosen.
        props.put("profile/session_data", "{\"current_active_org\":{\"org_id\":\"GEO1\",\"org_auth_src\":\"AdobeOrg\"}}");
        assertEquals("geometrixx", helper.getTenantId(props, login("localhost", null)));

        // The acme subdomain outranks the session's org. With a bearer token, the helper also
        // rewrites session_data to ACME1, both in the map and in the identity session read below.
        assertEquals("acme", helper.getTenantId(props, login("acme.localhost", "alice-token")));
        assertTrue(String.valueOf(props.get("profile/session_data")).contains("\"ACME1\""));
        JSONObject session = new JSONObject(send(null, HttpRequest.newBuilder(
                uri("/ims/session/alice?bearer_token=alice-token")), null).body);
        assertEquals("ACME1", session.getJSONObject("session_data").getJSONObject("current_active_org").getString("org_id"));
        // Switches alice's identity session back to GEO1, so later tests that read the same
        // session start from the seeded org.
        send("alice", HttpRequest.newBuilder(uri("/etc/mac/header.setActiveOrg.json?orgId=GEO1@AdobeOrg"))
                .POST(HttpRequest.BodyPublishers.noBody()), "token=alice-token");
    }

    /** Job 47: the adapter factories answer through adaptTo. */
    @Test
    public void adaptsThroughTheFactories() throws Exception {
        // A fresh board with one card gives real resources for the Board and Card adapters.
        String board = BoardsTest.createBoard(unique("Adapt "));
        String card = CardsTest.staticCard(board);
        ResourceResolver alice = BoardsTest.login("alice");
        // The anonymous resolver wraps a guest JCR session passed in under user.jcr.session, so
        // adaptTo works for an unauthenticated user.
        ResourceResolver anonymous = host.getResourceResolverFactory().getResourceResolver(
                java.util.Collections.<String, Object>singletonMap("user.jcr.session",
                        host.getRepository().login(new GuestCredentials(), null)));
        try {
            // assertSame shows that adapting to MacHelper returns the registered service itself,
            // not a new object.
            assertSame(host.getService(MacHelper.class), alice.adaptTo(MacHelper.class));
            assertNotNull(alice.adaptTo(CampaignManager.class));
            // Board adapts from the page's jcr:content resource, yet reports the page path.
            assertEquals(board, alice.getResource(board + "/jcr:content").adaptTo(Board.class).getPath());
            assertEquals(card, alice.getResource(card).adaptTo(Card.class).getPath());
            // The same Updatable interface yields the authenticated implementation for alice and
            // the anonymous one for the guest.
            assertTrue(alice.getResource(card).adaptTo(Updatable.class) instanceof AuthenticatedUpdatableImp);
            assertTrue(anonymous.getResource("/etc/mac").adaptTo(Updatable.class) instanceof AnonymousUpdatableImpl);
        } finally {
            alice.close();
            anonymous.close();
        }
    }
}
