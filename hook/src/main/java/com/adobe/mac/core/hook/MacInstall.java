/*
 * Package install hook that makes sure a mac-users group exists once the install reaches its END
 * phase. execute dispatches on the phase, doEnd hands the install session on, and
 * createMacUserGroup does the work through the Jackrabbit user manager. Failures inside group
 * creation are only logged, while any exception escaping the phase handling becomes a
 * PackageException.
 */
package com.adobe.mac.core.hook;

import com.day.jcr.vault.packaging.InstallContext;
import com.day.jcr.vault.packaging.InstallHook;
import com.day.jcr.vault.packaging.PackageException;

import java.security.Principal;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacInstall implements InstallHook {

	private static final Logger log = LoggerFactory
			.getLogger(MacInstall.class);
	private static final String MAC_USERS_GROUP = "mac-users";

	public void execute(InstallContext ctx) throws PackageException {
		log.info("Executing Hook in phase {}", ctx.getPhase());

		try {
			// Only END is handled; every other phase passes through with nothing done.
			switch (ctx.getPhase()) {
			case END:
				doEnd(ctx);
				break;
			}
		} catch (Exception e) {
			throw new PackageException(e);
		}
	}

	private void doEnd(InstallContext ctx) throws RepositoryException {
		Session session = ctx.getSession();
		createMacUserGroup(session);
	}

	// Creates the mac-users group under the "mac" path and adds it to the contributor group.
	private void createMacUserGroup(Session session) {
		if(session instanceof JackrabbitSession) {
			try {
				final UserManager um = ((JackrabbitSession)session).getUserManager();
				Authorizable auth = um.getAuthorizable(MAC_USERS_GROUP);
				// An existing authorizable with this ID is left untouched, even when it is a user,
				// so rerunning the install never creates a second one.
				if (auth != null) {
					if (!auth.isGroup()) {
						log.error("Authorizable: " + MAC_USERS_GROUP + " is not a group.");
					}
				} else {
					Group macUsers = um.createGroup(new Principal() {
						public String getName() {
							return MacInstall.MAC_USERS_GROUP;
						}
					},"mac");
					Authorizable contributors = um.getAuthorizable("contributor");

					// Membership is only set up when the group was just created.
					if(contributors != null && contributors.isGroup()) {
						((Group)contributors).addMember(macUsers);
					} else {
						log.error("Failed to add the " + MAC_USERS_GROUP + " as a member of the contributor group");
					}


				}
			}catch (Exception e){
				// Swallowed, so the package install still succeeds even when creation or
				// membership failed.
				log.warn("Group mac-users could not be installed properly due to: "+e);
			}
		} else {
			log.error("Requires a Jackrabbit session to proceed.");
		}
	}

}
