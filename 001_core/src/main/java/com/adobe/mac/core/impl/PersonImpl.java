package com.adobe.mac.core.impl;

import com.adobe.mac.core.Person;

import org.apache.commons.lang3.StringUtils;

/**
 * Immutable profile values. The getters substitute fallbacks for null or empty name, avatar,
 * company and email.
 */
public class PersonImpl implements Person {

    /** Reference to the default profile picture */
    private static final String AVATAR_DEFAULT = "/etc/designs/default/images/collab/avatar.png";

    /** Reference suffix for the profile picture */
    private static final String AVATAR_SUFFIX = ".prof.thumbnail.32.png";

    private final String userId;
    private final String name;
    private final String avatar;
    private final String homePath;
    private final String company;
    private final String email;
    
    
    public PersonImpl(String userId, String name, String avatar, String homePath, String company,String email) {
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
        this.homePath = homePath;
        this.company = company;
        this.email = email;
    }
    
    public String getId() {
        return userId;
    }

    public String getName() {
        return (name == null || name.length() == 0 ? userId : name);
    }

    public String getAvatar() {
        String url = (avatar == null || avatar.length() == 0) ? AVATAR_DEFAULT : avatar;
        // The suffix is appended to the default too, e.g.
        // "/etc/designs/default/images/collab/avatar.png.prof.thumbnail.32.png".
        return url + AVATAR_SUFFIX;
    }
    
    public String getHomePath() {
        return homePath;
    }
    
    public String getCompany() {
        // A null company becomes "" so callers can render it directly.
        return company != null ? company : "";
    }
    
    @Override
    public String getEmail() {
      /*
      fall back to the user id if it looks like an e-mail address.
      */
    	return !StringUtils.isEmpty(email) ? email : StringUtils.contains(userId, '@') ? userId : null;
    }
}
