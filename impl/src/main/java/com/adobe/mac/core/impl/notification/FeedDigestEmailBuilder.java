package com.adobe.mac.core.impl.notification;

import com.adobe.granite.comments.Comment;
import com.adobe.granite.security.user.UserPropertiesService;
import com.adobe.mac.core.api.Board;
import com.adobe.mac.core.api.Card;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.notification.SubscriptionService;
import com.day.cq.commons.Externalizer;
import com.day.cq.security.Authorizable;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.notification.NotificationContext;
import com.day.cq.wcm.notification.email.AbstractEmailBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jcr.RepositoryException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.OsgiUtil;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Email notification builder for the FeedDigest email. It is listening to events with the topic
 * com/adobe/mac/core/notification/feed/digest. The builder uses the {@link FeedDigestService} to
 * retrieve the list of modifications made since the last digest was sent.
 */
@Component(metatype = true, immediate = true)
@Service
@Property(name = "topic", value = "com/adobe/mac/core/notification/feed/digest", propertyPrivate = true)
public class FeedDigestEmailBuilder extends AbstractEmailBuilder
{

   private static final Logger log = LoggerFactory.getLogger(FeedDigestEmailBuilder.class);

   @Reference(policy = ReferencePolicy.STATIC)
   private ResourceResolverFactory resourceResolverFactory;

   /**
    * Injected by Sling.
    */
   @Reference
   private UserPropertiesService ups;

   /**
    * The SubscriptionService service to determine the last sent date
    */
   @Reference
   SubscriptionService subscriptionService;

   /**
    * Injected by Sling.
    */
   @Reference
   private Externalizer externalizer;

   /**
    * The FeedDigestService to generate the digest
    */
   @Reference
   private FeedDigestService feedDigestService;

    /**
     * The MacHelper to retrieve all personalized information about the users, their home etc.
     */
    @Reference
    private MacHelper macHelper;

    /**
     * Daily date format
     */
    @Property
    private static final String DAILY_DATEFORMAT = "mac.notification.dailydateformat";

    /**
     * Daily date format default
     */
    private static final String DAILY_DATEFORMAT_DEFAULT = "HH:mm:ss Z";

    /**
     * Weekly date format
     */
    @Property
    private static final String WEEKLY_DATEFORMAT = "mac.notification.weeklydateformat";

    /**
     * Weekly date format default
     */
    private static final String WEEKLY_DATEFORMAT_DEFAULT = "EEE, d MMM yyyy HH:mm:ss Z";

    /**
     * Date format variable which holds the current value of the format to use.
     */
    private DateFormat dateFormat = DateFormat.getInstance();

    /**
     * Daily date format
     */
    private String dailyDateFormat;

    /**
     * Weekly date format
     */
    private String weeklyDateFormat;

