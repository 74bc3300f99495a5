/*
 * Stand-in for the maker's comments service, which is not available here. The comments of a
 * target resource are the child nodes of its "comments" node, each with its message, author,
 * annotation data and creation time; the collection keeps the time of its last change. Nodes get
 * their parent's default type, so adding them needs no node type management right. Nothing is
 * saved here: the callers save.
 */
package mac.standin;

import com.adobe.granite.comments.Comment;
import com.adobe.granite.comments.CommentCollection;
import com.adobe.granite.comments.CommentManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

@Component
@Service
public class CommentManagerStandIn implements CommentManager {

    private static final String COMMENTS = "comments";

    @Override
    public <C extends CommentCollection> C getCollection(Resource target, Class<C> type) {
        Node node = target.adaptTo(Node.class);
        try {
            return node != null && node.hasNode(COMMENTS) ? type.cast(new Collection(target)) : null;
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to read the comments of " + target.getPath(), e);
        }
    }

    @Override
    public <C extends CommentCollection> C createCollection(Resource target, Class<C> type) {
        try {
            Node comments = target.adaptTo(Node.class).addNode(COMMENTS);
            comments.setProperty("jcr:lastModified", Calendar.getInstance());
            return type.cast(new Collection(target));
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to create the comments of " + target.getPath(), e);
        }
    }

    private static final class Collection implements CommentCollection {

        private final Resource target;

        Collection(Resource target) {
            this.target = target;
        }

        private Node node() throws RepositoryException {
            return target.adaptTo(Node.class).getNode(COMMENTS);
        }

        public Resource getTarget() {
            return target;
        }

        /** Oldest first. */
        public List<Comment> getCommentList() {
            List<Comment> comments = new ArrayList<Comment>();
            Resource collection = target.getChild(COMMENTS);
            for (Resource child : collection.getChildren()) {
                comments.add(new CommentImpl(child.getPath(), child.getValueMap()));
            }
            Collections.sort(comments, (a, b) -> a.getCreated().compareTo(b.getCreated()));
            return comments;
        }

        public Comment addComment(String message, String author, String annotationData) {
            try {
                Node collection = node();
                String name = "c" + System.currentTimeMillis();
                for (int i = 1; collection.hasNode(name); i++) {
                    name = "c" + System.currentTimeMillis() + "-" + i;
                }
                Calendar now = Calendar.getInstance();
                Node comment = collection.addNode(name);
                comment.setProperty("message", message);
                comment.setProperty("author", author);
                comment.setProperty("created", now);
                if (annotationData != null) {
                    comment.setProperty("annotationData", annotationData);
                }
                collection.setProperty("jcr:lastModified", now);
                return new CommentImpl(comment.getPath(), message, author, now);
            } catch (RepositoryException e) {
                throw new IllegalStateException("Unable to comment on " + target.getPath(), e);
            }
        }

        public Calendar getLastModified() {
            Resource collection = target.getChild(COMMENTS);
            return collection == null ? null : collection.getValueMap().get("jcr:lastModified", Calendar.class);
        }
    }

    private static final class CommentImpl implements Comment {

        private final String path;
        private final String message;
        private final String author;
        private final Calendar created;

        CommentImpl(String path, String message, String author, Calendar created) {
            this.path = path;
            this.message = message;
            this.author = author;
            this.created = created;
        }

        CommentImpl(String path, ValueMap props) {
            this(path, props.get("message", ""), props.get("author", ""), props.get("created", Calendar.class));
        }

        public String getPath() {
            return path;
        }

        public String getMessage() {
            return message;
        }

        public String getAuthorName() {
            return author;
        }

        public Calendar getCreated() {
            return created;
        }
    }
}
