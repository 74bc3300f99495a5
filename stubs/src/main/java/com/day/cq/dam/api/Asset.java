/*
 * Stand-in for the maker's DAM API (an asset), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.dam.api;

public interface Asset {

    String getName();

    long getLastModified();

    Rendition getOriginal();

    Rendition getRendition(String name);
}
