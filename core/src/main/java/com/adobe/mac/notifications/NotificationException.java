package com.adobe.mac.notifications;

/**
 * Thrown when the notifications cannot be read.
 */
public class NotificationException extends Exception {

    private static final long serialVersionUID = -4108390931617932178L;

    public NotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
