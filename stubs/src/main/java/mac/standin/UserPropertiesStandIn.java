/*
 * Stand-in for the maker's user properties service, which is not available here. A user's
 * properties are the nodes below the user's node (e.g. "profile"), read through the resolver's
 * session, so its access rights apply. A resolver adapts to a UserPropertiesManager, and to the
 * UserProperties of its own user's profile.
 */
package mac.standin;

import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.security.user.UserPropertiesService;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service({ UserPropertiesService.class, AdapterFactory.class })
public class UserPropertiesStandIn implements UserPropertiesService, AdapterFactory {

    private static final Logger log = LoggerFactory.getLogger(UserPropertiesStandIn.class);

    @Property(name = "adaptables")
    static final String[] ADAPTABLES = { ResourceResolver.class.getName() };

    @Property(name = "adapters")
    static final String[] ADAPTERS = { UserPropertiesManager.class.getName(), UserProperties.class.getName() };

    @Reference
    private SlingRepository repository;

    @Override
    @SuppressWarnings("deprecation")
    public String getAuthorizablePath(String authorizableId) throws RepositoryException {
        Session admin = repository.loginAdministrative(null);
        try {
            Authorizable auth = ((JackrabbitSession) admin).getUserManager().getAuthorizable(authorizableId);
            return auth == null ? null : auth.getPath();
        } finally {
            admin.logout();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Object adaptable, Class<T> type) {
        final ResourceResolver resolver = (ResourceResolver) adaptable;
        UserPropertiesManager upm = new UserPropertiesManager() {
            public UserProperties getUserProperties(String authorizableId, String relPath) throws RepositoryException {
                UserManager um = resolver.adaptTo(UserManager.class);
                Authorizable auth = um == null ? null : um.getAuthorizable(authorizableId);
                Resource resource = auth == null ? null : resolver.getResource(auth.getPath() + "/" + relPath);
                return resource == null ? null : new Properties(resource);
            }
        };
        if (type == UserPropertiesManager.class) {
            return (T) upm;
        }
        try {
            return (T) upm.getUserProperties(resolver.getUserID(), "profile");
        } catch (RepositoryException e) {
            log.error("Unable to read the profile of {}", resolver.getUserID(), e);
            return null;
        }
    }

    /** The properties of one node below a user. */
    private static final class Properties implements UserProperties {

        private final Resource resource;

        Properties(Resource resource) {
            this.resource = resource;
        }

        public Node getNode() {
            return resource.adaptTo(Node.class);
        }

        /** The "displayName", else the given and family names, else null. */
        public String getDisplayName() {
            ValueMap props = resource.getValueMap();
            String name = props.get("displayName", String.class);
            if (name == null || name.isEmpty()) {
                name = (props.get("givenName", "") + " " + props.get("familyName", "")).trim();
            }
            return name.isEmpty() ? null : name;
        }

        public String getProperty(String relPath) {
            return resource.getValueMap().get(relPath, String.class);
        }

        public <T> T getProperty(String relPath, T defaultValue, Class<T> type) {
            T value = resource.getValueMap().get(relPath, type);
            return value == null ? defaultValue : value;
        }

        public Resource getResource(String relPath) {
            return resource.getChild(relPath);
        }
    }
}
