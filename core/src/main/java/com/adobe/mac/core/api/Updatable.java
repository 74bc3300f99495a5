package com.adobe.mac.core.api;

/**
 * A resource that shows its viewers whether it is new or was updated since they last saw it.
 */
public interface Updatable {

    /**
     * NONE: nothing to highlight; NEW: created recently; UPDATE: modified recently.
     */
    public enum ViewState {
        NONE, NEW, UPDATE
    }

    /**
     * Records that the current user has seen the resource.
     * @param autoSave whether the record is saved at once
     */
    public void markViewed(boolean autoSave);
}
