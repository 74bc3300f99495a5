/*
 * Answers GET requests on a fixed path with JSON built from repository user profiles. With no
 * suffix it returns an array of every user, and with a suffix it returns the single user named by
 * the suffix's first segment. doGet picks the user or users through the Jackrabbit user manager,
 * and writeProfile emits one object for each. Each object holds the user id, the first value of
 * each profile property, a display name built from the given and family names, and an avatar path.
 */
package com.adobe.mac.core.impl;

import java.io.IOException;
import java.util.Iterator;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.api.JackrabbitSession;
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
 * Servlet that serves user information.
 *
 */
@SuppressWarnings("serial")
@SlingServlet(paths = { "/bin/mac/profiles" }, extensions = { "json" })
public class ProfilesServlet extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(ProfilesServlet.class);

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        Session s = request.getResourceResolver().adaptTo(Session.class);
        // Without a Jackrabbit session there is no user manager, so the request fails with status
        // 500 before any body is written.
        if (!(s instanceof JackrabbitSession)) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "No jackrabbit session");
            return;
        }

        String suffix = request.getRequestPathInfo().getSuffix();

        String userId = null;
        // For the suffix "/alice/extra", the first segment gives userId "alice", and any later
        // segments are ignored.
        if (suffix != null && suffix.length() > 0) {
            String[] segs = Text.explode(suffix, '/');
            userId = segs.length > 0 ? segs[0] : null;
        }
        response.setContentType("application/json");
        JSONWriter w = new JSONWriter(response.getWriter());
        try {
            UserManager uMgr = ((JackrabbitSession) s).getUserManager();
            if (userId == null) {
                w.array();
                Iterator<org.apache.jackrabbit.api.security.user.Authorizable> iter = uMgr
                        .findAuthorizables("rep:principalName", null,
                                UserManager.SEARCH_TYPE_USER);
                while (iter.hasNext()) {
                    User user = (User) iter.next();
                    writeProfile(s, w, user);
                }
                w.endArray();
            } else {
                org.apache.jackrabbit.api.security.user.Authorizable auth = uMgr
                        .getAuthorizable(userId);
                if (auth instanceof User) {
                    writeProfile(s, w, (User) auth);
                } else {
                    // An unknown id, or an id that names a group, produces an empty object {}
                    // rather than an error status.
                    w.object().endObject();
                }
            }
        } catch (Exception e) {
            // Every failure, including JSON ones, is rethrown as an IOException that carries the
            // cause, which matches the exceptions doGet declares.
            IOException io = new IOException();
            io.initCause(e);
            throw io;
        }
    }

    private void writeProfile(Session s, JSONWriter w, User user) throws RepositoryException,
            JSONException {
        w.object();

        w.key("userid").value(user.getID());
        Iterator<String> names = null;
        // If the profile property names cannot be read, the object still gets userid,
        // formattedName and avatar.
        try {
            names = user.getPropertyNames("profile");
        } catch (RepositoryException e) {
            // ignore (unable to read profile props)
        }
        String givenName = "";
        String familyName = "";
        while (names != null && names.hasNext()) {
            String name = names.next();
            Value[] vals = user.getProperty("profile/" + name);
            // Only the first value of a multi-valued property is written, and properties with no
            // values are skipped entirely.
            if (vals.length > 0) {
                w.key(name).value(vals[0].getString());

                if ("givenName".equals(name)) {
                    givenName = vals[0].getString();
                } else if ("familyName".equals(name)) {
                    familyName = vals[0].getString();
                }
            }
        }

        StringBuilder formattedName = new StringBuilder();

        // A given name "Ann" and family name "Lee" give "Ann Lee", and only "Lee" gives "Lee".
        // With neither name, the user id is used.
        if (givenName.length() > 0) {
            formattedName.append(givenName);
        }
        if (familyName.length() > 0) {
            if (formattedName.length() > 0) {
                formattedName.append(" ");
            }
            formattedName.append(familyName);
        }
        if (formattedName.length() == 0) {
            formattedName.append(user.getID());
        }

        w.key("formattedName").value(formattedName.toString());

        // The avatar is the repository path of the primary photo's image node, or an empty string
        // when that node does not exist.
        String avatarPath = user.getPath() + "/profile/photos/primary/image";
        if (!s.nodeExists(avatarPath)) {
            avatarPath = "";
        }
        w.key("avatar").value(avatarPath);

        w.endObject();
    }
}
