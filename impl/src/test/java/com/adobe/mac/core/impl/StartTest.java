/*
 * Checks that the host started cleanly: getComponentsNotStarted prints as an empty list, and the
 * install hook made mac-users a declared member of contributor.
 */
package com.adobe.mac.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.junit.Test;

/**
 * The start of the program: the install hook's group, and every component running.
 */
public class StartTest extends HostedTest {

    @Test
    public void everyComponentStarts() {
        // Comparing the list's toString means a failure message names the components that did not
        // start.
        assertEquals("[]", host.getComponentsNotStarted().toString());
    }

    /** Job 44: the install hook creates mac-users inside contributor. */
    @Test
    @SuppressWarnings("deprecation")
    public void installHookCreatesMacUsers() throws Exception {
        Session admin = host.getRepository().loginAdministrative(null);
        try {
            UserManager um = ((JackrabbitSession) admin).getUserManager();
            Group macUsers = (Group) um.getAuthorizable("mac-users");
            // isDeclaredMember checks direct membership only, not membership through nested
            // groups.
            assertTrue(((Group) um.getAuthorizable("contributor")).isDeclaredMember(macUsers));
        } finally {
            admin.logout();
        }
    }
}
