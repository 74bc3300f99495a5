/*
 * Stand-in for the maker's text helpers; the work is handed on to Jackrabbit's Text, which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.text;

public final class Text {

    private Text() {
    }

    public static String[] explode(String str, char delim) {
        return org.apache.jackrabbit.util.Text.explode(str, delim);
    }

    public static String escape(String str) {
        return org.apache.jackrabbit.util.Text.escape(str);
    }

    public static String getRelativeParent(String path, int level) {
        return org.apache.jackrabbit.util.Text.getRelativeParent(path, level);
    }
}
