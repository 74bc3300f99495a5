/*
 * Delivers digest notifications by email. publish takes the target user from the notification
 * context and asks each registered email builder whether it accepts the event. The first builder
 * that accepts builds a message with the configured sender, the mail service sends it, and the
 * user's digest subscription is then stamped with the current time. activate sets the sender
 * address and the bundle context, and publish relies on both, so publish must run after
 * activation.
 */
package com.adobe.mac.core.impl.notification;

import com.adobe.granite.security.user.UserPropertiesService;
import com.adobe.mac.core.api.notification.SubscriptionService;
import com.day.cq.mailer.MailService;
import com.day.cq.mailer.MailingException;
import com.day.cq.security.Authorizable;
import com.day.cq.wcm.notification.Channel;
import com.day.cq.wcm.notification.NotificationContext;
import com.day.cq.wcm.notification.NotificationManager;
import com.day.cq.wcm.notification.email.EmailBuilder;

import java.util.Calendar;
import java.util.Dictionary;

import javax.jcr.RepositoryException;

import org.apache.commons.mail.Email;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.OsgiUtil;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Email channel suited for sending digest emails.
 * It looks up a suitable {@link EmailBuilder} for the event, sends the built
 * email and records when the digest was last sent.
 */
@Component
@Service
@Properties({
        // The private type property fixes this channel's type to CHANNEL_TYPE, while email.from is
        // a configurable value that activate reads.
        @Property(name = "type", value = FeedDigestEmailChannel.CHANNEL_TYPE, propertyPrivate = true),
        @Property(name = "email.from", value = FeedDigestEmailChannel.PROPERTY_EMAILFROM_DEFAULT) })
public class FeedDigestEmailChannel implements Channel {
    private static final Logger log = LoggerFactory.getLogger(FeedDigestEmailChannel.class);

    protected static final String CHANNEL_TYPE = "digest";

    protected static final String PROPERTY_EMAILFROM_NAME = "email.from";
    protected static final String PROPERTY_EMAILFROM_DEFAULT = "noreply@notifications.example";

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Reference
    private UserPropertiesService ups;

    @Reference
    private NotificationManager notificationMgr;

    // This reference is optional and dynamic, so it can be bound or unbound while the component
    // runs. volatile lets publish see the latest binding, and publish copies it to a local so one
    // call uses a single instance throughout.
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile MailService mailer;

    @Reference
    private SubscriptionService subscriptionService;

    // Set in activate and cleared in deactivate; lookupBuilder needs it to be set.
    private BundleContext bundleContext;
    // Sender handed to the builder on every publish; activate sets it from email.from, falling
    // back to PROPERTY_EMAILFROM_DEFAULT when the property is missing.
    private String addressFrom;

    @Override
    public void publish(NotificationContext context, Event event) throws Exception {
        //get the user this notification is targeted at
        String userId = context.getUser().getID();
        MailService mailer = this.mailer;
        if (null == mailer) {
            log.error("could not send email notification to [{}], mail service unavailable.", userId);
            return;
        }

        //lookup a suitable email builder for this channel and event
        EmailBuilder builder = lookupBuilder(context, event);
        // A null builder means that no registered builder accepted the event, or the lookup
        // failed; that case is logged with the event topic and nothing is sent.
        if (null != builder) {
            //check if the builder say we should send the email
            if (builder.shouldBuild(context, event)) {
                //build the email with the configured sender address
                Email email = builder.build(context, event, addressFrom);
                //if the build method failed return with a message
                if (null == email) {
                    log.error("build of email failed, not sending email notification for user [{}].", userId);
                    return;
                }

                // The timestamp is written only after send returns, so a failed send leaves
                // lastSent unchanged. A RepositoryException from setLastSent is caught here, but
                // its LoginException and PersistenceException propagate out of publish, which
                // declares Exception.
                try {
                    //send the email using the CQ mailing service
                    mailer.send(email);
                    log.info("sent notification email to [{}].", userId);

                    //update the lastSent information using an administrative resolver
                    setLastSent(context, event);
                } catch (MailingException e) {
                    log.error("could not send email notification to [{}], a sending error occurred: {}", userId, e);
                } catch (RepositoryException e) {
                    log.error("could not save timestamp", e);
                }

            } else {
                //well, they said we shouldn't send one so don't
                log.info("not sending email notification for user [{}], shouldBuild returned false", userId);
            }
        } else {
            log.error("could not send email notification to [{}], no suitable email builder found for type [{}]",
                    userId, event.getTopic());
        }
    }

