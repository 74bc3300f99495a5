/*
 * Stand-in for the maker's page notification API (base of mail builders: a text mail from a template), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.wcm.notification.email;

import com.day.cq.wcm.notification.NotificationContext;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The template of a topic is the node /etc/notification/email/&lt;event topic&gt;: each of its
 * string properties is one template entry (subject, header, message, footer, ...). The mail goes
 * to the "email" of the user's profile.
 */
public abstract class AbstractEmailBuilder implements EmailBuilder {

    private static final Logger log = LoggerFactory.getLogger(AbstractEmailBuilder.class);

    protected static final String TEMPLATE_ROOT = "/etc/notification/email/";

    protected abstract ResourceResolverFactory getResolverFactory();

    protected abstract Map<String, String> getHeaders(NotificationContext context, Event event);

    protected abstract String getSubject(NotificationContext context, Event event, Properties properties);

    protected abstract String getMessage(NotificationContext context, Event event, Properties properties);

    public Email build(NotificationContext context, Event event, String from) {
        ResourceResolver resolver = null;
        try {
            resolver = getResolverFactory().getAdministrativeResourceResolver(null);
            Resource template = resolver.getResource(TEMPLATE_ROOT + event.getTopic());
            Resource profile = resolver.getResource(context.getUser().getHomePath() + "/profile");
            if (template == null || profile == null) {
                log.error("no mail template for {} or no profile for {}", event.getTopic(), context.getUser().getID());
                return null;
            }
            Properties properties = new Properties();
            for (Map.Entry<String, Object> entry : template.adaptTo(ValueMap.class).entrySet()) {
                if (entry.getValue() instanceof String) {
                    properties.put(entry.getKey(), entry.getValue());
                }
            }
            Email email = new SimpleEmail();
            email.setFrom(from);
            email.addTo(profile.adaptTo(ValueMap.class).get("email", String.class));
            email.setSubject(getSubject(context, event, properties));
            email.setMsg(getMessage(context, event, properties));
            for (Map.Entry<String, String> header : getHeaders(context, event).entrySet()) {
                email.addHeader(header.getKey(), header.getValue());
            }
            return email;
        } catch (EmailException e) {
            log.error("could not build mail", e);
        } catch (org.apache.sling.api.resource.LoginException e) {
            log.error("could not read the mail template", e);
        } finally {
            if (resolver != null) {
                resolver.close();
            }
        }
        return null;
    }
}
