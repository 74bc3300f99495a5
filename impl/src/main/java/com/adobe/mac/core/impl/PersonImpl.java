/*
 * Immutable person record whose getters fill gaps with fallbacks. The user ID stands in for a
 * missing name or email, a default image path replaces a missing avatar, and a missing company
 * becomes an empty string. Ordering by resolved name, ignoring case, lets collections of people
 * sort alphabetically.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.Person;

import org.apache.commons.lang3.StringUtils;

public class PersonImpl implements Person {

    private static final String AVATAR_DEFAULT = "/etc/designs/mac/avatar.png";
    private final String userId;
    private final String name;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phone;
    private final String title;
    private final String company;
    private final String avatar;
    private final String avatarCk;
    private final String homePath;

    public PersonImpl(String userId, String name, String firstName, String lastName, String email,
            String phone, String title, String company, String avatar, String avatarCk,
            String homePath) {
        super();
        this.userId = userId;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.title = title;
        this.company = company;
        this.avatar = avatar;
        this.avatarCk = avatarCk;
        this.homePath = homePath;
    }

    @Override
    public String getId() {
        return userId;
    }

    @Override
    public String getName() {
        // A null or empty name yields the user ID instead, so a person without a display name
        // still shows and sorts by ID.
        if (name == null || name.length() == 0) {
            return userId;
        }
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phone;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getAvatar(int size) {
        // Example: avatar "/home/u/photo" with avatarCk "123" and size 48 gives
        // "/home/u/photo.prof.thumbnail.123.48.png". A null avatarCk is written as "0", and a null
        // or empty avatar uses the default image path.
        String url = avatar != null && avatar.length() != 0 ? avatar : AVATAR_DEFAULT;
        return String.format("%s.prof.thumbnail.%s.%d.png", url, avatarCk != null ? avatarCk
                : "0", size);
    }

    @Override
    public String getAvatar() {
        // The no-argument form always asks for the 32-pixel rendition.
        return getAvatar(32);
    }

    public String getHomePath() {
        return homePath;
    }

    public String getCompany() {
        return company != null ? company : "";
    }

    @Override
    public String getEmail() {
        // Preference order: the stored email if it is non-empty, else the user ID when it contains
        // an '@' character, else null.
        return !StringUtils.isEmpty(email) ? email : StringUtils.contains(userId, '@') ? userId : null;
    }

    @Override
    public int compareTo(Person o) {
        // Compares the names returned by getName, so a person without a name sorts by user ID, and
        // case differences do not affect order.
        return getName().compareToIgnoreCase(o.getName());
    }

}
