package com.adobe.mac.core.impl;

import java.io.IOException;
import java.util.Iterator;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.servlet.ServletException;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.io.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes profiles as JSON: an array of all users when there is no suffix, otherwise one object for
 * the user named by the suffix.
 */
@SuppressWarnings("serial")
public class ProfilesServlet extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(ProfilesServlet.class);

    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException,
            IOException {

        Session session = request.getResourceResolver().adaptTo(Session.class);
        // The user manager is only reachable through a JackrabbitSession.
        if (!(session instanceof JackrabbitSession)) {
            response.sendError(500, "No jackrabbit session");
            return;
        }

        // get the optional user id from the suffix
        String suffix = request.getRequestPathInfo().getSuffix();
        String userId = null;
        if (suffix != null && suffix.length() > 0) {
            String[] segs = Text.explode(suffix, '/');
            // Only the first segment counts, e.g. "/bob/extra" gives "bob".
            userId = segs[0];
        }

        response.setContentType("application/json");
        JSONWriter writer = new JSONWriter(response.getWriter());

        try {
            UserManager uMgr = ((JackrabbitSession) session).getUserManager();

            if (userId == null) {
                // output the user profile for all users
                writer.array();
                // SEARCH_TYPE_USER is what makes the cast to User below hold.
                Iterator<Authorizable> iter = uMgr.findAuthorizables("rep:principalName", null,
                        UserManager.SEARCH_TYPE_USER);
                while (iter.hasNext()) {
                    User user = (User) iter.next();
                    writeProfile(session, writer, user);
                }
                writer.endArray();
            } else {
                // output the user profile just for the user
                Authorizable auth = uMgr.getAuthorizable(userId);
                if (auth instanceof User) {
                    writeProfile(session, writer, (User) auth);
                } else {
                    // Unknown IDs and groups both produce {}.
                    writer.object().endObject(); // empty object
                }

            }
        } catch (Exception e) {
            // Any failure, including JSON errors, surfaces as an IOException, possibly after part
            // of the output is written.
            IOException ioException = new IOException();
            ioException.initCause(e);
            throw ioException;
        }
    }

    private void writeProfile(Session session, JSONWriter writer, User user) throws RepositoryException, JSONException {
        writer.object();
        writer.key("userid").value(user.getID());

        // write personal details from the profile to the JSON
        Iterator<String> names = null;
        try {
            // A user without a profile leaves names null, so only userid, formattedName and avatar
            // are written.
            names = user.getPropertyNames("profile");
        } catch (RepositoryException e) {
            // PathNotFound or PropertyNotFound
            // ignore
        }

        String givenName = "";
        String familyName = "";

        while (names != null && names.hasNext()) {
            String name = names.next();
            Value[] vals = user.getProperty("profile/" + name);
            if (vals.length > 0) {
                // Multi-valued properties contribute only their first value.
                writer.key(name).value(vals[0].getString());

                if (name.equals("givenName")) {
                    givenName = vals[0].getString();
                } else if (name.equals("familyName")) {
                    familyName = vals[0].getString();
                }
            }
        }

        // formatted name
        StringBuilder formattedName = new StringBuilder();
        // "Ann" and "Lee" give "Ann Lee"; with only one part present no space is added.
        if (givenName.length() > 0) {
            formattedName.append(givenName);
        }
        if (familyName.length() > 0) {
            if (formattedName.length() > 0) {
                formattedName.append(' ');
            }
            formattedName.append(familyName);
        }
        if (formattedName.length() == 0) {
            // use the user id if there is no given name
            formattedName.append(user.getID());
        }
        writer.key("formattedName").value(formattedName.toString());

        // avatar
        String avatarPath = user.getPath() + "/profile/photos/primary/image";
        if (!session.nodeExists(avatarPath)) {
            // An empty string keeps the "avatar" key present for clients.
            avatarPath = "";
        }
        writer.key("avatar").value(avatarPath);

        writer.endObject();
    }
}
