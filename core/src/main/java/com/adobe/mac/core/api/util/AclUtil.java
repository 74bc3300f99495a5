/*
 * Access control helpers working through a JCR session. Every setACL overload ends in the Session
 * form. That form finds a list with getEditablePolicy, turns privilege names and restriction
 * strings into JCR objects, and adds one entry. It then sets the policy and saves the session,
 * which also persists any other pending changes in that session. getOrCreateGroup returns an
 * existing group with the id or creates one.
 */
package com.adobe.mac.core.api.util;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.AccessControlPolicyIterator;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Access control helpers. setACL adds one entry to the access control list of a path and saves
 * the session.
 */
public final class AclUtil {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AclUtil() {
    }

    public static void setACL(ResourceResolver resolver, Authorizable authorizable, String path, boolean allow,
            String... privileges) throws RepositoryException {
        setACL(resolver.adaptTo(Session.class), authorizable, path, allow, privileges);
    }

    public static void setACL(ResourceResolver resolver, Authorizable authorizable, String path,
            Map<String, String> restrictions, boolean allow, String... privileges) throws RepositoryException {
        setACL(resolver.adaptTo(Session.class), authorizable, path, restrictions, allow, privileges);
    }

    public static void setACL(Session session, Authorizable authorizable, String path, boolean allow,
            String... privileges) throws RepositoryException {
        // With an empty restriction map the entry applies without any restriction.
        setACL(session, authorizable, path, Collections.<String, String>emptyMap(), allow, privileges);
    }

    /**
     * Gives (allow) or refuses the privileges on path to the authorizable, limited by the
     * restrictions, e.g. rep:glob = /*.
     */
    public static void setACL(Session session, Authorizable authorizable, String path,
            Map<String, String> restrictions, boolean allow, String... privileges) throws RepositoryException {
        AccessControlManager acm = session.getAccessControlManager();
        JackrabbitAccessControlList acl = getEditablePolicy(path, acm);
        if (acl == null) {
            throw new RepositoryException("no access control list applicable at " + path);
        }
        // Every privilege name is resolved before the list is touched. An unknown name makes
        // privilegeFromName throw, and the list is then left unchanged.
        Privilege[] privs = new Privilege[privileges.length];
        for (int i = 0; i < privileges.length; i++) {
            privs[i] = acm.privilegeFromName(privileges[i]);
        }
        ValueFactory vf = session.getValueFactory();
        Map<String, Value> values = new HashMap<String, Value>();
        for (Map.Entry<String, String> r : restrictions.entrySet()) {
            // Each restriction string is converted to the property type that the list declares for
            // that restriction name.
            values.put(r.getKey(), vf.createValue(r.getValue(), acl.getRestrictionType(r.getKey())));
        }
        acl.addEntry(authorizable.getPrincipal(), privs, allow, values);
        // In JCR, changes to a policy object take effect only when it is passed to setPolicy, and
        // they persist only after save.
        acm.setPolicy(path, acl);
        session.save();
    }

    /**
     * @return the access control list set at path, or the one that can be set there, or null
     */
    public static JackrabbitAccessControlList getEditablePolicy(String path, AccessControlManager acm)
            throws RepositoryException {
        // A list already set on the path is preferred, so the new entry joins the existing
        // entries.
        for (AccessControlPolicy policy : acm.getPolicies(path)) {
            if (policy instanceof JackrabbitAccessControlList) {
                return (JackrabbitAccessControlList) policy;
            }
        }
        // A list that can be applied is used only when none is set yet, and setPolicy then binds
        // it to the path.
        for (AccessControlPolicyIterator it = acm.getApplicablePolicies(path); it.hasNext();) {
            AccessControlPolicy policy = it.nextAccessControlPolicy();
            if (policy instanceof JackrabbitAccessControlList) {
                return (JackrabbitAccessControlList) policy;
            }
        }
        return null;
    }

    /**
     * @return the group with the id, created below the intermediate path if it does not exist
     */
    public static Group getOrCreateGroup(UserManager userManager, String intermediatePath, final String groupId)
            throws RepositoryException {
        Authorizable existing = userManager.getAuthorizable(groupId);
        if (existing != null) {
            // An id held by a user, not a group, fails instead of being returned.
            if (!existing.isGroup()) {
                throw new RepositoryException(groupId + " is not a group");
            }
            return (Group) existing;
        }
        // The new group's principal name equals its id, and intermediatePath chooses where its
        // node is placed.
        return userManager.createGroup(new Principal() {
            public String getName() {
                return groupId;
            }
        }, intermediatePath);
    }
}
