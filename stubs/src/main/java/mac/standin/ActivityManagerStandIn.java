/*
 * Stand-in for the maker's activity streams service, which is not available here. A stream named
 * N of a container resource (a page, an asset, a user, a group) is the node
 * <container>/activities/N; its activities are child nodes with their object and target below
 * them. Appending saves and posts the OSGi event com/adobe/granite/activitystreams/activity/ADDED
 * with the activity's "path"; an activity's nodes get their parent's default type, so a team member
 * without node type management right may append. A user's streams are those of the user, of the resources the user
 * follows in the social graph and of the groups the user belongs to, as far as the user may read
 * them.
 */
package mac.standin;

import com.adobe.granite.activitystreams.Activity;
import com.adobe.granite.activitystreams.ActivityException;
import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityObject;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.granite.activitystreams.AggregateOptions;
import com.adobe.granite.activitystreams.MutableActivity;
import com.adobe.granite.activitystreams.MutableActivityObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
@Service
public class ActivityManagerStandIn implements ActivityManager {

    static final String TOPIC_ADDED = "com/adobe/granite/activitystreams/activity/ADDED";

    private static final String[] ACTIVITY_FIELDS = { "verb", "title", "content", "actorUserId", "published" };
    private static final String[] OBJECT_FIELDS = { "id", "objectType", "displayName", "summary", "content", "url", "authorUserId" };

    @Reference
    private SlingRepository repository;

    @Reference
    private EventAdmin eventAdmin;

