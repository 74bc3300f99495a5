package com.adobe.mac.core.api;

/**
 * A tenant's feed page, identified by PAGE_NAME and RESOURCETYPE.
 */
public interface Feed extends CardContainer {

    public static final String RESOURCETYPE = "mac/components/feedpage";
    public static final String PAGE_NAME = "feed";

    /**
     * Hides a card from this feed (it goes to the feed's attic).
     */
    public void hideCard(Card card) throws MacException;
}
