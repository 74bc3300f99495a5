/*
 * Stand-in for the maker's DAM helpers, which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.dam.commons.util;

public final class DamUtil {

    private DamUtil() {
    }

    /** The rendition name of a PNG thumbnail of the given size. */
    public static String getThumbnailName(int width, int height) {
        return "cq5dam.thumbnail." + width + "." + height + ".png";
    }
}
