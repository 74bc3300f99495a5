/*
 * Keeps per-user viewing state under the current user's home page in a "viewed" node. That base
 * node holds a jcr:lastModified stamp, refreshed on every write and returned as the last user
 * change. One hashed child per resource holds its viewUntil date. Any read failure yields 0.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.wcm.api.Page;

import java.security.MessageDigest;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.codec.binary.Base64;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticatedUpdatableImp extends AbstractUpdatableImp {

  /**
   * default logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticatedUpdatableImp.class);

  public AuthenticatedUpdatableImp(Resource updatableResource) throws MacException {
    super(updatableResource);
  }

  @Override
  protected long getViewUntil() {
    try {
      Node node = getResource().adaptTo(Node.class);
      Session session = node.getSession();
      String path = getSubPath();

      // A missing node or property throws, which is caught below and reported as 0, meaning no
      // stored window.
      Node userNode = session.getNode(path);
      return userNode.getProperty(PROP_LAST_VIEWED).getDate().getTimeInMillis();
    } catch (Exception e) {
      LOGGER.debug(e.getMessage(), e);
    }
    return 0;
  }

  @Override
  protected void setViewUntil(long viewUntil, boolean autoSave) {
    try {
      Node node = getResource().adaptTo(Node.class);
      Session session = node.getSession();
      String basePath = getBasePath();
      // Missing nodes are created without saving, and they persist only when autoSave triggers the
      // save below.
      Node userNode = JcrUtil.createPath(basePath, "nt:unstructured", "nt:unstructured",
          session, false);
      if ( !userNode.hasProperty("jcr:lastModified") ) {
        // The mixin is added only on the first write, detected by the property being absent.
        userNode.addMixin("mix:lastModified");
      }
      Calendar now = Calendar.getInstance();
      now.setTimeInMillis(System.currentTimeMillis());
      // This stamp is what getLastUserChange returns.
      userNode.setProperty("jcr:lastModified", now);

      String path = getSubPath();
      Node updatableViewNode = JcrUtil.createPath(path, "nt:unstructured", "nt:unstructured",
          session, false);
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(viewUntil);
      updatableViewNode.setProperty(PROP_LAST_VIEWED, c);
      if (autoSave) {
        session.save();
      }
    } catch (RepositoryException e) {
      LOGGER.debug(e.getMessage(), e);
    }
  }

  @Override
  protected long getLastUserChange() {
    String basePath = getBasePath();
    Node node = getResource().adaptTo(Node.class);
    try {
      Session session = node.getSession();
      // No base node yet means this user has never had a window written.
      if (!session.nodeExists(basePath)) {
        return 0;
      }
      Node userNode = session.getNode(basePath);
      if (!userNode.hasProperty("jcr:lastModified")) {
        return 0;
      }

      return userNode.getProperty("jcr:lastModified").getDate().getTimeInMillis();

    } catch (Exception e) {
      LOGGER.debug(e.getMessage(), e);
    }
    return 0;
  }

  private String getBasePath() {
    try {
      Resource resource = getResource();
      ResourceResolver resolver = resource.getResourceResolver();
      MacHelper macHelper = resolver.adaptTo(MacHelper.class);
      Page userHomePage = macHelper.getUserHomePage(resolver, resolver.getUserID(), false);
      return userHomePage.getPath() + "/viewed";
    } catch (Exception e) {
      // Any failure, for example no home page, yields null.
      return null;
    }
  }

  private String getSubPath() {
    Resource resource = getResource();
    try {
      MessageDigest md = MessageDigest.getInstance("SHA1");
      // SHA-1 gives 20 bytes, which Base64 encodes as 28 characters with one padding "=". After
      // the character swaps and padding removal, 27 URL-safe characters remain.
      String resourceHash = new String(Base64.encodeBase64(md.digest(resource.getPath()
          .getBytes("UTF-8"))));
      // should url safety be an issue, use urlbase64
      resourceHash = resourceHash.replace('+', '-').replace('/', '_').replace("=", "");

      // The first two hash characters form a bucket level, allowing at most 64 × 64 = 4096
      // buckets, so no single node collects every entry.
      String prefix = resourceHash.substring(0, 2);
      String path = getBasePath() + '/' + JcrUtil.escapeIllegalJcrChars(prefix) + '/'
          + JcrUtil.escapeIllegalJcrChars(resourceHash);
      LOGGER.debug("Profile Path is {} ", path);
      return path;
    } catch (Exception e) {
      LOGGER.debug(e.getMessage(), e);
    }
    // Fallback when hashing fails: the escaped full resource path placed directly under the base
    // node.
    return getBasePath() + '/' + JcrUtil.escapeIllegalJcrChars(resource.getPath());
  }

}
