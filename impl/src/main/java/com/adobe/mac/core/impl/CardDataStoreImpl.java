/*
 * Stores card data sent as request parameters as a JCR node tree under a tenant's home. Both entry
 * points first resolve the caller's tenant through the helper and require at least one parameter
 * under the given prefix. put then gets the tenant's "carddata" folder, which an administrative
 * session creates once and grants the tenant group rep:write on. It files a new entry under
 * year/month/day folders, with overflow buckets. update instead writes into an existing node, and
 * in both cases writeNode turns each prefixed parameter into child nodes, properties or files,
 * saved through the caller's session.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.CardDataStore;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.util.AclUtil;
import com.day.text.Text;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.request.RequestParameterMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(label="Adobe MAC Card Data Store")
@Service(CardDataStore.class)
public class CardDataStoreImpl
        implements CardDataStore {

    public static final String PATTERN_CARD_DATA_PATH = "@@CARD_DATA_PATH@@";

    private static final Logger log = LoggerFactory.getLogger(CardDataStoreImpl.class);

    private static final long BUCKET_SIZE = 1000;
    private static final String STORE_NODE_NAME = "carddata";

    @Reference
    private MacHelper helper = null;

    @Reference
    private SlingRepository repository = null;

    /**
     * Returns true as soon as one parameter name starts with prefix; with an empty prefix any
     * request with at least one parameter counts as having a payload.
     */
    public boolean hasPayload(SlingHttpServletRequest request, String prefix) {
        for (Map.Entry<String, RequestParameter[]> param : request.getRequestParameterMap().entrySet()) {
            String relPath = param.getKey();
            if (relPath.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new card data node and returns its path. The tenant check runs before any write,
     * and the user session is saved only after the whole tree is written. Repository and stream
     * errors are logged and rethrown as MacException.
     */
    public String put(SlingHttpServletRequest request, String prefix)
            throws MacException {
        ResourceResolver resolver = request.getResourceResolver();
        String userId = resolver.getUserID();

        // by getting the tenant id, we implicitely test that the user is valid and has logged in.
        String tenantId = helper.getTenantId(resolver, userId);
        if (tenantId == null) {
            throw new MacException("Unable to determine tenant id for user: " + userId);
        }
        if (!hasPayload(request,prefix)) {
            throw new MacException("Request contains no payload.");
        }

        Session session = resolver.adaptTo(Session.class);
        try {
            Node storeNode = getTenantStoreNode(session, tenantId);
            Node cardDataNode = writeCardDataNode(storeNode, request.getRequestParameterMap(),prefix);
            session.save();
            String path = cardDataNode.getPath();
            log.info("Created new card data object for user {}: {}", userId, path);
            return path;
        } catch (RepositoryException e) {
            log.error("Unable to create card data", e);
            throw new MacException("unable to create card data",e);
        } catch (IOException e) {
            log.error("Unable to create card data", e);
            throw new MacException("unable to create card data",e);
        }
    }

    /**
     * Writes the prefixed parameters into the existing node at path and returns true, or false
     * when nothing exists there. The data's tenant must equal the caller's tenant, else
     * MacException; properties named in the request are overwritten and all others are kept.
     */
    public boolean update(SlingHttpServletRequest request,String prefix, String path)
            throws MacException, RepositoryException {

        ResourceResolver resolver = request.getResourceResolver();
        String userId = resolver.getUserID();

        // by getting the tenant id, we implicitely test that the user is valid and has logged in.
        String tenantId = helper.getTenantId(resolver, userId);
        if (tenantId == null) {
            throw new MacException("Unable to determine tenant id for user: " + userId);
        }
        if (!hasPayload(request,prefix)) {
            throw new MacException("Request contains no payload.");
        }
        Resource data = resolver.getResource(path);
        if (data ==null) {
            log.warn("Unable to update data. no such resource at {}",path);
            return false;
        }

        String dataTenant = helper.getTenantId(data);
        if (!tenantId.equals(dataTenant)) {
            log.error("Unable to create data. data tenant \"{}\" is not equals user tenant \"{}\"",
                    dataTenant, tenantId);
            throw new MacException("Unable to create data. no matching tenants");
        }

        try {

            Node cardDataNode = data.adaptTo(Node.class);
            writeNode(cardDataNode, request.getRequestParameterMap(), prefix);
            cardDataNode.getSession().save();

            log.info("Updated card data object for user {}: {}", userId, path);
            return true;

        } catch (RepositoryException e) {
            log.error("Unable to create card data", e);
            throw new MacException("unable to create card data",e);
        } catch (IOException e) {
            log.error("Unable to create card data", e);
            throw new MacException("unable to create card data",e);
        }
    }


    /**
     * Returns the tenant's "carddata" folder as seen by the given user session. Creation and the
     * ACL change use an administrative session, which is saved before the lookup so the folder
     * exists for the user session, and is logged out in finally on every path.
     */
    private Node getTenantStoreNode(Session session,String tenantId) throws RepositoryException {
        JackrabbitSession adminSession = null;
        try {
            adminSession = (JackrabbitSession) repository.loginAdministrative(null);
            String tenantHome = helper.getTenantHome(tenantId);
            Node homeNode =  adminSession.getNode(tenantHome);
            Node storeNode = null;
            if (!homeNode.hasNode(STORE_NODE_NAME)) {
                storeNode = homeNode.addNode(STORE_NODE_NAME, "sling:Folder");
                // store should be writeable for every group member
                UserManager uMgr = adminSession.getUserManager();
                Authorizable grp = uMgr.getAuthorizable(helper.getTenantGroupId(tenantId));
                AclUtil.setACL(adminSession, grp, storeNode.getPath(), true, new String[]{"rep:write"});
                adminSession.save();
            }
            // Looked up again through the user session rather than returning the admin node, so
            // later writes run with the user's rights.
            return session.getNode(tenantHome + "/" + STORE_NODE_NAME);
        } finally {
            if (adminSession !=null) {
                adminSession.logout();
            }
        }
    }

    /**
     * Adds an entry under storeNode/YYYY/MM/DD from the current local date, with month and day
     * zero-padded (March 7 gives .../03/07). It then writes the parameters into it. The entry is
     * named after the current time in milliseconds, which JcrUtils makes unique if that name is
     * taken.
     */
    private Node writeCardDataNode(Node storeNode, RequestParameterMap params, String prefix)
            throws RepositoryException, IOException {

        Calendar c = Calendar.getInstance();

        Node yearNode = JcrUtils.getOrAddNode(storeNode, String.valueOf(c.get(Calendar.YEAR)),"sling:Folder");
        String month = String.valueOf(c.get(Calendar.MONTH) + 1);
        month = month.length() > 1 ? month : "0" + month;
        Node monthNode = JcrUtils.getOrAddNode (yearNode,month, "sling:Folder");
        String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        day = day.length() > 1 ? day : "0" + day;
        Node dayNode = JcrUtils.getOrAddNode(monthNode,day, "sling:Folder");

        // check number of child entries
        Node parentNode = dayNode;
        NodeIterator iter =  dayNode.getNodes();
        long size = iter.getSize();
        // Walks the children only when the count is unknown (-1) or above BUCKET_SIZE; a known
        // count up to 1000 writes straight into the day folder.
        if (size < 0 || size > BUCKET_SIZE) {
            // size is not known, or larger than 1000 (due above check)
            // then we have bucketize or use the fattest bucket

            // count number of entries
            size = 0;
            int maxNum = -1;
            // Counts all children and picks the "@" bucket with the highest number. A child name
            // starting with '@' must continue with a decimal integer for parseInt. If the count
            // turns out to be at most 1000 but buckets exist, the highest bucket is still used.
            while (iter.hasNext()) {
                size++;
                Node child = iter.nextNode();
                String name = child.getName();
                if (name.charAt(0) == '@') {
                    // bucket
                    int buckNum = Integer.parseInt(name.substring(1));
                    if (buckNum > maxNum) {
                        maxNum = buckNum;
                        parentNode = child;   // new current bucket
                    }
                }
            }

            // Trace: a day folder with 1001 plain entries has maxNum -1, so "@0" is created.
            // Later, "@0" holding 999 entries is reused, and once it holds 1000, "@1" is added.
            if (size > BUCKET_SIZE) {
                // we have bucketize. create next bucket if needed
                if (maxNum <0 || numChildNodes(parentNode, BUCKET_SIZE) >=BUCKET_SIZE) {
                    parentNode = dayNode.addNode("@" + String.valueOf(maxNum + 1), "sling:Folder");
                }
            }
        }

        String name = String.valueOf(System.currentTimeMillis());

        Node proxyNode = JcrUtils.getOrCreateUniqueByPath(parentNode, name, "sling:Folder");
        writeNode(proxyNode, params, prefix);
        return proxyNode;
    }

    /**
     * Strips the prefix from each matching parameter name and treats the rest as a relative path.
     * Every segment but the last names a child node, created as sling:Folder when missing, and the
     * last names the property. Example: prefix "./" and parameter "./a/b/title" create or reuse a
     * and b and set title on b.
     */
    private void writeNode(Node proxyNode, RequestParameterMap params, String prefix)
            throws RepositoryException, IOException {
        // find the deepst node
        for (Map.Entry<String, RequestParameter[]> param : params.entrySet()) {
            String relPath = param.getKey();
            if (!relPath.startsWith(prefix)) {
                continue;
            }
            relPath = relPath.substring(prefix.length());
            String[] segs = Text.explode(relPath, '/');

            Node node = proxyNode;
            for (int i = 0; i < segs.length - 1; i++) {
                String seg = segs[i];
                // "." and ".." segments are dropped, so "a/../b" resolves to a/b under proxyNode
                // and never climbs to a parent.
                if (".".equals(seg) || "..".equals(seg)) {
                    // skip dot and dot dot
                } else if (node.hasNode(seg)) {
                    node = node.getNode(seg);
                } else {
                    node = node.addNode(seg, "sling:Folder");
                }
            }
            // handle last segment

            String name = segs[segs.length - 1];
            RequestParameter[] ps = param.getValue();

            ValueFactory vf = node.getSession().getValueFactory();
            String path = node.getPath();
            // Several values become a multi-valued string property. Several uploads under one name
            // are skipped with a warning, judged by the first value only.
            if (ps.length > 1) {
                if (!ps[0].isFormField()) {
                    // multi value. file parameters not supported
                    log.warn("multivalue file parameters not supported: {}",name);
                    continue;
                }
                Value[] values = new Value[ps.length];
                for (int i = 0; i < ps.length; i++) {
                    values[i] = vf.createValue(replaceVars(ps[i].getString(),path));
                }
                node.setProperty(name, values);

            } else if (ps[0].isFormField()) {
                node.setProperty(name, replaceVars(ps[0].getString(),path));
            } else {
                // A single upload is stored as a file child with its uploaded content type; no
                // token replacement applies to file content.
                JcrUtils.putFile (node, name, ps[0].getContentType(), ps[0].getInputStream());
            }
        }
    }

    /**
     * replace substitute vars
     * @param value the string with variables
     * @param path the card dadta node
     * @return the evaluated string
     */
    private String replaceVars(String value, String path) {
        return value.replace(PATTERN_CARD_DATA_PATH,path);
    }

    /**
     * Returns the known child count, or counts by iteration up to limit. E.g. 1500 children of
     * unknown count give 1000 for limit 1000, which is enough for the >= test in
     * writeCardDataNode.
     */
    private long numChildNodes(Node node, long limit) throws RepositoryException {
        NodeIterator iter = node.getNodes();
        if (iter.getSize() >=0) {
            return iter.getSize();
        }

        // unknown size, do the iteration
        int num = 0;
        while (iter.hasNext() && num < limit) {
            iter.nextNode();
            num++;
        }
        return num;
    }

    // bind and unbind

    protected void bindHelper(MacHelper helper) {
        this.helper = helper;
    }
    /**
     * Clears the field only if the unbound instance is the one held, so an unbind of a replaced
     * instance arriving after the new bind keeps the new one.
     */
    protected void unbindHelper(MacHelper helper) {
        if (this.helper == helper) {
            this.helper = null;
        }
    }
    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }
    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }
}
