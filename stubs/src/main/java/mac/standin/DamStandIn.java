/*
 * Stand-in for the maker's DAM API, which is not available here. An asset is a dam:Asset node
 * whose renditions are nt:files below jcr:content/renditions, the uploaded file being "original".
 * A resolver adapts to an AssetManager and an asset's resource to its Asset.
 */
package mac.standin;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;
import com.day.cq.dam.api.Rendition;

import java.io.InputStream;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceWrapper;

@Component
@Service
public class DamStandIn implements AdapterFactory {

    @Property(name = "adaptables")
    static final String[] ADAPTABLES = { ResourceResolver.class.getName(), Resource.class.getName() };

    @Property(name = "adapters")
    static final String[] ADAPTERS = { AssetManager.class.getName(), Asset.class.getName() };

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Object adaptable, Class<T> type) {
        if (adaptable instanceof ResourceResolver && type == AssetManager.class) {
            final ResourceResolver resolver = (ResourceResolver) adaptable;
            return (T) new AssetManager() {
                public Asset createAsset(String path, InputStream is, String mimeType, boolean doSave) {
                    return create(resolver, path, is, mimeType, doSave);
                }
            };
        }
        if (adaptable instanceof Resource && type == Asset.class) {
            Resource resource = (Resource) adaptable;
            Node node = resource.adaptTo(Node.class);
            try {
                return node != null && node.isNodeType("dam:Asset") ? (T) new AssetImpl(resource) : null;
            } catch (RepositoryException e) {
                return null;
            }
        }
        return null;
    }

    /** Creates the asset (its folders as sling:OrderedFolder) or replaces its original. */
    private static Asset create(ResourceResolver resolver, String path, InputStream is, String mimeType, boolean doSave) {
        Session session = resolver.adaptTo(Session.class);
        try {
            String parent = path.substring(0, path.lastIndexOf('/'));
            Node folder = JcrUtils.getOrCreateByPath(parent, "sling:OrderedFolder", session);
            String name = path.substring(path.lastIndexOf('/') + 1);
            Node asset = folder.hasNode(name) ? folder.getNode(name) : folder.addNode(name, "dam:Asset");
            Node content = JcrUtils.getOrAddNode(asset, "jcr:content", "nt:unstructured");
            Node renditions = JcrUtils.getOrAddNode(content, "renditions", "nt:folder");
            Calendar now = Calendar.getInstance();
            JcrUtils.putFile(renditions, "original", mimeType, is, now);
            content.setProperty("jcr:lastModified", now);
            if (doSave) {
                session.save();
            }
            return new AssetImpl(resolver.getResource(asset.getPath()));
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to create asset " + path, e);
        }
    }

    private static final class AssetImpl implements Asset {

        private final Resource resource;

        AssetImpl(Resource resource) {
            this.resource = resource;
        }

        public String getName() {
            return resource.getName();
        }

        /** jcr:lastModified of the asset's content, or 0. */
        public long getLastModified() {
            Calendar modified = resource.getValueMap().get("jcr:content/jcr:lastModified", Calendar.class);
            return modified == null ? 0 : modified.getTimeInMillis();
        }

        public Rendition getOriginal() {
            return getRendition("original");
        }

        public Rendition getRendition(String name) {
            Resource rendition = resource.getChild("jcr:content/renditions/" + name);
            return rendition == null ? null : new RenditionImpl(rendition);
        }
    }

    private static final class RenditionImpl extends ResourceWrapper implements Rendition {

        RenditionImpl(Resource resource) {
            super(resource);
        }
    }
}
