/*
 * Stand-in for the host platform's security adapters, which are not available here: a resolver
 * adapts to the user manager of its session, and the resource of a user or group adapts to that
 * authorizable, in the Jackrabbit API and in the maker's old security API.
 */
package mac.standin;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class SecurityAdapterFactory implements AdapterFactory {

    private static final Logger log = LoggerFactory.getLogger(SecurityAdapterFactory.class);

    @Property(name = "adaptables")
    static final String[] ADAPTABLES = { ResourceResolver.class.getName(), Resource.class.getName() };

    @Property(name = "adapters")
    static final String[] ADAPTERS = { UserManager.class.getName(), Authorizable.class.getName(),
            com.day.cq.security.Authorizable.class.getName() };

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Object adaptable, Class<T> type) {
        try {
            if (adaptable instanceof ResourceResolver && type == UserManager.class) {
                Session session = ((ResourceResolver) adaptable).adaptTo(Session.class);
                return session instanceof JackrabbitSession ? (T) ((JackrabbitSession) session).getUserManager() : null;
            }
            if (adaptable instanceof Resource) {
                final Authorizable auth = authorizable((Resource) adaptable);
                if (auth == null || type == Authorizable.class) {
                    return (T) auth;
                }
                if (type == com.day.cq.security.Authorizable.class) {
                    final String id = auth.getID();
                    final String home = auth.getPath();
                    return (T) new com.day.cq.security.Authorizable() {
                        public String getID() {
                            return id;
                        }

                        public String getHomePath() {
                            return home;
                        }
                    };
                }
            }
        } catch (RepositoryException e) {
            log.error("Unable to adapt {} to {}", adaptable, type, e);
        }
        return null;
    }

    /** The authorizable whose node the resource is, or null. */
    static Authorizable authorizable(Resource resource) throws RepositoryException {
        Node node = resource.adaptTo(Node.class);
        if (node == null || !node.isNodeType("rep:Authorizable")) {
            return null;
        }
        UserManager um = resource.getResourceResolver().adaptTo(UserManager.class);
        return um == null ? null : um.getAuthorizableByPath(node.getPath());
    }
}
