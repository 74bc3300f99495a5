package com.adobe.mac.core.api;

/**
 * Thrown when the repository refused an operation to the current user.
 */
public class AccessDeniedMacException extends MacException {

    private static final long serialVersionUID = -6063472412935616734L;

    public AccessDeniedMacException(String message, Throwable cause) {
        super(message, cause);
    }
}
