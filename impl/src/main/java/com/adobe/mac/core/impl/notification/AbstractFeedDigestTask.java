package com.adobe.mac.core.impl.notification;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.discovery.TopologyEvent;
import org.apache.sling.discovery.TopologyEventListener;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class allows to send FeedDigestEvent with its associated context.
 * 
 */
@Component(componentAbstract = true)
public abstract class AbstractFeedDigestTask implements Runnable, TopologyEventListener  {

    private static final Logger log = LoggerFactory.getLogger(AbstractFeedDigestTask.class);

    /**
     * The EventAdmin to send feed digest events.
     */
    @Reference
    private EventAdmin eventAdmin;

    protected volatile boolean isMasterInstance = false;

    /**
     * An implementation will return the periodic feed digest context. This context will be sent
     * to the feed digest subscriber.
     *
     * @return The context which will be forwarded to the subscriber.
     */
    protected abstract FeedDigestContext getActivityDigestContext();

    /**
     * {@inheritDoc}
     */
    public void run() {
        if (!shouldRun()) {
            return;
        }
        FeedDigestContext context = getActivityDigestContext();
        sendEvent(context);
    }

    /**
     * {@inheritDoc}
     */
    public void handleTopologyEvent(TopologyEvent event) {
        if (event.getType() == TopologyEvent.Type.TOPOLOGY_CHANGED
                || event.getType() == TopologyEvent.Type.TOPOLOGY_INIT) {
            isMasterInstance = event.getNewView().getLocalInstance().isLeader();
        }
    }

    /**
     * Returns true if this is a master instance. With that we ensure that we send digest event only 
     * from one instance in a Author group, when authors is installed in a cluster.
     *
     * @return true if this is a master instance
     */
    protected boolean shouldRun() {
        return isMasterInstance;
    }

    /**
     * Sends the feed digest event to the notification framework.
     *
     * @param context
     *            The FeedDigestContext, it contains the type (daily, weekly) and is further
     *            forwarded to the user.
     */
    private void sendEvent(FeedDigestContext context) {
        if (eventAdmin != null) {
            Dictionary<String, Object> properties = new Hashtable<String, Object>();
            properties.put("type", context.getType());
            FeedDigestEvent event = new FeedDigestEvent(properties);

            log.debug("Sending FeedDigestEvent {}", event);
            eventAdmin.sendEvent(event.toNonDistributableEvent());
        } else {
            log.error("FeedDigestEvent could not be sent, EventAdmin not available.");
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (eventAdmin == admin) {
            eventAdmin = null;
        }
    }
}
