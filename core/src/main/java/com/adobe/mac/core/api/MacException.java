package com.adobe.mac.core.api;

/**
 * The checked exception of the MAC API. The subclasses tell access problems, dangling references
 * and messages meant for the user apart.
 */
public class MacException extends Exception {

    private static final long serialVersionUID = 3468290186514523734L;

    public MacException(String message) {
        super(message);
    }

    public MacException(String message, Throwable cause) {
        super(message, cause);
    }
}
