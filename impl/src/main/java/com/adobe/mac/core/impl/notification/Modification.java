package com.adobe.mac.core.impl.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * A modification of a board, card or comment, together with its child modifications.
 */
public class Modification {

    /**
     * The object that was modified
     */
    private Object modifiedObject;

    /**
     * Modified cards of a board or new comments of a card appear in the list of child modifications.
     */
    private List<Modification> modifiedChilds = new ArrayList<Modification>();

    /**
     * Creates a new modification with the object the change occurred on
     * @param modifiedObject
     */
    public Modification(Object  modifiedObject) {
        this.modifiedObject = modifiedObject;
    }

    /**
     * Determine the object that was modified
     * @return the modified object
     */
    public Object getModifiedObject() {
        return modifiedObject;
    }

    /**
     * Check if this modification has child modifications.
     * @return true if there are child modifications
     */
    public boolean hasChilds() {
        // FeedDigestServiceImpl uses this to drop boards that have no changed or commented cards.
        return !modifiedChilds.isEmpty();
    }

    /**
     * Add a modification to the child modification list
     * @param modification modification object
     */
    public void addChild(Modification modification) {
        modifiedChilds.add(modification);
    }

    /**
     * Get a list with all the child modifications
     * @return list with child modifications
     */
    public List<Modification> getChildModifications() {
        // Returns the internal list itself, so changes to it change this modification.
        return modifiedChilds;
    }
}
