/*
 * Part of the host stand-in: the host's Oak repository in memory (Oak from sling-mock-oak), with
 * users below /home/users and groups below /home/groups as the host keeps them and user managers
 * that save their changes themselves (the host's repository does so), served as a
 * SlingRepository with the Sling resource resolver factory of sling-mock over it. Service and
 * administrative logins, and logins without credentials (Sling's own, e.g. for resource types),
 * are the admin user.
 */
package mac.host;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;

import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.apache.jackrabbit.oak.security.internal.SecurityProviderBuilder;
import org.apache.jackrabbit.oak.spi.security.ConfigurationParameters;
import org.apache.jackrabbit.oak.spi.security.user.UserConfiguration;
import org.apache.jackrabbit.oak.spi.security.user.UserConstants;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.classloader.DynamicClassLoaderManager;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.jcr.resource.internal.helper.jcr.JcrResourceProvider;
import org.apache.sling.resourceresolver.impl.ResourceAccessSecurityTracker;
import org.apache.sling.resourceresolver.impl.ResourceResolverFactoryActivator;
import org.apache.sling.resourceresolver.impl.mapping.StringInterpolationProviderImpl;
import org.apache.sling.serviceusermapping.impl.ServiceUserMapperImpl;
import org.apache.sling.testing.mock.osgi.MockEventAdmin;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.sling.NodeTypeDefinitionScanner;
import org.apache.sling.testing.mock.sling.NodeTypeMode;
import org.osgi.framework.BundleContext;

final class HostRepository implements SlingRepository {

    private final Repository repository;

    private HostRepository(Repository repository) {
        this.repository = repository;
    }

    /** Starts the repository and registers it, with the resource resolver factory over it. */
    static ResourceResolverFactory start(BundleContext bundleContext) throws RepositoryException {
        Map<String, Object> userConfig = new HashMap<String, Object>();
        userConfig.put(UserConstants.PARAM_USER_PATH, "/home/users");
        userConfig.put(UserConstants.PARAM_GROUP_PATH, "/home/groups");
        userConfig.put(UserConstants.PARAM_SUPPORT_AUTOSAVE, true);
        ConfigurationParameters users = ConfigurationParameters.of(userConfig);
        Repository oak = new Jcr(new Oak()).with(SecurityProviderBuilder.newBuilder()
                .with(ConfigurationParameters.of(UserConfiguration.NAME, users)).build()).createRepository();
        HostRepository repository = new HostRepository(oak);
        bundleContext.registerService(SlingRepository.class, repository, null);
        Session admin = repository.loginAdministrative(null);
        try {
            NodeTypeDefinitionScanner.get().register(admin, NodeTypeMode.NODETYPES_REQUIRED);
        } finally {
            admin.logout();
        }
        bundleContext.registerService(DynamicClassLoaderManager.class, () -> HostRepository.class.getClassLoader(), null);
        MockOsgi.registerInjectActivateService(JcrResourceProvider.class, bundleContext, new HashMap<String, Object>());
        Map<String, Object> mapping = new HashMap<String, Object>();
        mapping.put("user.mapping", bundleContext.getBundle().getSymbolicName() + "=[admin]");
        MockOsgi.registerInjectActivateService(ServiceUserMapperImpl.class, bundleContext, mapping);
        MockOsgi.registerInjectActivateService(ResourceAccessSecurityTracker.class, bundleContext, new HashMap<String, Object>());
        MockOsgi.registerInjectActivateService(MockEventAdmin.class, bundleContext, new HashMap<String, Object>());
        MockOsgi.registerInjectActivateService(StringInterpolationProviderImpl.class, bundleContext, new HashMap<String, Object>());
        Map<String, Object> factory = new HashMap<String, Object>();
        factory.put("resource.resolver.required.providers", "");
        factory.put("resource.resolver.required.providernames", "");
        MockOsgi.registerInjectActivateService(ResourceResolverFactoryActivator.class, bundleContext, factory);
        return bundleContext.getService(bundleContext.getServiceReference(ResourceResolverFactory.class));
    }

    public Session loginAdministrative(String workspace) throws RepositoryException {
        return repository.login(new SimpleCredentials("admin", "admin".toCharArray()), workspace);
    }

    public Session loginService(String subServiceName, String workspace) throws RepositoryException {
        // The subServiceName argument is not used, so every sub-service gets the same admin
        // session, whereas Sling's repository maps each bundle and sub-service to its own service
        // user.
        return loginAdministrative(workspace);
    }

    public Session impersonateFromService(String subServiceName, Credentials credentials, String workspace)
            throws RepositoryException {
        // The subServiceName argument is ignored and the credentials log in directly, so they must
        // pass the repository's own password check, whereas Sling's repository impersonates them
        // from the service user's session.
        return repository.login(credentials, workspace);
    }

    public String getDefaultWorkspace() {
        return "default";
    }

    public Session login() throws RepositoryException {
        return login(null, null);
    }

    public Session login(Credentials credentials) throws RepositoryException {
        return login(credentials, null);
    }

    public Session login(String workspace) throws RepositoryException {
        return login(null, workspace);
    }

    public Session login(Credentials credentials, String workspace) throws RepositoryException {
        return credentials == null ? loginAdministrative(workspace) : repository.login(credentials, workspace);
    }

    public String[] getDescriptorKeys() {
        return repository.getDescriptorKeys();
    }

    public boolean isStandardDescriptor(String key) {
        return repository.isStandardDescriptor(key);
    }

    public boolean isSingleValueDescriptor(String key) {
        return repository.isSingleValueDescriptor(key);
    }

    public Value getDescriptorValue(String key) {
        return repository.getDescriptorValue(key);
    }

    public Value[] getDescriptorValues(String key) {
        return repository.getDescriptorValues(key);
    }

    public String getDescriptor(String key) {
        return repository.getDescriptor(key);
    }
}
