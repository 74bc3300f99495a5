/*
 * Once per scheduler run, measures each tenant folder under a configured DAM root, adding up asset
 * bytes and counts, and emails an HTML report when any tenant goes over a size or count limit.
 * activate reads the settings, parses the recipients, and disables the component when no address
 * parses. Each run opens an administrative resolver and closes it afterwards.
 * generateAndSendReport totals every tenant with walkRecursive and puts it in either the exceeded
 * list or the other list. sendReport then builds the tables with addTenantTable and hands the mail
 * to the gateway.
 */
package com.adobe.mac.core.impl;

import com.day.cq.mailer.MessageGateway;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.io.FileUtils;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.OsgiUtil;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to check all tenant DAM assets size and count.
 */
@Component(immediate = true, metatype = true, label = "Adobe MAC DAM Volume Checker")
@Service(value = Runnable.class)
@Properties({
        // Run once a day at midnight
        @Property(name = "scheduler.expression", value = "0 0 0 * * ?"),
        @Property(name = "scheduler.concurrent", boolValue = false, propertyPrivate = true),
})
public class DAMVolumeChecker implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DAMVolumeChecker.class);

    // Default content path
    public static final String DAM_ROOT_PATH_DEFAULT = "/content/dam/mac/";
    @Property(DAM_ROOT_PATH_DEFAULT)
    public static final String DAM_ROOT_PATH = "damRootPath";

    // Default size threshold of 500 MB
    public static final int SIZE_THRESHOLD_DEFAULT = 500;
    // Configured in megabytes and turned into bytes in activate; a value of zero or below switches
    // the size check off, because the check also needs the limit to be greater than zero.
    @Property(intValue = SIZE_THRESHOLD_DEFAULT,
            description = "Assets size threshold limit per Tenant in MB")
    public static final String SIZE_THRESHOLD = "sizeThreshold";

    // Default count threshold of 1000
    public static final int COUNT_THRESHOLD_DEFAULT = 1000;
    // A value of zero or below switches the count check off, in the same way as the size limit.
    @Property(intValue = COUNT_THRESHOLD_DEFAULT,
            description = "Assets count threshold limit per Tenant")
    public static final String COUNT_THRESHOLD = "countThreshold";

    // Report recipients
    @Property(unbounded = PropertyUnbounded.ARRAY)
    public static final String RECIPIENTS = "recipients";

    @Reference
    private ResourceResolverFactory resolverFactory = null;

    // Dynamic reference, so the gateway can be swapped while the component stays active, through
    // bindEmailGateway and unbindEmailGateway.
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private MessageGateway<Email> emailGateway = null;

    // Current configuration
    private String damRootPath;
    // Held in bytes as a long: the default 500 MB becomes 524,288,000.
    private long sizeThreshold;
    private int countThreshold;
    private List<InternetAddress> recipients;

    @Activate
    protected void activate(ComponentContext context) {
        Dictionary<?, ?> properties = context.getProperties();
        damRootPath = OsgiUtil.toString(properties.get(DAM_ROOT_PATH), DAM_ROOT_PATH_DEFAULT);
        // The 1024L literal makes the multiplication use long arithmetic; 4096 MB gives
        // 4,294,967,296 bytes, which would overflow an int.
        sizeThreshold = 1024L * 1024 * OsgiUtil.toInteger(properties.get(SIZE_THRESHOLD), SIZE_THRESHOLD_DEFAULT);
        countThreshold = OsgiUtil.toInteger(properties.get(COUNT_THRESHOLD), COUNT_THRESHOLD_DEFAULT);
        // Rebuilt on each activation, so a new configuration does not keep old addresses.
        recipients = new ArrayList<InternetAddress>();

        // The guard on the next line handles a null result, for example when no recipients are
        // configured.
        String[] rcpts = OsgiUtil.toStringArray(properties.get(RECIPIENTS));
        if (rcpts != null) for (String recipient : rcpts) {
            try {
                recipients.add(new InternetAddress(recipient));
            } catch (AddressException e) {
                // A bad address is logged and skipped; the valid ones are kept.
                LOGGER.error("Illegal recipient address: {}", recipient);
            }
        }

        // if no recipients: disable service
        if (recipients.isEmpty()) {
            // The component disables itself by its own component name when nothing parsed, so an
            // empty or fully invalid recipient list stops the service.
            String pid = (String) properties.get("component.name");
            context.disableComponent(pid);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        ResourceResolver resolver = null;
        try {
            // Administrative resolver with no authentication info; if login fails, the error is
            // logged and no report is made for this run.
            resolver = resolverFactory.getAdministrativeResourceResolver(null);
            generateAndSendReport(resolver);
        } catch (LoginException e) {
            LOGGER.error("Cannot login to repository, hence no DAM volume report.", e);
        } finally {
            // Closed in finally, so the resolver is released whether the report succeeds or
            // throws.
            if (resolver != null) resolver.close();
        }
    }

    /**
     * Generate tenant asset volume report and send to configured recipients.
     * @param resolver Resource resolver
     */
    private void generateAndSendReport(ResourceResolver resolver) {
        LOGGER.info("Generate DAM volume report.");
        List<TenantResult> exceededTenants = new ArrayList<TenantResult>();
        List<TenantResult> otherTenants = new ArrayList<TenantResult>();
        // Start time for the generation time, which is shown in the log and the report.
        long start = System.currentTimeMillis();

        // request resource for DAM root path
        Resource damRoot = resolver.getResource(damRootPath);
        if (damRoot == null) {
            LOGGER.error("DAM root path not found: {}", damRootPath);
            // A missing root ends the run with no mail.
            return;
        }

        // list DAM tenant child resources
        Iterator<Resource> damTenants = damRoot.listChildren();
        // Each direct child of the root counts as one tenant and goes into exactly one of the two
        // lists.
        while (damTenants.hasNext()) {
            Resource damTenant = damTenants.next();
            TenantResult tenant = new TenantResult();
            tenant.name = damTenant.getName();
            try {
                Node damTenantNode = damTenant.adaptTo(Node.class);
                walkRecursive(damTenantNode, tenant);
                LOGGER.info("Tenant [{}] DAM size: {}, Assets count: {}", new Object[] {
                    tenant.name, sizeString(tenant.size), tenant.count});
            } catch (RepositoryException e) {
                // The totals gathered before the failure are kept; the tenant is still sorted into
                // a list, and its error is shown in the report.
                tenant.error = e;
                LOGGER.error("Error while calculating tenant [" + tenant.name + "] DAM size:", e);
            }

            // check assets size and count thresholds
            if ((sizeThreshold > 0 && tenant.size > sizeThreshold) ||
                (countThreshold > 0 && tenant.count > countThreshold)) {
                // Going over either limit is enough, and both checks are strictly greater than:
                // with the default count limit, 1000 assets stays under it and 1001 goes over.
                exceededTenants.add(tenant);
            } else {
                otherTenants.add(tenant);
            }
        }

        // send report
        long duration = (System.currentTimeMillis() - start) / 1000;
        // Integer division rounds down, so a run of 1999 ms is reported as 1 second.
        LOGGER.info("Generation time: {} seconds", duration);
        // Mail goes out only when at least one tenant goes over a limit; otherwise the results are
        // only logged.
        if (!exceededTenants.isEmpty()) {
            sendReport(exceededTenants, otherTenants, duration);
        } else {
            LOGGER.info("Don't send report because no tenant exceeded limit.");
        }
    }

    private void sendReport(List<TenantResult> exceededTenants, List<TenantResult> otherTenants, long duration) {
        final String subject = "DAM Volume Report";
        StringBuilder report = new StringBuilder();
        report.append("<html><head><style>body{font-family:'Adobe Clean';}th{text-align:left;}th,td{padding:0 0.5em;}</style></head><body>");
        report.append("<h2>").append(subject).append("</h2>");
        // Medium English date style, formatted in the JVM's default time zone.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH); 

        // add information
        report.append("<table>")
                .append("<tr><th>Report date:</th><td>").append(dateFormat.format(new Date())).append("</td></tr>")
                .append("<tr><th>Generation time:</th><td>").append(duration).append(" seconds").append("</td></tr>")
                .append("<tr><th>Size threshold:</th><td>").append(sizeThreshold>0 ? sizeString(sizeThreshold) : "disabled").append("</td></tr>")
                .append("<tr><th>Count threshold:</th><td>").append(countThreshold>0 ? countThreshold : "disabled").append("</td></tr>")
                .append("</table>");

        // sort and add tenants
        addTenantTable(report, "Exceeded Tenants", exceededTenants);
        // Each call sorts its list in place before writing the rows.
        addTenantTable(report, "Other Tenants", otherTenants);
        report.append("</body></html>");

        // send report
        try {
            LOGGER.info("Send DAM volume report to: {}", recipients);
            // The body is given as HTML through setContent with the text/html type and UTF-8
            // charset.
            Email email = new SimpleEmail();
            email.setTo(recipients);
            email.setSubject(subject);
            email.setCharset("UTF-8");
            email.setContent(report.toString(), "text/html");
            // A send failure is logged and not retried; the next try is the next scheduled run.
            emailGateway.send(email);
        } catch (EmailException e) {
            LOGGER.error("Error while sending DAM volume report.", e);
        }
    }

    private void addTenantTable(StringBuilder report, String title, List<TenantResult> tenants) {
        // Sorts the caller's list itself, largest size first, following TenantResult.compareTo.
        Collections.sort(tenants);
        report.append("<h3>").append(title).append("</h3>");
        report.append("<html><table><tr><th>Tenant</th><th>Assets Size</th><th>Assets Count</th><th></th></tr>");
        for (TenantResult tenant: tenants) {
            // The last column shows the exception's string form when measuring the tenant failed,
            // and is empty otherwise.
            report.append("<tr><td>").append(tenant.name).append("</td><td>")
                    .append(sizeString(tenant.size)).append("</td><td>")
                    .append(tenant.count).append("</td><td>")
                    .append(tenant.error!=null ? "Error: "+tenant.error : "").append("</td></tr>");
        }
        report.append("</table></html>");
    }

    /**
     * List all child nodes recursively and sum up all asset sizes and count using rendition original file size.
     *
     * @param node       parent node
     * @param result     tenant result object
     * @throws RepositoryException in case of JCR error
     */
    private void walkRecursive(Node node, TenantResult result) throws RepositoryException {
        // Only nt:folder children are walked into. Assets and files are measured and counted but
        // not walked into, and nodes of any other type are skipped together with their subtrees.
        // dam:Asset is checked first, so an asset is always measured by its original rendition.
        for (NodeIterator nodes = node.getNodes(); nodes.hasNext(); ) {
            Node childNode = nodes.nextNode();
            try {
                if (childNode.isNodeType("dam:Asset")) {
                    // Only the original rendition counts toward the size; other renditions are
                    // left out.
                    result.size += getAssetSize(childNode);
                    ++result.count;
                } else if (childNode.isNodeType("nt:file")) {
                    result.size += getFileSize(childNode);
                    ++result.count;
                } else if (childNode.isNodeType("nt:folder")) {
                    walkRecursive(childNode, result);
                }
            } catch (RepositoryException e) {
                // An error on one child is logged and the loop moves on to the next sibling; an
                // error from listing this node's own children goes up to the caller.
                LOGGER.error("Error while determining file size: " + childNode.getPath(), e);
            }
        }
    }

    /**
     * Returns original rendition file size.
     *
     * @param file asset file node
     * @return file size in bytes
     */
    private long getAssetSize(Node file) throws RepositoryException {
        // Relative property path from the asset node; a missing original rendition counts as 0
        // bytes, but the asset is still counted.
        try {
            // asset original rendition
            return file.getProperty("jcr:content/renditions/original/jcr:content/jcr:data").getLength();
        } catch (PathNotFoundException e) {
            return 0;
        }
    }

    /**
     * Returns file content size.
     *
     * @param file file node
     * @return file size in bytes
     */
    private long getFileSize(Node file) throws RepositoryException {
        try {
            // A missing jcr:content or jcr:data counts as 0 bytes, but the file is still counted.
            return file.getProperty("jcr:content/jcr:data").getLength();
        } catch (PathNotFoundException e) {
            return 0;
        }
    }

    /**
     * Format size in bytes to a human readable string.
     *
     * @param size in bytes
     * @return size string
     */
    private static String sizeString(long size) {
        // Rounds down to whole units, so 1,572,864 bytes shows as "1 MB".
        return FileUtils.byteCountToDisplaySize(size);
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        // Clears the field only when the instance being unbound is the one held, so a late unbind
        // of an old factory does not wipe out a newer one.
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }

    protected void bindEmailGateway(MessageGateway emailGateway) {
        this.emailGateway = emailGateway;
    }

    protected void unbindEmailGateway(MessageGateway emailGateway) {
        // Same check as for the resolver factory, so that a newer gateway survives the unbind of
        // an older one.
        if (this.emailGateway == emailGateway) {
            this.emailGateway = null;
        }
    }

    /**
     * Tenant result object.
     */
    private static class TenantResult implements Comparable<TenantResult>
    {
        /**
         * Fields are read and written directly by the outer class; size is in bytes, and error
         * stays null unless measuring failed.
         */
        private String name;
        private long size;
        private int count;
        private Exception error;

        @Override
        public int compareTo(TenantResult tenantResult) {
            // Compares the other tenant's size against this one, which gives descending order:
            // sizes 10, 30, 20 sort to 30, 20, 10, and equal sizes keep their order because
            // Collections.sort is stable.
            return Long.valueOf(tenantResult.size).compareTo(size);
        }
    }
}
