/*
 * Stand-in for the maker's social graph, which is not available here. Graph nodes are users (by
 * id) and resources (by path); a relationship of a type is kept under /var/socialgraph twice, as
 * out-<type>/<end> below its start node and as in-<type>/<start> below its end node. A resolver
 * adapts to the graph seen through its session; changes wait for save().
 */
package mac.standin;

import com.adobe.granite.socialgraph.Direction;
import com.adobe.granite.socialgraph.GraphNode;
import com.adobe.granite.socialgraph.Relationship;
import com.adobe.granite.socialgraph.SocialGraph;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.ResourceResolver;

@Component
@Service
public class SocialGraphStandIn implements AdapterFactory {

    static final String ROOT = "/var/socialgraph";

    @Property(name = "adaptables")
    static final String[] ADAPTABLES = { ResourceResolver.class.getName() };

    @Property(name = "adapters")
    static final String[] ADAPTERS = { SocialGraph.class.getName() };

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Object adaptable, Class<T> type) {
        final Session session = ((ResourceResolver) adaptable).adaptTo(Session.class);
        return session == null ? null : (T) new SocialGraph() {
            public GraphNode getNode(String id) {
                try {
                    if (!id.startsWith("/") && ((JackrabbitSession) session).getUserManager().getAuthorizable(id) == null) {
                        return null;
                    }
                } catch (RepositoryException e) {
                    return null;
                }
                return new GraphNodeImpl(session, id);
            }

            public void save() {
                try {
                    session.save();
                } catch (RepositoryException e) {
                    throw new IllegalStateException("Unable to save the social graph", e);
                }
            }
        };
    }

    /** The ids at the other end of the node's relationships of a type, in one direction ("in" or "out"). */
    static List<String> related(Session session, String id, String direction, String type) throws RepositoryException {
        List<String> ids = new ArrayList<String>();
        String path = ROOT + "/" + Text.escapeIllegalJcrChars(id) + "/" + direction + "-" + type;
        if (session.nodeExists(path)) {
            for (NodeIterator it = session.getNode(path).getNodes(); it.hasNext();) {
                ids.add(it.nextNode().getProperty("id").getString());
            }
        }
        return ids;
    }

    private static final class GraphNodeImpl implements GraphNode {

        private final Session session;
        private final String id;

        GraphNodeImpl(Session session, String id) {
            this.session = session;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * The direction argument is ignored here: whatever direction is passed, only relationships
         * ending at this node (its in-entries) are returned, with this node as their end. The
         * public GraphNode returns the relationships of the requested direction.
         */
        public Iterable<Relationship> getRelationships(Direction direction, String... types) {
            List<Relationship> relationships = new ArrayList<Relationship>();
            try {
                for (String type : types) {
                    for (String other : related(session, id, "in", type)) {
                        relationships.add(new RelationshipImpl(new GraphNodeImpl(session, other), this, type));
                    }
                }
            } catch (RepositoryException e) {
                throw new IllegalStateException("Unable to read the relationships of " + id, e);
            }
            return relationships;
        }

        public Relationship createRelationshipTo(GraphNode other, String type) {
            RelationshipImpl r = new RelationshipImpl(this, (GraphNodeImpl) other, type);
            try {
                entry(id, "out", type, other.getId(), true);
                entry(other.getId(), "in", type, id, true);
            } catch (RepositoryException e) {
                throw new IllegalStateException("Unable to relate " + id + " to " + other.getId(), e);
            }
            return r;
        }

        public void delete() {
            try {
                String path = ROOT + "/" + Text.escapeIllegalJcrChars(id);
                if (session.nodeExists(path)) {
                    for (NodeIterator groups = session.getNode(path).getNodes(); groups.hasNext();) {
                        Node group = groups.nextNode();
                        String[] dirType = group.getName().split("-", 2);
                        String mirror = "in".equals(dirType[0]) ? "out" : "in";
                        for (NodeIterator it = group.getNodes(); it.hasNext();) {
                            Node e = entry(it.nextNode().getProperty("id").getString(), mirror, dirType[1], id, false);
                            if (e != null) {
                                e.remove();
                            }
                        }
                    }
                    session.getNode(path).remove();
                }
            } catch (RepositoryException e) {
                throw new IllegalStateException("Unable to delete graph node " + id, e);
            }
        }

        /** The entry below node of the other id, created when asked, or null. */
        Node entry(String node, String direction, String type, String other, boolean create) throws RepositoryException {
            String path = ROOT + "/" + Text.escapeIllegalJcrChars(node) + "/" + direction + "-" + type + "/"
                    + Text.escapeIllegalJcrChars(other);
            if (session.nodeExists(path)) {
                return session.getNode(path);
            }
            if (!create) {
                return null;
            }
            Node entry = JcrUtils.getOrCreateByPath(path, "nt:unstructured", session);
            entry.setProperty("id", other);
            return entry;
        }

        @Override
        public String toString() {
            return "GraphNode " + id;
        }
    }

    private static final class RelationshipImpl implements Relationship {

        private final GraphNodeImpl start;
        private final GraphNodeImpl end;
        private final String type;

        RelationshipImpl(GraphNodeImpl start, GraphNodeImpl end, String type) {
            this.start = start;
            this.end = end;
            this.type = type;
        }

        public GraphNode getStartNode() {
            return start;
        }

        public void delete() {
            try {
                Node out = start.entry(start.getId(), "out", type, end.getId(), false);
                if (out != null) {
                    out.remove();
                }
                Node in = start.entry(end.getId(), "in", type, start.getId(), false);
                if (in != null) {
                    in.remove();
                }
            } catch (RepositoryException e) {
                throw new IllegalStateException("Unable to delete " + this, e);
            }
        }

        @Override
        public String toString() {
            return start.getId() + " -" + type + "-> " + end.getId();
        }
    }
}
