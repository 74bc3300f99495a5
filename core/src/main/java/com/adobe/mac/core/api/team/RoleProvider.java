package com.adobe.mac.core.api.team;

import java.util.Set;

/**
 * Service that contributes the roles a team member can have.
 */
public interface RoleProvider {

    public Set<Role> getRoles();
}
