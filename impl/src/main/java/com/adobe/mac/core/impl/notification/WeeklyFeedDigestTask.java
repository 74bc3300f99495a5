/*
 * Schedules the weekly digest. The cron expression fires every Monday at 08:00, runs do not
 * overlap, and each run supplies a context of type Weekly, whose interval is 24 * 60 * 7 = 10080.
 */
package com.adobe.mac.core.impl.notification;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(metatype=true)
@Service
@Properties({
    @Property(name="scheduler.expression", value="0 0 8 ? * MON"),
    @Property(name="scheduler.concurrent", boolValue=false, propertyPrivate=true),
})
public class WeeklyFeedDigestTask extends AbstractFeedDigestTask {

    @Override
    protected FeedDigestContext getActivityDigestContext() {
        return new FeedDigestContext(FeedDigestEvent.Type.Weekly);
    }

}
