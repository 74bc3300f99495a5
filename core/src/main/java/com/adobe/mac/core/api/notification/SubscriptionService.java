package com.adobe.mac.core.api.notification;

import com.day.cq.security.Authorizable;

import java.util.Calendar;

import org.apache.sling.api.resource.PersistenceException;

/**
 * The e-mail subscriptions of a user: per type (e.g. emailDigest) the action chosen (e.g. daily)
 * and when the last mail was sent.
 */
public interface SubscriptionService {

    /**
     * @param action the action to look for, or null for any
     */
    public boolean isSubscribed(Authorizable authorizable, String type, String action);

    public boolean subscribe(Authorizable authorizable, String type, String action);

    public boolean unsubscribe(Authorizable authorizable, String type);

    /**
     * @return when the last mail of the type was sent (epoch milliseconds), or the default
     */
    public long getLastSent(Authorizable authorizable, String type, long defaultTimestamp);

    public void setLastSent(Authorizable authorizable, String type, Calendar lastSent) throws PersistenceException;
}
