/*
 * Roles a team member can hold, with three shared constants for the default, owner and editor
 * roles, each scoped to "tartan".
 */
package com.adobe.mac.core.api.team;

public interface Role {

    /**
     * The constants are anonymous classes that keep Object's equals and hashCode, so a role
     * matches only itself, and sets of roles, as TeamMember.equals compares them, match only when
     * they hold the same instances.
     */
    public static final Role DEFAULT = new Role() {

        @Override
        public String getId() {
            return "default";
        }

        @Override
        public String getDisplayName() {
            return "default";
        }

        @Override
        public String getScope() {
            return "tartan";
        }
    };

    public static final Role OWNER = new Role() {

        @Override
        public String getId() {
            return "owner";
        }

        @Override
        public String getDisplayName() {
            return "Owner";
        }

        @Override
        public String getScope() {
            return "tartan";
        }
    };

    public static final Role EDITOR = new Role() {

        @Override
        public String getId() {
            return "editor";
        }

        @Override
        public String getDisplayName() {
            return "Editor";
        }

        @Override
        public String getScope() {
            return "tartan";
        }
    };

    public String getId();

    public String getDisplayName();

    /**
     * @return the product the role applies to, e.g. "tartan"
     */
    public String getScope();

}
