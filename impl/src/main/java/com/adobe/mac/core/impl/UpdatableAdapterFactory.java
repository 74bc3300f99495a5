/*
 * Registers with Sling as an adapter factory that turns a Resource into an Updatable, choosing the
 * implementation by the user of the resource's resolver.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.Updatable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = false)
@Service
@Property(name = "service.description", value = "Updatable Adapter Factory")
public class UpdatableAdapterFactory implements AdapterFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdatableAdapterFactory.class);

    /**
     * These service properties tell Sling which adaptable and adapter class names to route to this
     * factory.
     */
    @Property(name = "adapters")
    public static final String[] ADAPTER_CLASSES = {Updatable.class.getName()};

    @Property(name = "adaptables")
    public static final String[] ADAPTABLE_CLASSES = {Resource.class.getName()};

    @Override
    public <AdapterType> AdapterType getAdapter(Object adaptable, Class<AdapterType> type) {
        if (adaptable instanceof Resource && type == Updatable.class) {
            try {
                Resource resource = (Resource) adaptable;
                ResourceResolver resourceResolver = resource.getResourceResolver();
                String userId = resourceResolver.getUserID();
                // A user id of exactly "anonymous" gets AnonymousUpdatableImpl; any other id, null
                // included, gets AuthenticatedUpdatableImp.
                if ("anonymous".equals(userId)) {
                    return (AdapterType) new AnonymousUpdatableImpl(resource);
                } else {
                    return (AdapterType) new AuthenticatedUpdatableImp(resource);
                }
            } catch (MacException ex) {
                // A MacException from either constructor is logged and the method falls through to
                // return null, which is what adaptTo callers then receive.
                LOGGER.warn(ex.getMessage(), ex);
            }
        } else {
            LOGGER.warn("Unable to handle adaptable {}", adaptable.getClass().getName());
        }
        return null;
    }
}
