/*
 * A Sling adapter factory that turns a resource into a Card. Each adaptation builds a new CardImpl
 * from the resource and the comment manager bound to this component.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.comments.CommentManager;
import com.adobe.mac.core.api.Card;
import com.adobe.mac.core.api.MacException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype=false)
@Service
@Property(name = "service.description", value = "Card Adapter Factory")
public class CardAdapterFactory implements AdapterFactory {

    private static final Logger log = LoggerFactory.getLogger(CardAdapterFactory.class);

    @Reference
    private CommentManager commentManager = null;

    /**
     * These two properties tell the adapter framework which target type and source type this
     * factory serves.
     */
    @Property(name="adapters")
    public static final String[] ADAPTER_CLASSES = { Card.class.getName() };

    @Property(name="adaptables")
    public static final String[] ADAPTABLE_CLASSES = { Resource.class.getName() };

    @SuppressWarnings("unchecked")
    public <AdapterType> AdapterType getAdapter(Object adaptable, Class<AdapterType> type) {
        // Only the Resource-to-Card pair is handled. A MacException from the constructor yields
        // null, as an unsupported request does, but without the warning.
        if (adaptable instanceof Resource && type == Card.class) {
            try {
                return (AdapterType) new CardImpl((Resource)adaptable, commentManager);
            } catch (MacException ex) {
                return null;
            }
        } else {
            // Other combinations log the adaptable's class name and fall through to return null.
            log.warn("Unable to handle adaptable {}", adaptable.getClass().getName());
        }
        return null;
    }

    protected void bindCommentManager(CommentManager commentManager) {
        this.commentManager = commentManager;
    }

    /**
     * The manager is cleared only if the instance being unbound is still the one held.
     */
    protected void unbindCommentManager(CommentManager manager) {
        if (this.commentManager == manager) {
            this.commentManager = null;
        }
    }
}
