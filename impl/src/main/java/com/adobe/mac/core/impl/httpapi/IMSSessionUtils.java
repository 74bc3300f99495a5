/*
 * Reads and writes IMS session data over HTTP on behalf of the current user. The session endpoint
 * comes from the user profile's "session" property. A relative value is resolved against the
 * "endpoint" entry of the IMS configuration supplied by MacHelper. Callers mostly use it to read
 * or change the active organization, which is held as "org_id@org_auth_src". A changed org is
 * written back to IMS and also cached as a string in the profile node.
 */
package com.adobe.mac.core.impl.httpapi;

import com.adobe.granite.security.user.UserProperties;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;

import java.util.Dictionary;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IMSSessionUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(IMSSessionUtils.class);

    /**
     * Used only to look up the IMS configuration when the session URI is relative.
     */
    private MacHelper macHelper;

    public IMSSessionUtils(MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    /**
     * Sends the token as the "bearer_token" query parameter on a GET request. It returns the
     * nested "session_data" object, or null when the body is empty or has no such object. Any
     * failure is wrapped in MacException.
     */
    public JSONObject getSessionData(ResourceResolver resolver, String token) throws MacException {
        try {
            JSONObject session = execute(new GetMethod(), getSessionUri(resolver),
                new NameValuePair[] { new NameValuePair("bearer_token", token) });
            return session != null ? session.optJSONObject("session_data") : null;
        } catch (Exception e) {
            throw new MacException("Error while getting IMS session data.", e);
        }
    }

    /**
     * The remote write happens first, so if IMS rejects it the profile cache is left untouched.
     * The cached copy is saved only after the remote call has succeeded.
     */
    public void setSessionData(ResourceResolver resolver, String token, JSONObject sessionData)
            throws MacException {
        try {
            setSessionData(getSessionUri(resolver), token, sessionData);

            // Also cache in the user profile.
            Node profileNode = resolver.adaptTo(UserProperties.class).getNode();
            profileNode.setProperty("session_data", sessionData.toString());
            profileNode.getSession().save();
        } catch (Exception e) {
            throw new MacException("Error while setting IMS session data.", e);
        }
    }

    /**
     * Wraps sessionData under "session_data" and POSTs it as a UTF-8 JSON body, sending the token
     * in an Authorization Bearer header. Because a request entity is set, execute keeps the JSON
     * content type.
     */
    public void setSessionData(String sessionUri, String token, JSONObject sessionData)
            throws MacException {
        try {
            JSONObject session = new JSONObject()
                .put("session_data", sessionData);

            PostMethod method = new PostMethod();
            method.setRequestHeader("Authorization", "Bearer " + token);
            method.setRequestEntity(new StringRequestEntity(
                session.toString(), "application/json", "UTF-8"));

            execute(method, sessionUri);
        } catch (Exception e) {
            throw new MacException("Error while setting IMS session data.", e);
        }
    }

    public String getActiveOrgId(ResourceResolver resolver, String token) throws MacException {
        JSONObject sessionData = getSessionData(resolver, token);
        return getActiveOrgId(sessionData);
    }

    /**
     * Joins the two fields of "current_active_org" with "@". For example org_id "1234" and
     * org_auth_src "Org" give "1234@Org". Missing fields read as empty strings, so an empty object
     * yields "@". A null sessionData or a missing org yields null.
     */
    public String getActiveOrgId(JSONObject sessionData) {
        if (sessionData != null) {
            JSONObject activeOrg = sessionData.optJSONObject("current_active_org");
            if (activeOrg != null) {
                return activeOrg.optString("org_id") +
                    "@" + activeOrg.optString("org_auth_src");
            }
        }
        return null;
    }

    public void setActiveOrgId(ResourceResolver resolver, String token, String activeOrgId)
            throws MacException {
        JSONObject sessionData = getSessionData(resolver, token);
        String oldActiveOrg = getActiveOrgId(sessionData);

        // activeOrgId must not be null. When it equals the current value, no request or profile
        // write is made.
        if (!activeOrgId.equals(oldActiveOrg)) {
            sessionData = setActiveOrgId(sessionData, activeOrgId);
            setSessionData(resolver, token, sessionData);
        }
    }

    /**
     * Changes the passed object in place and also returns it, creating a new one when it is null.
     * activeOrgId must contain "@". "1234@Org" splits into org_id "1234" and auth source "Org",
     * and any further "@" parts are dropped.
     */
    public JSONObject setActiveOrgId(JSONObject sessionData, String activeOrgId) {
        try {
            if (sessionData == null) {
                sessionData = new JSONObject();
            }

            String[] orgIdSplit = activeOrgId.split("@");
            JSONObject activeOrg = new JSONObject()
                .put("org_id", orgIdSplit[0])
                .put("org_auth_src", orgIdSplit[1]);
            sessionData.put("current_active_org", activeOrg);

            return sessionData;
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked to keep the method signature
            // free of exceptions.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Returns whatever the profile stores under "session"; execute treats it as absolute when it
     * contains "://".
     */
    private String getSessionUri(ResourceResolver resolver) throws RepositoryException {
        UserProperties profile = resolver.adaptTo(UserProperties.class);
        return profile.getProperty("session");
    }

    private JSONObject execute(HttpMethod method, String uriOrPath) throws Exception {
        return execute(method, uriOrPath, null);
    }

    /**
     * Decides between an absolute URI and a configured-endpoint prefix, attaches the optional
     * query and runs the request on a fresh HttpClient. Only status 200 is accepted; any other
     * status throws with the status and body in the message.
     */
    private JSONObject execute(HttpMethod method, String uriOrPath, NameValuePair[] query)
            throws Exception {
        // Build the IMS endpoint URI.
        URI uri;
        if (uriOrPath.contains("://")) {
            uri = new URI(uriOrPath, true);
        } else {
            Dictionary imsConfig = macHelper.getIMSConfiguration();
            uri = new URI(imsConfig.get("endpoint") + uriOrPath, true);
        }
        method.setURI(uri);

        // Set query if needed.
        if (query != null) {
            method.setQueryString(query);
        }

        // A POST with no body is marked as form-encoded UTF-8, which leaves JSON bodies set by the
        // caller untouched.
        if (method instanceof PostMethod && ((PostMethod) method).getRequestEntity() == null) {
            method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        }

        // Get response.
        try {
            HttpClient httpClient = new HttpClient();
            httpClient.executeMethod(method);

            int statusCode = method.getStatusCode();
            String response = method.getResponseBodyAsString();

            if (statusCode != HttpStatus.SC_OK) {
                throw new Exception("Status code: " + statusCode + ". Response: " + response);
            }

            // An empty 200 body yields null rather than a parse error, and callers treat that as
            // "no session".
            return !response.isEmpty() ? new JSONObject(response) : null;
        } finally {
            // The connection is released on every path, including the non-200 throw.
            method.releaseConnection();
        }
    }

}
