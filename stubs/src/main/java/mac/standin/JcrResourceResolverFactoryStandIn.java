/*
 * Stand-in for the old Sling service that made a resource resolver from a JCR session (gone from
 * today's Sling): it hands the session to the Sling resource resolver factory.
 */
package mac.standin;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.resource.JcrResourceResolverFactory;

@Component
@Service
public class JcrResourceResolverFactoryStandIn implements JcrResourceResolverFactory {

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Override
    public ResourceResolver getResourceResolver(Session session) {
        Map<String, Object> authInfo = new HashMap<String, Object>();
        authInfo.put("user.jcr.session", session);
        try {
            return resolverFactory.getResourceResolver(authInfo);
        } catch (LoginException e) {
            throw new IllegalStateException("Unable to get a resolver for " + session.getUserID(), e);
        }
    }
}
