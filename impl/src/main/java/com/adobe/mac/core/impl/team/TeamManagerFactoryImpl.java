/*
 * OSGi service that creates a new TeamManagerImpl on each call, wired to the bound repository, the
 * resolver's JCR session, a tenant id, the known roles and the event admin. Roles come from every
 * bound RoleProvider and are merged into one map keyed by id. That map is built lazily and cached
 * until a provider is bound or unbound. Locking on the providers map covers both the registry and
 * the cache, so building and invalidating never interleave.
 */
package com.adobe.mac.core.impl.team;

import com.adobe.mac.core.api.team.Role;
import com.adobe.mac.core.api.team.RoleProvider;
import com.adobe.mac.core.api.team.TeamManager;
import com.adobe.mac.core.api.team.TeamManagerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.OsgiUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.Constants;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(value = TeamManagerFactory.class)
@Reference(name="roleProvider", referenceInterface = RoleProvider.class, cardinality = ReferenceCardinality.MANDATORY_MULTIPLE, policy = ReferencePolicy.DYNAMIC)
public class TeamManagerFactoryImpl implements TeamManagerFactory {

    private static final Logger log = LoggerFactory.getLogger(TeamManagerFactoryImpl.class);

    @Reference
    private SlingRepository repository = null;

    @Reference
    private EventAdmin eventAdmin = null;

    /**
     * Keyed by service id, so two registrations of the same provider class keep separate entries.
     */
    private final Map<String, RoleProvider> providers = new HashMap<String, RoleProvider>();

    /**
     * Null means stale and is rebuilt on the next getRoles call; the map is replaced rather than
     * changed, so managers created earlier keep the map they were given.
     */
    private Map<String, Role> roles;

    @Override
    public TeamManager createTeamManager(ResourceResolver resolver, String tenantId) {
        try {
            return new TeamManagerImpl(
                    repository,
                    resolver.adaptTo(Session.class),
                    tenantId, getRoles(), eventAdmin);
        } catch (RepositoryException e) {
            log.error("Error while acquiring team manager", e);
            // Callers get null instead of an exception when construction throws
            // RepositoryException.
            return null;
        }
    }

    protected Map<String, Role> getRoles() {
        synchronized (providers) {
            if (roles == null) {
                Map<String, Role> newRoles = new HashMap<String, Role>();
                for (RoleProvider provider : providers.values()) {
                    for (Role r : provider.getRoles()) {
                        // Duplicate role ids from different providers collapse into one entry;
                        // which provider wins depends on HashMap iteration order and is not fixed.
                        newRoles.put(r.getId(), r);
                    }
                }
                roles = Collections.unmodifiableMap(newRoles);
            }
            return roles;
        }
    }

    protected void bindRoleProvider(RoleProvider provider, Map<String, Object> properties) {
        // Falls back to the provider's class name when the properties carry no service id.
        String serviceId = OsgiUtil.toString(properties.get(Constants.SERVICE_ID), provider.getClass().getName());
        synchronized (providers) {
            providers.put(serviceId, provider);
            roles = null;
        }
        log.info("bound new role provider: {}, id={}", provider.getClass().getName(), serviceId);
    }

    protected void unbindRoleProvider(RoleProvider provider, Map<String, Object> properties) {
        String serviceId = OsgiUtil.toString(properties.get(Constants.SERVICE_ID), provider.getClass().getName());
        synchronized (providers) {
            RoleProvider old = providers.remove(serviceId);
            // Drops the cache only when an entry was actually removed.
            if (old != null) {
                roles = null;
            }
        }
        log.info("unbound role provider: {}, id={}", provider.getClass().getName(), serviceId);
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        // Compares by identity, so unbinding an old instance after its replacement has been bound
        // leaves the new one in place.
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

}
