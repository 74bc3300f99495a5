/*
 * Stand-in for the maker's old security API (a user or group), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.security;

public interface Authorizable {

    String getID();

    String getHomePath();
}