    /**
     * Activate this component.
     * 
     * @param properties
     *            The OSGI Properties, containing the date format.
     */
    @Activate
    protected void activate(final Map<String, Object> properties) {
        this.dailyDateFormat = OsgiUtil.toString(properties.get(DAILY_DATEFORMAT), DAILY_DATEFORMAT_DEFAULT);
        this.weeklyDateFormat = OsgiUtil.toString(properties.get(WEEKLY_DATEFORMAT), WEEKLY_DATEFORMAT_DEFAULT);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.day.cq.wcm.notification.email.AbstractEmailBuilder#accepts(com.day.cq.wcm.notification.NotificationContext,
     *      org.osgi.service.event.Event)
     */
    public boolean accepts(NotificationContext context, Event event) {
        return "com/adobe/mac/core/notification/feed/digest".equalsIgnoreCase(event.getTopic());
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.day.cq.wcm.notification.email.AbstractEmailBuilder#shouldBuild(com.day.cq.wcm.notification.NotificationContext,
     *      org.osgi.service.event.Event)
     */
    public boolean shouldBuild(NotificationContext context, Event event) {
        boolean hasModifications = false;
        ResourceResolver adminResolver = null;
        try {
            adminResolver = resourceResolverFactory.getAdministrativeResourceResolver(null);
           
            hasModifications = !generateDigest(adminResolver, context, event).isEmpty();
        } catch (LoginException e) {
            log.error("Cannot login to repository, hence not building values.");
        } catch (RepositoryException e) {
            log.error("Exception in Repository, hence not building values.", e);
        } finally {
            if (adminResolver != null) {
                adminResolver.close();
            }
        }
        return hasModifications;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.day.cq.wcm.notification.email.AbstractEmailBuilder#getHeaders(com.day.cq.wcm.notification.NotificationContext,
     *      org.osgi.service.event.Event)
     */
    @Override
    protected Map<String, String> getHeaders(NotificationContext context, Event event) {
        // not needed
        return Collections.emptyMap();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResourceResolverFactory getResolverFactory() {
        return resourceResolverFactory;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.day.cq.wcm.notification.email.AbstractEmailBuilder#getSubject(com.day.cq.wcm.notification.NotificationContext,
     *      org.osgi.service.event.Event, java.util.Properties)
     */
    @Override
    protected String getSubject(NotificationContext context, Event event, Properties properties) {
        Map<String, String> values = getValues(context, event);

        return StrSubstitutor.replace(properties.get("subject"), values);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.day.cq.wcm.notification.email.AbstractEmailBuilder#getMessage(com.day.cq.wcm.notification.NotificationContext,
     *      org.osgi.service.event.Event, java.util.Properties)
     */
    @Override
    protected synchronized String getMessage(NotificationContext context, Event event, Properties properties) {
        FeedDigestEvent feedEvent = FeedDigestEvent.fromEvent(event);
        FeedDigestEvent.Type digestType = feedEvent.getDigestType();

        // Daily digests use the daily date format
        dateFormat = new SimpleDateFormat(dailyDateFormat);
        if (FeedDigestEvent.Type.Weekly.equals(digestType)) {
            // Weekly digests use the weekly date format
            dateFormat = new SimpleDateFormat(weeklyDateFormat);
        }

        Map<String, String> values = getValues(context, event);
        values.putAll(getModificationValues(context, event, properties));

        StringBuilder msg = new StringBuilder();

        StrSubstitutor sub = new StrSubstitutor(values);

        msg.append(sub.replace(properties.get("header")));
        msg.append(sub.replace(properties.get("message")));
        msg.append(sub.replace(properties.get("footer")));

        return msg.toString();
    }

    /**
     * Generates the Feed Digest by calling the {@link FeedDigestService} with the time the last
     * digest was sent to the user.
     * 
     * @param resolver
     *            The user resource resolver
     * @param context
     *            The Context of the NotificationService) containing the user for which the digest
     *            should be built
     * @param event
     *            The original event which triggered this invocation
     * @return The list of modifications which have occurred since last digest
     * @throws RepositoryException
     *             when an exception occurs
     */
    private List<Modification> generateDigest(ResourceResolver resolver, NotificationContext context, Event event)
            throws RepositoryException {

        FeedDigestEvent feedEvent = FeedDigestEvent.fromEvent(event);
        FeedDigestEvent.Type digestType = feedEvent.getDigestType();
        String userId = context.getUser().getID();

        Resource authorizableResource = resolver.getResource(ups.getAuthorizablePath(userId));
        Authorizable authorizable = authorizableResource.adaptTo(Authorizable.class);
        long lastSent = subscriptionService
                .getLastSent(authorizable, "emailDigest", digestType.interval * 60L * 1000L);
        List<Modification> modifications = feedDigestService.generateDigest(resolver, digestType, userId, lastSent);

        return modifications;
    }

    /**
     * Generates the values Map containing keys for digest type (daily, weekly), user id, user name,
     * user home and the external url, to personalize the greeting message.
     * 
     * @param context
     *            The original notification context
     * @param event
     *            The original event which triggered this invocation
     * @return A Map of values which is used to replace in the plain-text message.
     */
    private Map<String, String> getValues(NotificationContext context, Event event) {
        Map<String, String> values = new HashMap<String, String>();
        ResourceResolver adminResolver = null;
        try {
            adminResolver = resourceResolverFactory.getAdministrativeResourceResolver(null);

            FeedDigestEvent feedDigestEvent = FeedDigestEvent.fromEvent(event);
            FeedDigestEvent.Type digestType = feedDigestEvent.getDigestType();

            String userId = context.getUser().getID();

            Page userHome = macHelper.getUserHomePage(adminResolver, userId, false);

            // let's capitalize the first letter of the digest type
            values.put("digest.type", StringUtils.capitalize(digestType.toString()));
            values.put("user.id", userId);
            values.put("user.name", macHelper.getPersonDisplayName(adminResolver, userId));
            values.put("user.home", userHome != null ? userHome.getPath() : "");
           
            values.put("url", externalizer.externalLink(adminResolver, "publish", ""));
        } catch (LoginException e) {
            log.error("Cannot login to repository, hence not building values.");
        } finally {
            if (adminResolver != null) {
                adminResolver.close();
            }
        }
        return values;
    }

    /**
     * Generates the values Map containing the feed digest to be interpolated into the plain-text
     * message.
     * 
     * @param context
     *            The original notification context
     * @param event
     *            The original event which triggered this invocation
     * @param properties
     *            The configured properties
     * @return A Map of values which is used to replace in the plain-text message.
     */
    private Map<String, String> getModificationValues(NotificationContext context, Event event, Properties properties) {
        Map<String, String> values = new HashMap<String, String>();
        ResourceResolver adminResolver = null;
        try {
            adminResolver = resourceResolverFactory.getAdministrativeResourceResolver(null);

            List<Modification> modifications = generateDigest(adminResolver, context, event);
            String modificactionsMsg = buildModificationMessage(adminResolver, modifications, properties, null);

            values.put("feed.digest", modificactionsMsg.toString());
        } catch (LoginException e) {
            log.error("Cannot login to repository, hence not generate digest.");
        } catch (RepositoryException e) {
            log.error("Error in repository, hence not generate digest.", e);
        } finally {
            if (adminResolver != null) {
                adminResolver.close();
            }
        }
        return values;

    }

    /**
     * This iterates the list of {@link Modification}'s and generates a message by parsing each
     * modification's properties and an AbstractEmailBuilder config property.
     * 
     * @param modifications
     *            The list of modifications.
     * @param properties
     *            The properties to create the digest.
     * @param values
     *            The values to create the digest with.
     * @return The generated message from a set of modifications.
     */
    private String buildModificationMessage(ResourceResolver resolver, List<Modification> modifications,
            Properties properties, Properties values) {
        StringBuilder message = new StringBuilder();
        if (values == null) {
            values = new Properties();
        }

        for (int i = 0; i < modifications.size(); i++) {
            Modification modification = modifications.get(i);
            Object modified = modification.getModifiedObject();
            if (modified instanceof Board) {
                values.putAll(getBoardValues(resolver, (Board) modified));
                message.append(StrSubstitutor.replace(properties.get("board"), values));
            } else if (modified instanceof Card) {
                values.putAll(getCardValues(resolver, (Card) modified));
                message.append(StrSubstitutor.replace(properties.get("card"), values));
            } else if (modified instanceof Comment) {
                values.putAll(getCommentValues(resolver, (Comment) modified));
                message.append(StrSubstitutor.replace(properties.get("comment"), values));
            }

            if (modification.hasChilds()) {
                message.append(buildModificationMessage(resolver, modification.getChildModifications(), properties,
                        values));
            }
        }
        return message.toString();
    }

    /**
     * Returns a <code>Properties</code> object containing all values in this board instance
     * necessary to fulfill the properties of an AbstractEmailBuilder config.
     * 
     * @param resolver
     * @param board
     *            The board to extract all values of its properties.
     * @return A <code>Properties</code> object with board properties.
     */
    private Properties getBoardValues(ResourceResolver resolver, Board board) {
        Properties values = new Properties();
        String created = (board.getCreated() != null) ? dateFormat.format(board.getCreated().getTime()) : "";
        String lastModified = (board.getLastModified() > -1) ? dateFormat.format(new Date(board.getLastModified())) : "";

        values.put("board.name", board.getName());
        values.put("board.path", board.getPath());
        values.put("board.title", board.getTitle());
        values.put("board.created", created);
        values.put("board.lastModified", lastModified);

        return values;
    }

    /**
     * Returns a <code>Properties</code> object containing all values in this card instance necessary
     * to fulfill the properties of an AbstractEmailBuilder config.
     * 
     * @param resolver
     * @param card
     *            The card to extract all values of its properties.
     * @return A <code>Properties</code> object with card properties.
     */
    private Properties getCardValues(ResourceResolver resolver, Card card) {
        Properties values = new Properties();
        String title = (card.getCardData() != null) ? card.getCardData().getTitle() : "";
        String lastModified = (card.getLastModified() > -1) ? dateFormat.format(new Date(card.getLastModified())) : "";

        values.put("card.name", card.getName());
        values.put("card.path", card.getPath());
        values.put("card.title", title);
        values.put("card.type", card.getType().toString());
        values.put("card.lastModified", lastModified);

        return values;
    }

    /**
     * Returns a <code>Properties</code> object containing all values in this comment instance
     * necessary to fulfill the properties of an AbstractEmailBuilder config.
     * 
     * @param resolver
     * @param comment
     *            The comment to extract all values of its properties.
     * @return A <code>Properties</code> object with comment properties.
     */
    private Properties getCommentValues(ResourceResolver resolver, Comment comment) {
        Properties values = new Properties();
        String created = (comment.getCreated() != null) ? dateFormat.format(comment.getCreated().getTime()) : "";
        String username = macHelper.getPersonDisplayName(resolver, comment.getAuthorName());

        values.put("comment.created", created);
        values.put("comment.createdBy", username);
        values.put("comment.text", comment.getMessage());

        return values;
    }

    /**
     * Binds the Resource Resolver Factory
     * 
     * @param resourceResolverFactory
     *            The Resource Resolver Factory.
     */
    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;

    }

