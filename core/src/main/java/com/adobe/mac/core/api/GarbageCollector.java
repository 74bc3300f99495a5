package com.adobe.mac.core.api;

/**
 * A garbage collector that deletes the nodes marked for it, such as dangling reference cards stored
 * in HCM. See method documentation for details.
 *
 */
public interface GarbageCollector {

    /**
     * Marks a node for removal by the collector's next run.
     * @param identifier Node identifier; example: the identifier of a dangling reference card
     */
    public void mark(final String identifier);
}
