/*
 * Host stand-in part: lives in the OSGi mock's package to reach its component context. It
 * activates a component as MockOsgi.registerInjectActivateService does, but honours
 * ComponentContext.disableComponent: a component that disables itself while it activates
 * registers no services.
 */
package org.apache.sling.testing.mock.osgi;

import java.util.Dictionary;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentConstants;

public final class HostActivation {

    private HostActivation() {
    }

    /** Activates the component; null when it disabled itself. */
    public static Object registerInjectActivateService(Class<?> type, BundleContext bundleContext) {
        ServiceReference<ConfigurationAdmin> ref = bundleContext.getServiceReference(ConfigurationAdmin.class);
        Map<String, Object> properties = MapMergeUtil.propertiesMergeWithOsgiMetadata(type,
                ref == null ? null : bundleContext.getService(ref), (Map<String, Object>) null);
        final Set<String> disabled = new HashSet<String>();
        MockComponentContext context = new MockComponentContext((MockBundleContext) bundleContext, properties, null) {
            @Override
            public void disableComponent(String name) {
                disabled.add(name);
            }
        };
        Object component = OsgiServiceUtil.activateInjectServices(type, context);
        if (disabled.contains(properties.get(ComponentConstants.COMPONENT_NAME))) {
            OsgiServiceUtil.activateDeactivate(component, context, false);
            return null;
        }
        Set<String> services = OsgiMetadataUtil.getMetadata(type).getServiceInterfaces();
        if (!services.isEmpty()) {
            Dictionary<String, Object> serviceProperties = MapUtil.toDictionary(properties);
            bundleContext.registerService(services.toArray(new String[0]), component, serviceProperties);
        }
        return component;
    }
}
