/*
 * Stand-in for the maker's activity streams API (its checked exception), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.activitystreams;

public class ActivityException extends Exception {

    private static final long serialVersionUID = 1L;

    public ActivityException(String message, Throwable cause) {
        super(message, cause);
    }
}
