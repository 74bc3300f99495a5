package com.adobe.mac.core.api;

import org.apache.sling.api.resource.Resource;

/**
 * getCards gives newest-first order only when canReorder() is true. Otherwise the order is
 * arbitrary.
 */
public interface CardContainer extends Resource {

    /**
     * When was the card container's content last modified in epoch milliseconds?
     * @return
     */
    public long getTimeOfLastContentsChange();

    /**
     * Returns an iterable list of cards that are present within this board. If the canReorder() method returns
     * false, the iterator will return cards in arbitrary order
     * @return the list of cards in order of reverse creation (newer cards first)
     */
    public Iterable<Card> getCards();

    /**
     * Return whether a container allows reordering of its cards.
     * @return
     */
    public boolean canReorder();
}
