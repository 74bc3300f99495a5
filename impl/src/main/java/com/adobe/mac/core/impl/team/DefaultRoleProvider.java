/*
 * Supplies a fixed set of three roles (viewer, owner and editor) as an immediately activated OSGi
 * RoleProvider service, returning the same shared set on every call.
 */
package com.adobe.mac.core.impl.team;

import com.adobe.mac.core.api.team.Role;
import com.adobe.mac.core.api.team.RoleProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service(RoleProvider.class)
public class DefaultRoleProvider implements RoleProvider {

    public static final Role ROLE_VIEWER = new GenericRole("default", "Viewer", "tartan");
    public static final Role ROLE_OWNER = new GenericRole("owner", "Owner", "tartan");
    public static final Role ROLE_EDITOR = new GenericRole("editor", "Editor", "tartan");

    /**
     * Wrapped as unmodifiable so that every caller sharing this constant sees the same three
     * roles; note that the viewer role's id is "default", not "viewer".
     */
    public static final Set<Role> DEFAULT_ROLES = Collections.unmodifiableSet(
            new HashSet<Role>() {{
                add(ROLE_VIEWER);
                add(ROLE_OWNER);
                add(ROLE_EDITOR);
            }}
    );

    @Override
    public Set<Role> getRoles() {
        return DEFAULT_ROLES;

    }
}
