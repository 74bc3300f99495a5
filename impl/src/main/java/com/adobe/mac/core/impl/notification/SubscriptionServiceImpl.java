/*
 * Keeps per-user subscription configurations in the NotificationManager, keyed by their "type"
 * value. subscribe writes a configuration with one action, the "digest" channel and a path built
 * from the user's home path and the type. unsubscribe rebuilds that path to remove it. getLastSent
 * and setLastSent read and write a "lastSent" value on the first configuration of a type. When the
 * manager is unbound, isSubscribed returns false, getLastSent returns the default and setLastSent
 * saves nothing.
 */
package com.adobe.mac.core.impl.notification;

import com.adobe.mac.core.api.notification.SubscriptionService;
import com.day.cq.security.Authorizable;
import com.day.cq.wcm.notification.AbstractSubscription;
import com.day.cq.wcm.notification.NotificationManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.PersistableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = false)
@Service
public class SubscriptionServiceImpl implements SubscriptionService {

    static private final Logger log = LoggerFactory.getLogger(SubscriptionServiceImpl.class);

    /**
     * Set and cleared through bindNotificationMgr and unbindNotificationMgr; every method here
     * reads it directly.
     */
    @Reference
    private NotificationManager notificationMgr;

    @Override
    public boolean isSubscribed(Authorizable authorizable, String type, String action) {
        if (null == authorizable) {
            throw new IllegalArgumentException("authorizable may not be null");
        }
        if (null == type) {
            throw new IllegalArgumentException("type cannot be null");
        }

        boolean subscribed = false;
        if (null != notificationMgr) {
            Iterator<PersistableValueMap> configs = notificationMgr.getSubscriptionConfigurations(authorizable);
            // The loop ends at the first configuration that sets subscribed to true;
            // configurations of other types are passed over.
            while (configs.hasNext() && !subscribed) {
                PersistableValueMap config = configs.next();
                //first see if the subscription type matches
                if (type.equals(config.get("type"))) {
                    //if no action is provided we only need to check if a subscription exist for the type which
                    //it does as we found it already
                    if (null == action) {
                        return true;
                    }
                    //otherwise, verify if one of the actions matches
                    AbstractSubscription.Filter filter = new AbstractSubscription.Filter(config);
                    //for each filter entry check whether the configured actions contain the provided action
                    for (AbstractSubscription.Entry entry : filter.list) {
                        // match depends only on the configuration's "actions" array, not on the
                        // entry, so each pass gives the same result. If the filter list is empty,
                        // this configuration never counts.
                        boolean match = false;
                        String[] actions = config.get("actions", String[].class);
                        for (String act : actions) {
                            if (act.equals(action)) {
                                match = true;
                                break;
                            }
                        }
                        // Example: type "emailDigest" with actions ["x"] gives true for action
                        // "x"; for action "y" it gives false and the next configuration is
                        // checked.
                        subscribed = type.equals(config.get("type")) && match;
                    }
                }
            }
        } else {
            log.error("NotificationManager is not available, unable to determine subscription");
        }
        return subscribed;
    }

    @Override
    public boolean subscribe(Authorizable authorizable, String type, String action) {
        if (null == authorizable) {
            throw new IllegalArgumentException("authorizable may not be null");
        }
        if (null == type) {
            throw new IllegalArgumentException("type cannot be null");
        }
        if (null == action) {
            throw new IllegalArgumentException("action cannot be null");
        }

        // Example: home "/home/users/a" and type "emailDigest" give
        // "/home/users/a/notification/emailDigest|false|true". The "digest" channel must match
        // FeedDigestEmailChannel.CHANNEL_TYPE.
        String path = getPath(authorizable, type);
        Map<String, Object> channelConfig = new HashMap<String, Object>();
        channelConfig.put("type", type);
        if (null != action) {
            // Each call stores exactly one action for the subscription.
            channelConfig.put("actions", new String[]{action});
        }
        channelConfig.put("channel", "digest");
        channelConfig.put("paths", new String[]{path + "|false|true"});
        // The result is whatever the manager reports for storing this configuration.
        return notificationMgr.subscribe(authorizable, channelConfig);
    }

    @Override
    public boolean unsubscribe(Authorizable authorizable, String type) {
        if (null == authorizable) {
            throw new IllegalArgumentException("authorizable may not be null");
        }
        if (null == type) {
            throw new IllegalArgumentException("type cannot be null");
        }
        String path = getPath(authorizable, type);
        // The path must be built exactly as in subscribe, or the subscription is not found.
        return notificationMgr.unsubscribe(authorizable, path);
    }

    @Override
    public long getLastSent(Authorizable authorizable, String type, long defaultTimestamp) {
        // Returned unchanged when the manager is unbound, no configuration has this type, or the
        // matching one has no "lastSent" key. Example: a caller passing 0 gets 0 for a user who
        // never received a digest.
        long timestamp = defaultTimestamp;
        PersistableValueMap config = null;
        if (null != notificationMgr) {
            Iterator<PersistableValueMap> configs = notificationMgr.getSubscriptionConfigurations(authorizable);
            while (configs.hasNext()) {
                PersistableValueMap temp = configs.next();
                // Only the first configuration of the type is read, the same one that setLastSent
                // writes through getSubscriptionConfig.
                if (type.equals(temp.get("type"))) {
                    config = temp;
                    break;
                }
            }
        }
        if (null != config) {
            if (config.containsKey("lastSent")) {
                // setLastSent stores a Calendar; it is read back here as a Date and turned into
                // milliseconds.
                Date lastSent = config.get("lastSent", Date.class);
                timestamp = lastSent.getTime();
            }
        }
        return timestamp;
    }

    @Override
    public void setLastSent(Authorizable authorizable, String type, Calendar lastSent) throws PersistenceException {
        // Does nothing when the user has no configuration of this type. Otherwise the value is
        // saved immediately.
        PersistableValueMap config = getSubscriptionConfig(authorizable, type);
        if (config != null) {
            config.put("lastSent", lastSent);
            config.save();
        }
    }

    /**
     * Returns the first configuration whose "type" equals the given type, or null.
     */
    private PersistableValueMap getSubscriptionConfig(Authorizable authorizable, String type) {
        if (null != notificationMgr) {
            Iterator<PersistableValueMap> configs = notificationMgr.getSubscriptionConfigurations(authorizable);

            while (configs.hasNext()) {
                PersistableValueMap config = configs.next();
                // With several configurations of the same type, later ones are never returned, so
                // lastSent is always kept on the first.
                if (type.equals(config.get("type"))) {
                    return config;
                }
            }
        } else {
            log.error("NotificationManager is not available, unable to determine subscription");
        }
        return null;
    }

    /**
     * Example: home path "/home/users/a" and type "emailDigest" give
     * "/home/users/a/notification/emailDigest".
     */
    private String getPath(Authorizable authorizable, String type) {
        return authorizable.getHomePath() + "/notification/" + type;
    }

    protected void bindNotificationMgr(NotificationManager notificationMgr) {
        this.notificationMgr = notificationMgr;
    }

    /**
     * The field is cleared only when the given instance is the bound one, so a late unbind of a
     * replaced manager keeps the newer one.
     */
    protected void unbindNotificationMgr(NotificationManager notificationMgr) {
        if (this.notificationMgr == notificationMgr) {
            this.notificationMgr = null;
        }
    }

}
