package com.adobe.mac.core.impl.notification;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;

/**
 * Event to indicate compilation of feed digest. Topic = feed/digest
 * A plain OSGi event with the same topic and properties can be obtained
 * with {@link #toNonDistributableEvent()}.
 */
public class FeedDigestEvent extends Event {

    /**
     * Intervals are in minutes: Immediate 15, Daily 24*60 = 1440, Weekly 24*60*7 = 10080.
     */
    public enum Type {
        Immediate(15), Daily(24 * 60), Weekly(24 * 60 * 7);
        public long interval;

        Type(long t) {
            this.interval = t;
        }

        @Override
        public String toString()
        {
            // Lower-case names such as "daily" are what FeedDigestSubscription compares against
            // the configured actions.
            return this.name().toLowerCase();
        }
    };

    /**
     * Digest Type property
     */
    public static final String PN_DIGEST_TYPE = "type";

    /**
     * Event topic for feed digest events
     */
    public static final String EVENT_TOPIC = "com/adobe/mac/core/notification/feed/digest";

    private final Dictionary<String, Object> properties;

    /**
     * Constructor
     * @param properties Properties of the event
     */
    public FeedDigestEvent(Dictionary<String, Object> properties) {
        super(EVENT_TOPIC, properties);
        this.properties = properties;
    }

    /**
     * Get the digest type
     * @return Type
     */
    public Type getDigestType() {
        // The property must hold a Type instance. Any other value causes a ClassCastException, and
        // an absent value yields null.
        return (Type) properties.get(PN_DIGEST_TYPE);
    }

    /**
     * Convert to a plain OSGi event with the same topic and properties.
     * @return OSGi event
     */
    public org.osgi.service.event.Event toNonDistributableEvent() {
        return new org.osgi.service.event.Event(EVENT_TOPIC, properties);
    }

    /**
     * Read the given event and create a FeedDigestEvent from it
     * @param event OSGi event
     * @return FeedDigestEvent, or null if the topic does not match
     */
    public static FeedDigestEvent fromEvent(Event event) {
        // Only the type property is copied and all other properties are dropped. Hashtable rejects
        // null values, so an event without a type property throws NullPointerException.
        if (!event.getTopic().equals(EVENT_TOPIC)) {
            return null;
        }
        return new FeedDigestEvent(new Hashtable<String, Object>() {
            {
                put(PN_DIGEST_TYPE,  event.getProperty(PN_DIGEST_TYPE));
            }
        });
    }
}
