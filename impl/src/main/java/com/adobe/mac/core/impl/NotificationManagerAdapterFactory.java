/*
 * Lets a Sling resource resolver be adapted to a NotificationManager. The service properties
 * declare the one adaptable type and the one adapter type, and each call that matches both builds
 * a fresh NotificationManagerImpl bound to that resolver.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.notifications.NotificationManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.ResourceResolver;

@Component(metatype = false)
@Service
@Property(name = "service.description", value = "Notification Manager Adapter Factory")
public class NotificationManagerAdapterFactory implements AdapterFactory {

    @Property(name = "adapters")
    public static final String[] ADAPTER_CLASSES = { NotificationManager.class.getName() };

    @Property(name = "adaptables")
    public static final String[] ADAPTABLE_CLASSES = { ResourceResolver.class.getName() };

    @Override
    @SuppressWarnings("unchecked")
    public <AdapterType> AdapterType getAdapter(Object adaptable, Class<AdapterType> type) {
        // Any other adaptable or target type returns null, so adaptTo yields null for that pair.
        if (adaptable instanceof ResourceResolver && type == NotificationManager.class) {
            return (AdapterType) new NotificationManagerImpl((ResourceResolver) adaptable);
        }
        return null;
    }
}
