package com.adobe.mac.core.impl.notification;

import com.day.cq.wcm.notification.AbstractSubscription;
import com.day.cq.wcm.notification.NotificationContext;
import com.day.cq.wcm.notification.Subscription;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.event.EventUtil;
import org.osgi.service.event.Event;

/**
 * A generic subscription service for the feed digest triggers.
 * This class is responsible for handling all digest triggers subscription.
 */
@Component(metatype = false)
@Service(Subscription.class)
@Properties(@Property(name = "type", value = FeedDigestSubscription.TYPE, propertyPrivate = true))
public class FeedDigestSubscription extends AbstractSubscription {

    /**
     * This value is the subscription "type" that SubscriptionServiceImpl matches and that
     * FeedDigestEmailChannel stamps lastSent on.
     */
    public static final String TYPE = "emailDigest";

    @Override
    public boolean matches(NotificationContext context, Event event) {
        // is it a local event
        if (!EventUtil.isLocal(event)) {
            return false;
        }

        //we expect a FeedDigestEvent here, verify if this is indeed the case
        String eventType = null;
        if (event.getTopic().equals(FeedDigestEvent.EVENT_TOPIC)) {
            // fromEvent cannot return null here because the topic was just checked, but the event
            // must carry a Type or this line throws.
            FeedDigestEvent feedEvent = FeedDigestEvent.fromEvent(event);
            eventType = feedEvent.getDigestType().toString();
        }
        if (null == eventType) {
            return false;
        }

        //see if this digest service subscriber is interested in the event
        Filter filter = new AbstractSubscription.Filter(context.getConfiguration());
        boolean match = false;
        // The comparison is case-insensitive, so a configured action "Daily" matches Type.Daily
        // ("daily").
        for (int i = 0; !match && i < filter.actions.length; i++) {
            if (filter.actions[i].toLowerCase().equals(eventType.toLowerCase())) {
                match = true;
            }
        }
        if (match) {
            return true;
        }

        return false;
    }

}
