/*
 * Exposes the one bound MacHelper service through Sling adaptation. A ResourceResolver adapted to
 * MacHelper yields that service. The adapters and adaptables properties register that single
 * pairing, and the bind and unbind pair keeps the reference current as the service comes and goes.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.MacHelper;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = false)
@Service
@Property(name = "service.description", value = "MacHelper Adapter Factory")
public class MacHelperAdapterFactory implements AdapterFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(MacHelperAdapterFactory.class);

    @Property(name = "adapters")
    public static final String[] ADAPTER_CLASSES = { MacHelper.class.getName() };

    @Property(name = "adaptables")
    public static final String[] ADAPTABLE_CLASSES = { ResourceResolver.class.getName() };

    @Reference
    private MacHelper macHelper;

    @Override
    @SuppressWarnings("unchecked")
    public <AdapterType> AdapterType getAdapter(Object adaptable, Class<AdapterType> type) {
        if (adaptable instanceof ResourceResolver) {
            if (type == MacHelper.class) {
                return (AdapterType) macHelper;
            }
        }
        LOGGER.warn("Unable to handle adaptable {}", adaptable.getClass().getName());
        return null;
    }

    protected void bindMacHelper(final MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    /**
     * Clears the field only when the departing instance is the one held, so a late unbind of a
     * replaced service leaves the newer binding in place.
     */
    protected void unbindMacHelper(final MacHelper helper) {
        if (this.macHelper == helper) {
            this.macHelper = null;
        }
    }

}
