package com.adobe.mac.core;

/**
 * Read-only view of a user profile.
 */
public interface Person {

    String getId();

    String getName();

    String getAvatar();

    public String getHomePath();

    public String getCompany();

    public String getEmail();

}
