/*
 * Stand-in for the maker's Shared Cloud sync API (unknown user), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.scc.api;

public class UserNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String message) {
        super(message);
    }
}
