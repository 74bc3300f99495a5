/*
 * Stand-in for the maker's externalizer, which is not available here: the absolute URL of a path
 * for a domain, from the configured "externalizer.domains" entries "<domain> <base URL>".
 */
package mac.standin;

import com.day.cq.commons.Externalizer;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.PropertiesUtil;

@Component
@Service
public class ExternalizerStandIn implements Externalizer {

    private final Map<String, String> domains = new HashMap<String, String>();

    @Activate
    protected void activate(Map<String, Object> properties) {
        for (String entry : PropertiesUtil.toStringArray(properties.get("externalizer.domains"), new String[0])) {
            String[] parts = entry.trim().split("\\s+", 2);
            if (parts.length == 2) {
                domains.put(parts[0], parts[1].replaceAll("/$", ""));
            }
        }
    }

    @Override
    public String externalLink(ResourceResolver resolver, String domain, String path) {
        String base = domains.get(domain);
        if (base == null) {
            throw new IllegalArgumentException("No externalizer domain configured: " + domain);
        }
        return base + path;
    }
}
