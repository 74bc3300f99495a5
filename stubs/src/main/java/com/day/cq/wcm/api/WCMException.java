/*
 * Stand-in for the maker's page API (its checked exception), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.wcm.api;

public class WCMException extends Exception {

    private static final long serialVersionUID = 1L;

    public WCMException(String message) {
        super(message);
    }

    public WCMException(String message, Throwable cause) {
        super(message, cause);
    }
}
