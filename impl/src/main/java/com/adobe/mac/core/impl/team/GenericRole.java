package com.adobe.mac.core.impl.team;

import com.adobe.mac.core.api.team.Role;

/**
 * A role given by its id, display name and scope. Two generic roles with the same id are equal.
 */
public class GenericRole implements Role {

    private final String id;
    private final String displayName;
    private final String scope;

    public GenericRole(String id, String displayName, String scope) {
        this.id = id;
        this.displayName = displayName;
        this.scope = scope;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getScope() {
        return scope;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GenericRole && id.equals(((GenericRole) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
