package com.adobe.mac.core.impl;

import com.adobe.mac.core.Card;
import com.adobe.mac.core.MacException;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts Resource to Card, matching ADAPTABLE_CLASSES and ADAPTER_CLASSES. Any other adaptable or
 * type yields null.
 */
public class CardAdapterFactory implements AdapterFactory {

    private static final Logger log = LoggerFactory.getLogger(CardAdapterFactory.class);

    public static final String[] ADAPTER_CLASSES = { Card.class.getName() };

    public static final String[] ADAPTABLE_CLASSES = { Resource.class.getName() };

    @SuppressWarnings("unchecked")
    @Override
    public <AdapterType> AdapterType getAdapter(final Object adaptable, final Class<AdapterType> type) {
        if (adaptable instanceof Resource && type == Card.class) {
            try {
                return (AdapterType) new CardImpl(((Resource) adaptable));
            } catch (MacException ex) {
                return null;
            }
        } else {
            log.warn("Unable to handle adaptable {}", adaptable.getClass().getName());
        }
        return null;
    }

}
