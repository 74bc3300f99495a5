/*
 * Stand-in for the maker's page API, which is not available here. A page is a cq:Page node with a
 * jcr:content child that records its creation (mix:created); a template is a node whose
 * jcr:content is copied into new pages. A resolver
 * adapts to a PageManager, a page resource to its Page, and a Page adapts on to its resource, its
 * node or whatever the adapter factories make of a page or of its resource.
 */
package mac.standin;

import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.Template;
import com.day.cq.wcm.api.WCMException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.adapter.SlingAdaptable;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;

@Component
@Service
public class PageStandIn implements AdapterFactory {

    @Property(name = "adaptables")
    static final String[] ADAPTABLES = { ResourceResolver.class.getName(), Resource.class.getName() };

    @Property(name = "adapters")
    static final String[] ADAPTERS = { PageManager.class.getName(), Page.class.getName() };

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Object adaptable, Class<T> type) {
        if (adaptable instanceof ResourceResolver && type == PageManager.class) {
            return (T) new Manager((ResourceResolver) adaptable);
        }
        if (adaptable instanceof Resource && type == Page.class) {
            return (T) page((Resource) adaptable);
        }
        return null;
    }

    static Page page(Resource resource) {
        if (resource == null) {
            return null;
        }
        Node node = resource.adaptTo(Node.class);
        try {
            return node != null && node.isNodeType("cq:Page") ? new PageImpl(resource) : null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    private static final class Manager implements PageManager {

        private final ResourceResolver resolver;

        Manager(ResourceResolver resolver) {
            this.resolver = resolver;
        }

        public Page getPage(String path) {
            return path == null ? null : page(resolver.getResource(path));
        }

        public Page getContainingPage(Resource resource) {
            for (Resource r = resource; r != null; r = r.getParent()) {
                Page page = page(r);
                if (page != null) {
                    return page;
                }
            }
            return null;
        }

        public Template getTemplate(final String path) {
            final Resource resource = path == null ? null : resolver.getResource(path);
            if (resource == null) {
                return null;
            }
            return new TemplateImpl(resource);
        }

        public Page create(String parentPath, String pageName, String template, String title) throws WCMException {
            Session session = resolver.adaptTo(Session.class);
            try {
                if (!session.nodeExists(parentPath)) {
                    throw new WCMException("Parent does not exist: " + parentPath);
                }
                Node parent = session.getNode(parentPath);
                String name = pageName != null && pageName.length() > 0 ? pageName
                        : JcrUtil.createValidName(title == null ? "page" : title, JcrUtil.HYPHEN_LABEL_CHAR_MAPPING, "-");
                Node pageNode = JcrUtil.createUniqueNode(parent, name, "cq:Page", session);
                Resource templateResource = template == null ? null : resolver.getResource(template + "/jcr:content");
                Node content = templateResource == null ? pageNode.addNode("jcr:content", "nt:unstructured")
                        : JcrUtil.copy(templateResource.adaptTo(Node.class), pageNode, "jcr:content");
                content.addMixin("mix:created");
                if (title != null) {
                    content.setProperty("jcr:title", title);
                }
                if (templateResource != null) {
                    content.setProperty("cq:template", template);
                }
                touch(pageNode, true, Calendar.getInstance(), false);
                session.save();
                return getPage(pageNode.getPath());
            } catch (RepositoryException e) {
                throw new WCMException("Unable to create page below " + parentPath, e);
            }
        }

        /**
         * Only the page's own cq:lastModified and cq:lastModifiedBy are set here; shallow and
         * clearRepl are ignored. In the page API, a touch that is not shallow also updates the
         * child pages, and clearRepl clears the replication status.
         */
        public void touch(Node page, boolean shallow, Calendar now, boolean clearRepl) throws WCMException {
            try {
                Node content = page.getNode("jcr:content");
                content.setProperty("cq:lastModified", now);
                content.setProperty("cq:lastModifiedBy", page.getSession().getUserID());
            } catch (RepositoryException e) {
                throw new WCMException("Unable to touch " + page, e);
            }
        }
    }

    private static final class PageImpl extends SlingAdaptable implements Page {

        private final Resource resource;

        PageImpl(Resource resource) {
            this.resource = resource;
        }

        public String getPath() {
            return resource.getPath();
        }

        public String getTitle() {
            // A page without jcr:title gets its node name as title here, unlike the page API,
            // whose getTitle gives null when no title is defined.
            return getProperties().get("jcr:title", resource.getName());
        }

        public PageManager getPageManager() {
            return resource.getResourceResolver().adaptTo(PageManager.class);
        }

        public Resource getContentResource() {
            return resource.getChild("jcr:content");
        }

        public Resource getContentResource(String relPath) {
            return resource.getChild("jcr:content/" + relPath);
        }

        public ValueMap getProperties() {
            Resource content = getContentResource();
            return content == null ? ValueMap.EMPTY : content.getValueMap();
        }

        public Iterator<Page> listChildren() {
            List<Page> children = new ArrayList<Page>();
            for (Resource child : resource.getChildren()) {
                Page page = page(child);
                if (page != null) {
                    children.add(page);
                }
            }
            return children.iterator();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T adaptTo(Class<T> type) {
            if (type == Resource.class) {
                return (T) resource;
            }
            if (type == Node.class) {
                return (T) resource.adaptTo(Node.class);
            }
            T adapted = super.adaptTo(type);
            return adapted != null ? adapted : resource.adaptTo(type);
        }

        @Override
        public String toString() {
            return "Page " + getPath();
        }
    }

    private static final class TemplateImpl extends SlingAdaptable implements Template {

        private final Resource resource;

        TemplateImpl(Resource resource) {
            this.resource = resource;
        }

        public String getPath() {
            return resource.getPath();
        }

        @Override
        public <T> T adaptTo(Class<T> type) {
            return resource.adaptTo(type);
        }
    }
}
