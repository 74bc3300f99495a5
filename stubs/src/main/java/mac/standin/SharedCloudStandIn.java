/*
 * Stand-in for the maker's Shared Cloud sync service, which is not available here. Sharing a
 * folder records on the folder node the group it is shared with (empty for none), its thumbnail
 * and its users; a shared folder's resource adapts to SharedFolder. The Shared Cloud's own users
 * are the nodes below /var/sharedcloud/users (the seed provisions them); adding another raises
 * UserNotFoundException. Changes are saved at once.
 */
package mac.standin;

import com.adobe.scc.api.SCSyncService;
import com.adobe.scc.api.SharedFolder;
import com.adobe.scc.api.UserNotFoundException;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.jcr.api.SlingRepository;

@Component
@Service({ SCSyncService.class, AdapterFactory.class })
public class SharedCloudStandIn implements SCSyncService, AdapterFactory {

    static final String USERS = "/var/sharedcloud/users";
    private static final String GROUP = "sharedFolderGroup";
    private static final String MEMBERS = "sharedFolderUsers";
    private static final String THUMBNAIL = "sharedFolderThumbnail";

    @Property(name = "adaptables")
    static final String[] ADAPTABLES = { Resource.class.getName() };

    @Property(name = "adapters")
    static final String[] ADAPTERS = { SharedFolder.class.getName() };

    @Reference
    private SlingRepository repository;

    @Override
    public SharedFolder shareFolder(Resource folder, Resource thumbnail, Group group) throws Exception {
        Session admin = login();
        try {
            Node node = admin.getNode(folder.getPath());
            node.setProperty(GROUP, group == null ? "" : group.getID());
            node.setProperty(MEMBERS, new String[0]);
            node.setProperty(THUMBNAIL, thumbnail == null ? null : thumbnail.getPath());
            admin.save();
        } finally {
            admin.logout();
        }
        return new Folder(folder.getPath());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Object adaptable, Class<T> type) {
        try {
            Session admin = login();
            try {
                String path = ((Resource) adaptable).getPath();
                return admin.nodeExists(path) && admin.getNode(path).hasProperty(GROUP) ? (T) new Folder(path) : null;
            } finally {
                admin.logout();
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("deprecation")
    private Session login() throws RepositoryException {
        return repository.loginAdministrative(null);
    }

    private final class Folder implements SharedFolder {

        private final String path;

        Folder(String path) {
            this.path = path;
        }

        /** The users, or null when the group the folder was shared with is gone. */
        public Set<String> listUsers() {
            try {
                Session admin = login();
                try {
                    Node node = admin.getNode(path);
                    String group = node.getProperty(GROUP).getString();
                    if (!group.isEmpty() && ((JackrabbitSession) admin).getUserManager().getAuthorizable(group) == null) {
                        return null;
                    }
                    return users(node);
                } finally {
                    admin.logout();
                }
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }

        public void addUser(String userId) throws UserNotFoundException {
            update(userId, true);
        }

        public void removeUser(String userId) {
            try {
                update(userId, false);
            } catch (UserNotFoundException e) {
                // removing needs no known user
            }
        }

        private void update(String userId, boolean add) throws UserNotFoundException {
            try {
                Session admin = login();
                try {
                    if (add && !admin.nodeExists(USERS + "/" + Text.escapeIllegalJcrChars(userId))) {
                        throw new UserNotFoundException("Unknown Shared Cloud user: " + userId);
                    }
                    Node node = admin.getNode(path);
                    Set<String> users = users(node);
                    if (add) {
                        users.add(userId);
                    } else {
                        users.remove(userId);
                    }
                    node.setProperty(MEMBERS, users.toArray(new String[users.size()]));
                    admin.save();
                } finally {
                    admin.logout();
                }
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }

        public void updateThumbnail(Resource thumbnail) {
            set(THUMBNAIL, thumbnail == null ? null : thumbnail.getPath());
        }

        public void unshare() {
            try {
                Session admin = login();
                try {
                    Node node = admin.getNode(path);
                    for (String name : new String[] { GROUP, MEMBERS, THUMBNAIL }) {
                        if (node.hasProperty(name)) {
                            node.getProperty(name).remove();
                        }
                    }
                    admin.save();
                } finally {
                    admin.logout();
                }
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }

        private void set(String name, String value) {
            try {
                Session admin = login();
                try {
                    admin.getNode(path).setProperty(name, value);
                    admin.save();
                } finally {
                    admin.logout();
                }
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }

        private Set<String> users(Node node) throws RepositoryException {
            Set<String> users = new LinkedHashSet<String>();
            if (node.hasProperty(MEMBERS)) {
                for (Value v : node.getProperty(MEMBERS).getValues()) {
                    users.add(v.getString());
                }
            }
            return users;
        }
    }
}
