package com.adobe.mac.notifications;

/**
 * The notifications of the user of a resource resolver, which adapts to it.
 */
public interface NotificationManager {

    /**
     * @param includeRead whether notifications the user has read are included
     * @param offset how many to skip, newest first
     * @param limit how many at most, or -1 for all
     */
    public Iterable<Notification> getNotifications(boolean includeRead, int offset, int limit) throws NotificationException;
}
