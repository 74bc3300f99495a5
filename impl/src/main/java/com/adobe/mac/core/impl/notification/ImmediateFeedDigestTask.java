/*
 * Schedules the immediate digest. The cron expression fires at minutes 0, 15, 30 and 45 of every
 * hour, runs do not overlap, and each run supplies a context of type Immediate, whose interval is
 * 15.
 */
package com.adobe.mac.core.impl.notification;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(metatype=true)
@Service
@Properties({
    @Property(name="scheduler.expression", value="0 0/15 * * * ?"),
    @Property(name="scheduler.concurrent", boolValue=false, propertyPrivate=true),
})
public class ImmediateFeedDigestTask extends AbstractFeedDigestTask {

    @Override
    protected FeedDigestContext getActivityDigestContext() {
        return new FeedDigestContext(FeedDigestEvent.Type.Immediate);
    }

}