    @Override
    public Activity getActivity(ResourceResolver resolver, String path) {
        Resource resource = resolver.getResource(path);
        return resource == null ? null : read(resource);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Collection<ActivityStream> listStreams(ResourceResolver resolver, String userId, AggregateOptions options) {
        Set<String> containers = new LinkedHashSet<String>();
        List<ActivityStream> streams = new ArrayList<ActivityStream>();
        try {
            Session admin = repository.loginAdministrative(null);
            try {
                UserManager um = ((JackrabbitSession) admin).getUserManager();
                Authorizable user = um.getAuthorizable(userId);
                if (user == null) {
                    return streams;
                }
                containers.add(user.getPath());
                containers.addAll(SocialGraphStandIn.related(admin, userId, "out", "following"));
                for (Iterator<Group> groups = user.memberOf(); groups.hasNext();) {
                    containers.add(groups.next().getPath());
                }
            } finally {
                admin.logout();
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to list the streams of " + userId, e);
        }
        for (String container : containers) {
            Resource activities = resolver.getResource(container + "/activities");
            if (activities != null) {
                for (Resource stream : activities.getChildren()) {
                    streams.add(new Stream(stream));
                }
            }
        }
        return streams;
    }

    @Override
    public ActivityStream getStream(Resource container, String name, boolean create) {
        String streamName = name == null ? "default" : name;
        ResourceResolver resolver = container.getResourceResolver();
        Resource stream = resolver.getResource(container.getPath() + "/activities/" + streamName);
        if (stream == null && create) {
            try {
                Session session = resolver.adaptTo(Session.class);
                Node activities = JcrUtils.getOrAddNode(session.getNode(container.getPath()), "activities", "nt:unstructured");
                activities.addNode(streamName, "nt:unstructured");
                session.save();
                stream = resolver.getResource(container.getPath() + "/activities/" + streamName);
            } catch (RepositoryException e) {
                throw new IllegalStateException("Unable to create stream " + streamName + " of " + container.getPath(), e);
            }
        }
        return stream == null ? null : new Stream(stream);
    }

    @Override
    public ActivityStream getUserStream(ResourceResolver resolver, String userId, String name, boolean create) {
        try {
            UserManager um = ((JackrabbitSession) resolver.adaptTo(Session.class)).getUserManager();
            Authorizable user = um.getAuthorizable(userId);
            Resource container = user == null ? null : resolver.getResource(user.getPath());
            return container == null ? null : getStream(container, name, create);
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to get the stream of " + userId, e);
        }
    }

    @Override
    public MutableActivity newActivity() {
        return new ActivityImpl();
    }

    /** An activity from its JSON: verb, title, content, actor.id, object, target; other keys are properties. */
    @Override
    public MutableActivity newActivity(JSONObject json) {
        ActivityImpl activity = new ActivityImpl();
        try {
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                Object value = json.get(key);
                if ("object".equals(key)) {
                    activity.object = object(json.getJSONObject(key));
                } else if ("target".equals(key)) {
                    activity.target = object(json.getJSONObject(key));
                } else if ("actor".equals(key)) {
                    activity.fields.put("actorUserId", json.getJSONObject(key).optString("id", null));
                } else if (!(value instanceof JSONObject)) {
                    (isField(key, ACTIVITY_FIELDS) ? activity.fields : activity.properties).put(key, value);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not an activity: " + json, e);
        }
        return activity;
    }

    private static ActivityObjectImpl object(JSONObject json) throws JSONException {
        ActivityObjectImpl object = new ActivityObjectImpl();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = json.get(key);
            if ("image".equals(key) && value instanceof JSONObject) {
                object.image = new ActivityObjectImpl().setProperty("url", ((JSONObject) value).optString("url", null));
            } else if (!(value instanceof JSONObject)) {
                (isField(key, OBJECT_FIELDS) ? object.fields : object.properties).put(key, value);
            }
        }
        return object;
    }

    @Override
    public MutableActivityObject newActivityObject() {
        return new ActivityObjectImpl();
    }

    private static boolean isField(String key, String[] fields) {
        for (String field : fields) {
            if (field.equals(key)) {
                return true;
            }
        }
        return false;
    }

    // ---- storage ---------------------------------------------------------------------------

    private Activity append(Resource stream, Activity activity) {
        Session session = stream.getResourceResolver().adaptTo(Session.class);
        try {
            Node streamNode = session.getNode(stream.getPath());
            String name = "a" + System.currentTimeMillis();
            for (int i = 1; streamNode.hasNode(name); i++) {
                name = "a" + System.currentTimeMillis() + "-" + i;
            }
            Node node = streamNode.addNode(name);
            node.setProperty("verb", activity.getVerb());
            node.setProperty("title", activity.getTitle());
            node.setProperty("content", activity.getContent());
            node.setProperty("actorUserId", activity.getActorUserId() != null ? activity.getActorUserId() : session.getUserID());
            node.setProperty("published", activity.getPublished() > 0 ? activity.getPublished() : System.currentTimeMillis());
            write(node, activity.getProperties());
            write(node, "object", activity.getObject());
            write(node, "target", activity.getTarget());
            session.save();
            Map<String, Object> props = new Hashtable<String, Object>();
            props.put("path", node.getPath());
            eventAdmin.postEvent(new Event(TOPIC_ADDED, props));
            return read(stream.getResourceResolver().getResource(node.getPath()));
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to append to " + stream.getPath(), e);
        }
    }

    private static void write(Node parent, String name, ActivityObject object) throws RepositoryException {
        if (object == null) {
            return;
        }
        Node node = parent.addNode(name);
        ActivityObjectImpl impl = (ActivityObjectImpl) object;
        write(node, impl.fields);
        write(node, impl.properties);
        if (impl.image != null) {
            write(node, "image", impl.image);
        }
    }

    private static void write(Node node, Map<String, Object> values) throws RepositoryException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof Number) {
                node.setProperty(e.getKey(), ((Number) e.getValue()).longValue());
            } else if (e.getValue() instanceof Boolean) {
                node.setProperty(e.getKey(), (Boolean) e.getValue());
            } else if (e.getValue() != null) {
                node.setProperty(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    private Activity read(Resource resource) {
        ActivityImpl activity = new ActivityImpl();
        activity.path = resource.getPath();
        activity.stream = resource.getParent();
        readInto(resource, activity.fields, activity.properties, ACTIVITY_FIELDS);
        Resource object = resource.getChild("object");
        activity.object = object == null ? null : readObject(object);
        Resource target = resource.getChild("target");
        activity.target = target == null ? null : readObject(target);
        return activity;
    }

    private static ActivityObjectImpl readObject(Resource resource) {
        ActivityObjectImpl object = new ActivityObjectImpl();
        readInto(resource, object.fields, object.properties, OBJECT_FIELDS);
        Resource image = resource.getChild("image");
        object.image = image == null ? null : readObject(image);
        return object;
    }

    private static void readInto(Resource resource, Map<String, Object> fields, Map<String, Object> properties,
            String[] fieldNames) {
        Node node = resource.adaptTo(Node.class);
        try {
            for (PropertyIterator it = node.getProperties(); it.hasNext();) {
                Property p = it.nextProperty();
                if (p.isMultiple() || p.getName().startsWith("jcr:")) {
                    continue;
                }
                Object value = p.getType() == javax.jcr.PropertyType.LONG ? (Object) p.getLong() : p.getString();
                (isField(p.getName(), fieldNames) ? fields : properties).put(p.getName(), value);
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to read " + resource.getPath(), e);
        }
    }

    private final class Stream implements ActivityStream {

        private final Resource resource;

        Stream(Resource resource) {
            this.resource = resource;
        }

        public String getId() {
            return resource.getPath();
        }

        public String getName() {
            return resource.getName();
        }

        public Resource getResource() {
            return resource;
        }

        public Resource getContainerResource() {
            return resource.getParent().getParent();
        }

        public Activity append(Activity activity) {
            return ActivityManagerStandIn.this.append(resource, activity);
        }

        public void delete() throws ActivityException {
            try {
                Session session = resource.getResourceResolver().adaptTo(Session.class);
                session.getNode(resource.getPath()).remove();
                session.save();
            } catch (RepositoryException e) {
                throw new ActivityException("Unable to delete stream " + resource.getPath(), e);
            }
        }

        @Override
        public String toString() {
            return "ActivityStream " + resource.getPath();
        }
    }

    private final class ActivityImpl implements MutableActivity {

        private final Map<String, Object> fields = new HashMap<String, Object>();
        private final Map<String, Object> properties = new HashMap<String, Object>();
        private ActivityObject object;
        private ActivityObject target;
        private String path;
        private Resource stream;

        public ActivityStream getStream() {
            return stream == null ? null : new Stream(stream);
        }

        public String getPath() {
            return path;
        }

        public String getActorUserId() {
            return (String) fields.get("actorUserId");
        }

        public String getVerb() {
            return (String) fields.get("verb");
        }

        public String getTitle() {
            return (String) fields.get("title");
        }

        public String getContent() {
            return (String) fields.get("content");
        }

        public long getPublished() {
            Object published = fields.get("published");
            return published == null ? 0 : Long.parseLong(String.valueOf(published));
        }

        public ActivityObject getObject() {
            return object;
        }

        public ActivityObject getTarget() {
            return target;
        }

        public ValueMap getProperties() {
            return new ValueMapDecorator(properties);
        }

        public MutableActivity setVerb(String verb) {
            fields.put("verb", verb);
            return this;
        }

        public MutableActivity setTitle(String title) {
            fields.put("title", title);
            return this;
        }

        public MutableActivity setActorUserId(String userId) {
            fields.put("actorUserId", userId);
            return this;
        }

        public MutableActivity setObject(ActivityObject object) {
            this.object = object;
            return this;
        }

        public MutableActivity setTarget(ActivityObject target) {
            this.target = target;
            return this;
        }
    }

    private static final class ActivityObjectImpl implements MutableActivityObject {

        private final Map<String, Object> fields = new HashMap<String, Object>();
        private final Map<String, Object> properties = new HashMap<String, Object>();
        private ActivityObject image;

        private String field(String name) {
            Object value = fields.get(name);
            return value == null ? null : String.valueOf(value);
        }

        public String getId() {
            return field("id");
        }

        public String getObjectType() {
            return field("objectType");
        }

        public String getDisplayName() {
            return field("displayName");
        }

        public String getSummary() {
            return field("summary");
        }

        public String getContent() {
            return field("content");
        }

        public String getURL() {
            String url = field("url");
            return url != null ? url : (String) properties.get("url");
        }

        public ActivityObject getImage() {
            return image;
        }

        public ValueMap getProperties() {
            return new ValueMapDecorator(properties);
        }

        public MutableActivityObject setId(String id) {
            fields.put("id", id);
            return this;
        }

        public MutableActivityObject setObjectType(String objectType) {
            fields.put("objectType", objectType);
            return this;
        }

        public MutableActivityObject setDisplayName(String displayName) {
            fields.put("displayName", displayName);
            return this;
        }

        public MutableActivityObject setContent(String content) {
            fields.put("content", content);
            return this;
        }

        public MutableActivityObject setAuthorUserId(String userId) {
            fields.put("authorUserId", userId);
            return this;
        }

        public ActivityObjectImpl setProperty(String name, Object value) {
            properties.put(name, value);
            return this;
        }
    }
}
