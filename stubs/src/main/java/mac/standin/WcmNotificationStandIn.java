/*
 * Stand-in for the maker's page notification manager, which is not available here. A user's
 * subscription configurations ("type", "channel", "actions", "paths", "lastSent") are nodes below
 * <user>/wcmnotifications. For every OSGi event, each configuration whose Subscription service
 * (matched by its "type") accepts the event is handed to the Channel service of its "channel".
 */
package mac.standin;

import com.day.cq.security.Authorizable;
import com.day.cq.wcm.notification.Channel;
import com.day.cq.wcm.notification.NotificationContext;
import com.day.cq.wcm.notification.NotificationManager;
import com.day.cq.wcm.notification.Subscription;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.PersistableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service({ NotificationManager.class, EventHandler.class })
@org.apache.felix.scr.annotations.Property(name = EventConstants.EVENT_TOPIC, value = "*")
public class WcmNotificationStandIn implements NotificationManager, EventHandler {

    private static final Logger log = LoggerFactory.getLogger(WcmNotificationStandIn.class);

    private static final String FOLDER = "wcmnotifications";

    @Reference
    private SlingRepository repository;

    private BundleContext bundleContext;

    @Activate
    protected void activate(ComponentContext context) {
        bundleContext = context.getBundleContext();
    }

    @Override
    public Iterator<PersistableValueMap> getSubscriptionConfigurations(Authorizable user) {
        List<PersistableValueMap> configs = new ArrayList<PersistableValueMap>();
        try {
            Session admin = login();
            try {
                String path = user.getHomePath() + "/" + FOLDER;
                if (admin.nodeExists(path)) {
                    for (NodeIterator it = admin.getNode(path).getNodes(); it.hasNext();) {
                        configs.add(new Config(it.nextNode()));
                    }
                }
            } finally {
                admin.logout();
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to read the subscriptions of " + user.getID(), e);
        }
        return configs.iterator();
    }

    @Override
    public boolean subscribe(Authorizable user, Map<String, Object> configuration) {
        try {
            Session admin = login();
            try {
                Node folder = JcrUtils.getOrCreateByPath(user.getHomePath() + "/" + FOLDER, "nt:unstructured", admin);
                write(JcrUtils.getOrCreateUniqueByPath(folder, "s", "nt:unstructured"), configuration);
                admin.save();
                return true;
            } finally {
                admin.logout();
            }
        } catch (RepositoryException e) {
            log.error("Unable to subscribe {}", user.getID(), e);
            return false;
        }
    }

    /** Removes the user's subscriptions that watch the path; true unless the repository fails. */
    @Override
    public boolean unsubscribe(Authorizable user, String path) {
        try {
            Session admin = login();
            try {
                String folder = user.getHomePath() + "/" + FOLDER;
                if (admin.nodeExists(folder)) {
                    for (NodeIterator it = admin.getNode(folder).getNodes(); it.hasNext();) {
                        Node config = it.nextNode();
                        for (String entry : new Config(config).get("paths", new String[0])) {
                            if (entry.split("\\|")[0].equals(path)) {
                                config.remove();
                                break;
                            }
                        }
                    }
                    admin.save();
                }
                return true;
            } finally {
                admin.logout();
            }
        } catch (RepositoryException e) {
            log.error("Unable to unsubscribe {}", user.getID(), e);
            return false;
        }
    }

    @Override
    public void handleEvent(Event event) {
        try {
            List<Node> users = new ArrayList<Node>();
            Session admin = login();
            try {
                collectSubscribers(admin.getNode("/home/users"), users);
                for (Node user : users) {
                    for (NodeIterator it = user.getNode(FOLDER).getNodes(); it.hasNext();) {
                        deliver(user, new Config(it.nextNode()), event);
                    }
                }
            } finally {
                admin.logout();
            }
        } catch (Exception e) {
            log.error("Unable to deliver event {}", event.getTopic(), e);
        }
    }

    private void collectSubscribers(Node node, List<Node> users) throws RepositoryException {
        if (node.isNodeType("rep:User")) {
            if (node.hasNode(FOLDER)) {
                users.add(node);
            }
        } else if (node.isNodeType("rep:AuthorizableFolder")) {
            for (NodeIterator it = node.getNodes(); it.hasNext();) {
                collectSubscribers(it.nextNode(), users);
            }
        }
    }

    private void deliver(Node user, final ValueMap config, Event event) throws Exception {
        final String id = user.getProperty("rep:authorizableId").getString();
        final String home = user.getPath();
        NotificationContext context = new NotificationContext() {
            public Authorizable getUser() {
                return new Authorizable() {
                    public String getID() {
                        return id;
                    }

                    public String getHomePath() {
                        return home;
                    }
                };
            }

            public ValueMap getConfiguration() {
                return config;
            }
        };
        for (Subscription subscription : services(Subscription.class, config.get("type", String.class))) {
            if (subscription.matches(context, event)) {
                for (Channel channel : services(Channel.class, config.get("channel", String.class))) {
                    try {
                        channel.publish(context, event);
                    } catch (Exception e) {
                        log.error("Channel {} failed to publish to {}", channel, id, e);
                    }
                }
                return;
            }
        }
    }

    private <T> List<T> services(Class<T> type, String typeProperty) throws Exception {
        List<T> services = new ArrayList<T>();
        for (ServiceReference<T> ref : bundleContext.getServiceReferences(type, "(type=" + typeProperty + ")")) {
            services.add(bundleContext.getService(ref));
        }
        return services;
    }

    @SuppressWarnings("deprecation")
    private Session login() throws RepositoryException {
        return repository.loginAdministrative(null);
    }

    private static void write(Node node, Map<String, Object> values) throws RepositoryException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String[]) {
                node.setProperty(e.getKey(), (String[]) v);
            } else if (v instanceof Calendar) {
                node.setProperty(e.getKey(), (Calendar) v);
            } else if (v instanceof Date) {
                Calendar c = Calendar.getInstance();
                c.setTime((Date) v);
                node.setProperty(e.getKey(), c);
            } else if (v != null) {
                node.setProperty(e.getKey(), String.valueOf(v));
            }
        }
    }

    /** A subscription configuration read from its node; save() writes it back. */
    private final class Config extends ValueMapDecorator implements PersistableValueMap {

        private final String path;

        Config(Node node) throws RepositoryException {
            super(new HashMap<String, Object>());
            this.path = node.getPath();
            for (PropertyIterator it = node.getProperties(); it.hasNext();) {
                Property p = it.nextProperty();
                if (p.getName().startsWith("jcr:")) {
                    continue;
                }
                if (p.isMultiple()) {
                    Value[] values = p.getValues();
                    String[] strings = new String[values.length];
                    for (int i = 0; i < values.length; i++) {
                        strings[i] = values[i].getString();
                    }
                    put(p.getName(), strings);
                } else {
                    put(p.getName(), p.getType() == PropertyType.DATE ? p.getDate() : p.getString());
                }
            }
        }

        public void save() throws PersistenceException {
            try {
                Session admin = login();
                try {
                    write(admin.getNode(path), this);
                    admin.save();
                } finally {
                    admin.logout();
                }
            } catch (RepositoryException e) {
                throw new PersistenceException("Unable to save " + path, e);
            }
        }

        /**
         * Sling's PersistableValueMap contract has reset() discard unsaved changes. Here, values
         * put on this map survive reset() and are still written by a later save().
         */
        public void reset() {
            // the values are read once; nothing to reset to
        }
    }
}