    // Returns the first EmailBuilder, in the order the registry returns them, whose accepts is
    // true for this context and event. Returns null when no builder is registered, none accepts,
    // or the filter is rejected.
    private EmailBuilder lookupBuilder(NotificationContext context, Event event) {
        try {
            ServiceReference[] refs;
            // The filter (topic=*) matches any EmailBuilder service that has a topic property,
            // whatever its value.
            refs = bundleContext.getServiceReferences(EmailBuilder.class.getName(), "(topic=*)");
            if (null != refs) {
                for (ServiceReference ref : refs) {
                    EmailBuilder builder = (EmailBuilder) bundleContext.getService(ref);
                    if (builder.accepts(context, event)) {
                        return builder;
                    }
                }
            }
        } catch (InvalidSyntaxException e) {
            log.error("could not look up email builder services: {}", e);
        }
        return null;
    }

    /**
     * Updates the last sent date for the subscription
     *
     * @param context
     * @param event
     * @throws LoginException
     * @throws PersistenceException
     * @throws RepositoryException
     */
    private void setLastSent(NotificationContext context, Event event) throws LoginException, PersistenceException,
            RepositoryException {
        String userId = context.getUser().getID();
        ResourceResolver adminResolver = null;
        try {
            // The resolver reads the user's authorizable node from the path that
            // UserPropertiesService gives. The finally block closes it on every path, including
            // when the lookup or the subscription update throws.
            adminResolver = resourceResolverFactory.getAdministrativeResourceResolver(null);
            Resource authorizableResource = adminResolver.getResource(ups.getAuthorizablePath(userId));
            Authorizable authorizable = authorizableResource.adaptTo(Authorizable.class);
            // Stamps the subscription of type FeedDigestSubscription.TYPE with the current time
            // from Calendar.getInstance.
            subscriptionService.setLastSent(authorizable, FeedDigestSubscription.TYPE, Calendar.getInstance());
        } finally {
            if (adminResolver != null) {
                adminResolver.close();
            }
        }
    }

    protected void activate(ComponentContext context) {
        bundleContext = context.getBundleContext();
        final Dictionary properties = context.getProperties();
        addressFrom = OsgiUtil.toString(properties.get(PROPERTY_EMAILFROM_NAME), PROPERTY_EMAILFROM_DEFAULT);
    }

    // With the mailer cleared, a publish arriving after deactivation returns early at the null
    // check, before lookupBuilder touches the cleared bundle context.
    protected void deactivate(ComponentContext context) {
        mailer = null;
        bundleContext = null;
    }

    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    // Each unbind method clears its field only when the departing service is the one held, so an
    // unbind that arrives after a newer bind keeps the replacement.
    protected void unbindResourceResolverFactory(ResourceResolverFactory factory) {
        if (this.resourceResolverFactory == factory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindUps(UserPropertiesService ups) {
        this.ups = ups;
    }

    protected void unbindUps(UserPropertiesService service) {
        if (this.ups == service) {
            this.ups = null;
        }
    }

    protected void bindNotificationMgr(NotificationManager notificationMgr) {
        this.notificationMgr = notificationMgr;
    }

    protected void unbindNotificationMgr(NotificationManager manager) {
        if (this.notificationMgr == manager) {
            this.notificationMgr = null;
        }
    }

    protected void bindMailer(MailService mailer) {
        this.mailer = mailer;
    }

    protected void unbindMailer(MailService service) {
        if (this.mailer == service) {
            this.mailer = null;
        }
    }

    protected void bindSubscriptionService(SubscriptionService subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    protected void unbindSubscriptionService(SubscriptionService service) {
        if (this.subscriptionService == service) {
            this.subscriptionService = null;
        }
    }

}
