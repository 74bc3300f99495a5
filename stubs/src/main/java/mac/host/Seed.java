/*
 * Part of the host stand-in: applies a seed file the way the sign-in service would provision its
 * tenants and users, which is not available here. Tenants are created through the Sling
 * TenantManager (so the tenant customizers run); users get their password, profile properties,
 * groups and bearer token, are placed below /home/users/mac/<tenant>, own their node, and the
 * tenant's group may read the tenant's users. A user whose entry names no tenant gets the one that
 * the project's login hook (MacHelper's getTenantId(props, request)) chooses for its profile, and
 * keeps what the hook puts into the properties; a user with no tenant either way is skipped. The
 * notifications, which come from outside the project, go below the user's node. Each user's boards
 * page and feed are then made by the board manager, as the pages do on a user's first visit.
 * {"tenants": [{"id", "name", "description"}],
 *  "users": [{"id", "password", "tenant", "groups": [], "token", "profile": {name: value},
 *             "notifications": [{"description", "read"}]}],
 *  "sharedCloudUsers": [id]} (the Shared Cloud's own users, kept below /var/sharedcloud/users)
 */
package mac.host;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.ValueFactory;
import javax.jcr.security.Privilege;
import javax.servlet.http.HttpServletRequest;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.tenant.TenantManager;
import org.apache.sling.tenant.TenantProvider;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Seed {

    private static final Logger log = LoggerFactory.getLogger(Seed.class);

    private final Host host;

    Seed(Host host) {
        this.host = host;
    }

    public void apply(JSONObject seed) throws Exception {
        JSONArray tenants = seed.optJSONArray("tenants");
        for (int i = 0; tenants != null && i < tenants.length(); i++) {
            JSONObject t = tenants.getJSONObject(i);
            String id = t.getString("id");
            if (host.getService(TenantProvider.class).getTenant(id) == null) {
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("tenant.name", t.optString("name", id));
                props.put("tenant.description", t.optString("description", ""));
                host.getService(TenantManager.class).create(id, props);
            }
        }
        JSONArray users = seed.optJSONArray("users");
        List<String> seeded = new ArrayList<String>();
        Session admin = host.getRepository().loginAdministrative(null);
        try {
            UserManager um = ((JackrabbitSession) admin).getUserManager();
            ValueFactory vf = admin.getValueFactory();
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                final String id = u.getString("id");
                JSONObject profile = u.optJSONObject("profile");
                Map<String, Object> props = new HashMap<String, Object>();
                for (Iterator<String> keys = profile == null ? null : profile.keys(); keys != null && keys.hasNext();) {
                    String key = keys.next();
                    props.put("profile/" + key, profile.getString(key));
                }
                String tenant = u.has("tenant") ? u.getString("tenant") : loginTenant(props);
                if (tenant == null) {
                    log.warn("Seed user {} skipped: no tenant", id);
                    continue;
                }
                Authorizable existing = um.getAuthorizable(id);
                User user = existing != null ? (User) existing : um.createUser(id, u.getString("password"), new Principal() {
                    public String getName() {
                        return id;
                    }
                }, "mac/" + tenant);
                for (Map.Entry<String, Object> e : props.entrySet()) {
                    user.setProperty(e.getKey(), vf.createValue((String) e.getValue()));
                }
                if (u.has("token")) {
                    host.getIdentity().registerToken(id, u.getString("token"));
                    if (profile == null || !profile.has("session")) {
                        user.setProperty("profile/session", vf.createValue("/ims/session/" + id));
                    }
                }
                JSONArray groups = u.optJSONArray("groups");
                for (int j = 0; groups != null && j < groups.length(); j++) {
                    ((Group) um.getAuthorizable(groups.getString(j))).addMember(user);
                }
                JSONArray notifications = u.optJSONArray("notifications");
                for (int j = 0; notifications != null && j < notifications.length(); j++) {
                    Node notification = JcrUtils.getOrCreateByPath(user.getPath() + "/notifications/n" + j,
                            "nt:unstructured", admin);
                    notification.setProperty("description", notifications.getJSONObject(j).getString("description"));
                    notification.setProperty("read", notifications.getJSONObject(j).optBoolean("read"));
                    notification.setProperty("jcr:created", Calendar.getInstance());
                }
                admin.save();
                AccessControlUtils.addAccessControlEntry(admin, user.getPath(), user.getPrincipal(),
                        new String[] { Privilege.JCR_ALL }, true);
                Authorizable tenantGroup = um.getAuthorizable("mac-" + tenant + "-all");
                if (tenantGroup != null) {
                    AccessControlUtils.addAccessControlEntry(admin, Text.getRelativeParent(user.getPath(), 1),
                            tenantGroup.getPrincipal(), new String[] { Privilege.JCR_READ }, true);
                }
                admin.save();
                seeded.add(id);
            }
            JSONArray cloudUsers = seed.optJSONArray("sharedCloudUsers");
            for (int i = 0; cloudUsers != null && i < cloudUsers.length(); i++) {
                JcrUtils.getOrCreateByPath("/var/sharedcloud/users/" + Text.escapeIllegalJcrChars(cloudUsers.getString(i)),
                        "nt:unstructured", admin);
            }
            admin.save();
        } finally {
            admin.logout();
        }
        firstVisits(seeded);
    }

    /** The tenant that the project's login hook chooses for a user's profile properties, as at sign-in. */
    private String loginTenant(Map<String, Object> props) throws Exception {
        ServiceReference<?> ref = host.getBundleContext().getServiceReference("com.adobe.mac.core.api.MacHelper");
        if (ref == null) {
            return null;
        }
        Object helper = host.getBundleContext().getService(ref);
        return (String) helper.getClass().getMethod("getTenantId", Map.class, HttpServletRequest.class)
                .invoke(helper, props, null);
    }

    @SuppressWarnings("deprecation")
    private void firstVisits(List<String> users) throws Exception {
        ServiceReference<?> ref = host.getBundleContext().getServiceReference("com.adobe.mac.core.api.BoardManager");
        if (ref == null) {
            return;
        }
        Object boardManager = host.getBundleContext().getService(ref);
        ResourceResolver resolver = host.getResourceResolverFactory().getAdministrativeResourceResolver(null);
        try {
            for (String id : users) {
                for (String method : new String[] { "getBoardsPage", "getOrCreateFeed" }) {
                    boardManager.getClass().getMethod(method, ResourceResolver.class, String.class, boolean.class)
                            .invoke(boardManager, resolver, id, true);
                }
            }
        } finally {
            resolver.close();
        }
    }
}
