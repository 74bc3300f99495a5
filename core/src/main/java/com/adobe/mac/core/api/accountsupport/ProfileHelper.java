package com.adobe.mac.core.api.accountsupport;

import com.adobe.mac.core.api.MacException;

/**
 * Optional service that keeps the identity provider's profile in step with MAC's.
 */
public interface ProfileHelper {

    /**
     * Sets the avatar of the user at the identity provider.
     */
    public void updateAvatar(String imsUserId, String token, byte[] photo) throws MacException;

    /**
     * Changes the user's password at the identity provider.
     */
    public void changePassword(String email, String oldPassword, String newPassword) throws MacException;
}