    /**
     * Unbinds the Resource Resolver Factory
     * 
     * @param resourceResolverFactory
     *            The Resource Resolver Factory.
     */
    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindUps(UserPropertiesService ups) {
        this.ups = ups;
    }

    protected void unbindUps(UserPropertiesService ups) {
        if (this.ups == ups) {
            this.ups = null;
        }
    }

    protected void bindSubscriptionService(SubscriptionService subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    protected void unbindSubscriptionService(SubscriptionService subscriptionService) {
        if (this.subscriptionService == subscriptionService) {
            this.subscriptionService = null;
        }
    }

    protected void bindExternalizer(Externalizer externalizer) {
        this.externalizer = externalizer;
    }

    protected void unbindExternalizer(Externalizer externalizer) {
        if (this.externalizer == externalizer) {
            this.externalizer = null;
        }
    }

    protected void bindFeedDigestService(FeedDigestService feedDigestService) {
        this.feedDigestService = feedDigestService;
    }

    protected void unbindFeedDigestService(FeedDigestService feedDigestService) {
        if (this.feedDigestService == feedDigestService) {
            this.feedDigestService = null;
        }
    }
    
    /**
     * Binds the MacHelper service
     * 
     * @param macHelper
     */
    protected void bindMacHelper(MacHelper macHelper) {
        this.macHelper = macHelper; 
    }

    /**
     * Unbinds the MacHelper service
     * 
     * @param helper
     */
    protected void unbindMacHelper(MacHelper helper) {
        if (macHelper == helper) {
            macHelper = null;
        }   
    }
}
