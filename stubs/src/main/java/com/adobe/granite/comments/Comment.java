/*
 * Stand-in for the maker's comments API (a comment), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.comments;

import java.util.Calendar;

public interface Comment {

    String getPath();

    String getMessage();

    String getAuthorName();

    Calendar getCreated();
}
