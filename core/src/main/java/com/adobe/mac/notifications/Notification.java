package com.adobe.mac.notifications;

/**
 * A notification for a user.
 */
public interface Notification {

    /**
     * @return the text of the notification (may hold HTML)
     */
    public String getDescription();
}
