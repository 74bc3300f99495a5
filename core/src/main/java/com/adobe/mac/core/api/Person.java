/*
 * Read-only details of a person, ordered against other persons through Comparable.
 */
package com.adobe.mac.core.api;

public interface Person extends Comparable<Person> {

    String getId();

    String getName();

    String getAvatar();

    public String getHomePath();

    public String getCompany();

    public String getEmail();

    public String getTitle();

}
