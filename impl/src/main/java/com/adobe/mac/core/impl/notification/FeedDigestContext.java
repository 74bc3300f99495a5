package com.adobe.mac.core.impl.notification;

/**
 * This contains the context of a feed digest, namely its type.
 * 
 */
public class FeedDigestContext {

    /**
     * The type of the feed digest
     */
    private FeedDigestEvent.Type type;

    public FeedDigestContext(FeedDigestEvent.Type type) {
        this.type = type;
    }

    /**
     * Returns the type of the Feed Digest.
     * 
     * @return the type of the feed digest
     */
    public FeedDigestEvent.Type getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return type.toString();
    }
}
