/*
 * Schedules a daily feed digest. On each scheduled run, the inherited run method sends a Daily
 * digest event, but only from the leader instance.
 */
package com.adobe.mac.core.impl.notification;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * Because scheduler.concurrent is false, a run does not start while the previous one is still
 * executing.
 */
@Component(metatype = true)
@Service
@Properties({
			@Property(name = "scheduler.expression", value = "0 0 8 ? * MON-FRI"), // Every weekday at 8 AM
			@Property(name = "scheduler.concurrent", boolValue = false, propertyPrivate = true)
})
public class DailyFeedDigestTask extends AbstractFeedDigestTask
{
   /**
    * {@inheritDoc}
    */
   @Override
   protected FeedDigestContext getActivityDigestContext() {
       // A new context is built for each run, carrying only the Daily type.
       return new FeedDigestContext(FeedDigestEvent.Type.Daily);
   }
}
