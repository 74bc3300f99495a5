/*
 * Handles POST requests to a profile page in one of two modes chosen by selector: saving the
 * profile, or changing the password. Saving covers the avatar, language, profile fields and e-mail
 * notification subscriptions. The target user is the name of the requested resource's grandparent.
 * Each step writes to the repository, and avatar and profile-field changes also go to IMS when the
 * user has an IMS ID, the optional ProfileHelper is bound and the requester edits their own
 * account. Every outcome is collected in a ResponseBuilder, which doPost sends once at the end.
 * The bind and unbind methods maintain the four service references.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.security.user.UserPropertiesService;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.accountsupport.ProfileHelper;
import com.adobe.mac.core.api.client.ResponseBuilder;
import com.adobe.mac.core.api.client.UserMsg;
import com.adobe.mac.core.api.notification.SubscriptionService;
import com.day.cq.security.Authorizable;

import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlets that allows to update a user's profile and password.
 */
@SuppressWarnings("serial")
@SlingServlet(resourceTypes = { "mac/components/profilepage" }, selectors = {
        ProfileServlet.SAVE_SELECTOR, ProfileServlet.CHANGE_PASSWORD_SELECTOR }, methods = { "POST" })
public class ProfileServlet extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(ProfileServlet.class);

    public static final String SAVE_SELECTOR = "save";
    public static final String CHANGE_PASSWORD_SELECTOR = "changePassword";

    // One of the three subscription keys that saveProfile passes to updateEmail; the other two are
    // given as literals.
    public static final String PARAM_EMAILDIGEST = "emailDigest";

    @Reference
    private UserPropertiesService ups = null;

    @Reference
    private MacHelper macHelper = null;

    // Optional and dynamic, so it can be null at any moment. Each method that uses it checks for
    // null first and then does only the repository work.
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private ProfileHelper profileHelper = null;

    @Reference
    private SubscriptionService subscriptionService = null;

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        // contains is a substring test on the whole selector string, so "save.changePassword"
        // matches save first and only saves.
        String selectors = request.getRequestPathInfo().getSelectorString();
        ResponseBuilder rb = new ResponseBuilder();
        // The user ID is the name two levels above the requested resource; for example, a resource
        // at ".../u1/a/b" gives "u1".
        String userId = request.getResource().getParent().getParent().getName();
        if (selectors.contains(SAVE_SELECTOR)) {
            saveProfile(request, rb, userId);
        } else if (selectors.contains(CHANGE_PASSWORD_SELECTOR)) {
            changePassword(request, rb, userId);
        }
        // If neither selector matches, nothing is changed and an empty response is still sent.
        rb.send(request, response);
    }

    private void saveProfile(SlingHttpServletRequest request, ResponseBuilder rb, String userId)
            throws IOException {
        // Set before any work, so the response is built for iframe transport whether saving
        // succeeds or fails.
        rb.setIframeTransport(true);
        RequestParameter photo = request.getRequestParameter("photo");
        String language = request.getParameter("language");
        try {
            Session s = request.getResourceResolver().adaptTo(Session.class);

            // Three checks run in order: the user exists, the session may set properties on the
            // user's home, and a profile node exists. Any failure throws IllegalArgumentException,
            // which the catch below turns into the generic message.
            String userHome = ups.getAuthorizablePath(userId);
            if (userHome == null) {
                throw new IllegalArgumentException("no such user: " + userId);
            }
            if (!s.hasPermission(userHome, Session.ACTION_SET_PROPERTY)) {
                throw new IllegalArgumentException("no write permission: " + userId);
            }
            if (!s.nodeExists(userHome + "/profile")) {
                throw new IllegalArgumentException("no profile for user: " + userId);
            }
            Node profileNode = s.getNode(userHome + "/profile");

            // The steps run in this order: avatar, language, profile fields, subscriptions.
            // Several of them save the session themselves, so a failure in a later step does not
            // undo what an earlier one already saved.
            updateAvatar(request, userId, profileNode, photo);
            updateLanguage(profileNode, language);
            updateProfile(request, profileNode, userId, "first_name", "last_name", "job_function",
                    "phoneNumber");
            updateEmail(request, userId, PARAM_EMAILDIGEST, "emailAlert",
                    "emailNotification");

            // This final save only persists changes that the steps above left unsaved.
            if (s.hasPendingChanges()) {
                s.save();
            }
        } catch (Exception e) {
            log.error("Error while saving profile", e);
            rb.addMessage(e, new UserMsg(
                    "An unexpected error occurred while updating your profile."));
        }
    }

    /**
     * Update user avatar.
     *
     * @param request
     *            Request
     * @param userId
     *            User ID
     * @param profileNode
     *            Node containing user profile.
     * @param photo
     *            Photo file
     * @throws RepositoryException
     *             If there is a problem saving the JCR.
     * @throws IOException
     *             If the image cannot be read.
     * @throws MacException
     *             If there is a problem updating the IMS profile.
     */
    private void updateAvatar(SlingHttpServletRequest request, String userId, Node profileNode,
            RequestParameter photo) throws RepositoryException, IOException, MacException {
        // Nothing happens unless the photo parameter is an uploaded file rather than a plain form
        // field.
        if (photo == null || photo.isFormField()) {
            return;
        }
        String imsUserId = macHelper.getIMSUserId(request.getResourceResolver(), userId);
        if (imsUserId != null && profileHelper != null) {
            String token = request.getCookie("token").getValue();
            // IMS is updated only when the logged-in user edits their own profile. For anyone else
            // a warning is logged, but the repository copy below is still written.
            if (request.getRemoteUser().equals(userId)) {
                profileHelper.updateAvatar(imsUserId, token, photo.get());
            } else {
                log.warn("Cannot update IMS avatar of other user.");
            }
        }
        // Creates photos/primary under the profile as sling:Folder nodes if they are missing. It
        // then creates or replaces the file node "image" with the upload's content type and
        // stream.
        Node primary = JcrUtils.getOrCreateByPath(profileNode, "photos/primary", false,
                "sling:Folder", "sling:Folder", false);
        JcrUtils.putFile(primary, "image", photo.getContentType(), photo.getInputStream());
        // Saved immediately, so the new image persists even if a later step in saveProfile fails.
        profileNode.getSession().save();
    }

    /**
     * Update user language preferences.
     *
     * @param profile
     *            Node containing profile.
     * @param language
     *            Language.
     * @throws RepositoryException
     *             If there is a problem saving the JCR.
     */
    private void updateLanguage(Node profile, String language) throws RepositoryException {
        // A blank or missing language leaves preferences untouched.
        if (!StringUtils.isBlank(language)) {
            // The preferences node sits beside profile under the user's home and is created if
            // absent.
            Node prefs = JcrUtils.getOrAddNode(profile.getParent(), "preferences");
            prefs.setProperty("language", language);
            profile.getSession().save();
        }
    }

    /**
     * Update the user's e-mail notification subscriptions.
     *
     * @param request
     *            SlingHttpServletRequest
     * @param userId
     *            name of the user
     * @param keys
     *            request parameter names, each one a subscription type
     */
    private void updateEmail(SlingHttpServletRequest request, String userId, String... keys)
            throws RepositoryException, MacException {
        // Every key is stored even when its parameter is absent, so a missing parameter maps to
        // null and leads to an unsubscribe below.
        Map<String, String> properties = new HashMap<String, String>();
        for (String key : keys) {
            String value = request.getParameter(key);
            properties.put(key, value);
        }

        if (!properties.isEmpty()) {
            Resource authorizableResource = request.getResourceResolver().getResource(
                    ups.getAuthorizablePath(userId));
            // The user's resource is found through the authorizable path and adapted to the
            // Authorizable type that the subscription service takes.
            Authorizable authorizable = authorizableResource.adaptTo(Authorizable.class);
            for (Map.Entry<String, String> e : properties.entrySet()) {
                String type = e.getKey();
                final String path = authorizable.getHomePath() + "/notification/" + type;
                // A null or empty value means unsubscribe. A false return from the service aborts
                // with MacException, which saveProfile reports as the generic error.
                if (e.getValue() == null || "".equals(e.getValue())) {
                    if (!subscriptionService.unsubscribe(authorizable, type)) {
                        throw new MacException("Could not unsubscribe from subscription " + type);
                    }
                } else {
                    // Any non-empty parameter value is passed to the service as the subscription
                    // action.
                    String action = e.getValue();
                    // An existing subscription is removed first, so that subscribing with the new
                    // action replaces it; for example, changing emailDigest's value ends the old
                    // subscription and starts the new one.
                    if (subscriptionService.isSubscribed(authorizable, type, null)) {
                        if (!subscriptionService.unsubscribe(authorizable, type)) {
                            throw new MacException("Could not unsubscribe before subscription "
                                    + type);
                        }
                    }

                    if (!subscriptionService.subscribe(authorizable, type, action)) {
                        throw new MacException("Could not subscribe to subscription " + type);
                    }
                }
            }
        }
    }

    /**
     * Update user's profile.
     *
     * @param request
     *            Request
     * @param profileNode
     *            Node containing user profile.
     * @param keys
     *            Keys
     * @throws RepositoryException
     *             If an error occurs.
     * @throws MacException
     *             If there is a problem updating the IMS profile.
     */
    private void updateProfile(SlingHttpServletRequest request, Node profileNode, String userId,
            String... keys) throws RepositoryException, MacException {
        // Unlike updateEmail, a missing parameter is skipped with a warning, so its stored value
        // is kept rather than cleared.
        Map<String, String> properties = new HashMap<String, String>();
        for (String key : keys) {
            String value = request.getParameter(key);
            if (value != null) {
                properties.put(key, value);
            } else {
                log.warn("Request parameter {} is missing.", key);
            }
        }
        // Entries equal to the stored values are dropped, so an unchanged form triggers no IMS
        // call and no repository write.
        removeUnchangedProperties(profileNode, properties);
        if (!properties.isEmpty()) {
            // IMS receives the raw form names such as first_name, while the repository receives
            // the names produced by mapProperty below.
            String imsUserId = macHelper.getIMSUserId(request.getResourceResolver(), userId);
            if (imsUserId != null && profileHelper != null) {
                String token = request.getCookie("token").getValue();
                if (request.getRemoteUser().equals(userId)) {
                    imsUpdateProperties(token, properties);
                } else {
                    log.warn("Cannot update IMS profile of other user.");
                }
            }
            boolean changedName = false;
            for (Map.Entry<String, String> property : properties.entrySet()) {
                String propertyName = mapProperty(property.getKey());
               // Records whether any entry maps to givenName or familyName.
               changedName = changedName || "givenName".equals(propertyName)
                        || "familyName".equals(propertyName);
                profileNode.setProperty(propertyName, property.getValue());
            }
            // A changed given or family name removes any stored displayName so a value built from
            // the old name does not remain. A missing displayName is ignored.
            if (changedName) {
                try {
                    profileNode.getProperty("displayName").remove();
                } catch (PathNotFoundException e) {
                    // ignore
                }
            }
            // Saved only when at least one property actually changed.
            profileNode.getSession().save();
        }
    }

    /**
     * Update user properties IMS.
     *
     * @param token
     *            Bearer token
     * @param properties
     *            Properties
     * @throws RepositoryException
     *             If there is a problem retrieving IMS configuration.
     * @throws MacException
     *             If an error occurs
     */
    private void imsUpdateProperties(String token, Map<String, String> properties)
            throws RepositoryException, MacException {
        // All changed fields are sent as a single JSON string in the form field "fields", with the
        // token in "bearer_token".
        JSONObject fields = new JSONObject(properties);
        Dictionary imsConfig = macHelper.getIMSConfiguration();
        // The request goes to the "endpoint" value from the IMS configuration plus
        // "/update_profile/v1".
        String uri = imsConfig.get("endpoint") + "/update_profile/v1";
        PostMethod method = new PostMethod(uri);
        JSONObject response;
        try {
            method.setRequestHeader("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            method.setRequestBody(new NameValuePair[] {
                    new NameValuePair("fields", fields.toString()),
                    new NameValuePair("bearer_token", token) });
            HttpClient httpClient = new HttpClient();
            // The HTTP status is not inspected; success is judged only from the JSON body.
            httpClient.executeMethod(method);
            response = new JSONObject(method.getResponseBodyAsString());
        } catch (Exception e) {
            throw new MacException("Could not update profile: " + e.getMessage());
        } finally {
            // The connection is released whether the call succeeded or threw.
            method.releaseConnection();
        }
        // A missing or false update_succeeded counts as failure, and the response's
        // error_description becomes part of the exception message.
        if (!response.optBoolean("update_succeeded", false)) {
            log.error("Error response: {}", response);
            throw new MacException("Could not update profile: "
                    + response.optString("error_description"));
        }
    }

    /**
     * Remove properties in the profile node that haven't changed.
     *
     * @param profileNode
     *            Profile
     * @param properties
     *            Properties
     * @throws RepositoryException
     *             If there is a problem retrieving the property values.
     */
    private void removeUnchangedProperties(Node profileNode, Map<String, String> properties)
            throws RepositoryException {
        // An explicit iterator lets entries be removed while walking the map.
        Iterator<Map.Entry<String, String>> propertiesIter = properties.entrySet().iterator();
        while (propertiesIter.hasNext()) {
            Map.Entry<String, String> newProperty = propertiesIter.next();
            // Stored values are looked up under the mapped name; for example, the form's
            // first_name is compared with givenName.
            String propertyName = mapProperty(newProperty.getKey());
            try {
                String oldPropertyValue = profileNode.getProperty(propertyName).getString();
                // A stored null or the text "null" counts as empty. So an empty submitted field
                // matches it: stored "null" with submitted "" drops the entry.
                if (oldPropertyValue == null || "null".equals(oldPropertyValue)) {
                    oldPropertyValue = "";
                }
                if (oldPropertyValue.equals(newProperty.getValue())) {
                    propertiesIter.remove();
                }
            } catch (PathNotFoundException e) {
                /* If the property doesn't exist, keep the request parameter. */;
            }
        }
    }

    /**
     * Map the HTML form field name to the JCR profile property name.
     *
     * @param property
     *            Field name
     * @return Property name
     */
    private String mapProperty(String property) {
        // Only these two form names differ from their property names; any other name, such as
        // job_function, passes through unchanged.
        if ("first_name".equals(property)) {
            return "givenName";
        } else if ("last_name".equals(property)) {
            return "familyName";
        } else {
            return property;
        }
    }

    /**
     * Change password.
     *
     * @param request
     *            Request
     * @param rb
     *            Response builder.
     * @param userId
     *            User's ID.
     * @throws IOException
     *             If a response cannot be constructed.
     */
    private void changePassword(SlingHttpServletRequest request, ResponseBuilder rb, String userId)
            throws IOException {
        try {
            String oldPassword = request.getParameter("oldPassword");
            String newPassword = request.getParameter("newPassword");
            boolean success = false;
            // The IMS route is used when the user has an IMS ID and ProfileHelper is bound;
            // otherwise the repository user's password is changed.
            String imsUserId = macHelper.getIMSUserId(request.getResourceResolver(), userId);
            if (imsUserId != null && profileHelper != null) {
                // The IMS change is keyed by the person's email. With an empty email nothing
                // changes, and no message is added.
                String email = macHelper.getPerson(request.getResourceResolver(), userId).getEmail();
                if (!StringUtils.isEmpty(email)) {
                    profileHelper.changePassword(email, oldPassword, newPassword);
                    success = true;
                }
            } else {
                try {
                    UserManager userManager = request.getResourceResolver()
                            .adaptTo(UserManager.class);
                    // On the repository route, an ID that resolves to a group rather than a User
                    // leaves success false with no message. Jackrabbit's changePassword takes the
                    // new password first, then the old one.
                    org.apache.jackrabbit.api.security.user.Authorizable user = userManager
                            .getAuthorizable(userId);
                    if (user instanceof User) {
                        ((User) user).changePassword(newPassword, oldPassword);
                        success = true;
                    }
                } catch (RepositoryException e) {
                    rb.addMessage(e, new UserMsg(
                            "An unexpected error occurred while changing your password."));
                }
            }
            // The success message is added only when a password was actually changed on one of the
            // two routes.
            if (success) {
                rb.addMessage(ResponseBuilder.MessageType.SUCCESS, new UserMsg(
                        "You have successfully changed your password."));
            }
        } catch (MacException e) {
            rb.addMessage(e, new UserMsg(
                    "An unexpected error occurred while changing your password."));
        }
    }

    protected void bindUps(UserPropertiesService ups) {
        this.ups = ups;
    }

    // Each unbind method clears its field only when the field still holds the departing instance,
    // so a replacement bound before the old one is unbound stays in place.
    protected void unbindUps(UserPropertiesService service) {
        if (ups == service) {
            ups = null;
        }
    }

    protected void bindMacHelper(final MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    protected void unbindMacHelper(final MacHelper helper) {
        if (this.macHelper == helper) {
            this.macHelper = null;
        }
    }

    protected void bindProfileHelper(ProfileHelper profileHelper) {
        this.profileHelper = profileHelper;
    }

    // Because this reference is dynamic, the field may become null between requests or during one,
    // which is why each use checks it.
    protected void unbindProfileHelper(ProfileHelper helper) {
        if (profileHelper == helper) {
            profileHelper = null;
        }
    }

    protected void bindSubscriptionService(final SubscriptionService subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    protected void unbindSubscriptionService(final SubscriptionService service) {
        if (subscriptionService == service) {
            subscriptionService = null;
        }
    }

}
