/*
 * Stand-in for the old Sling resource resolver factory that wrapped an existing JCR session. It
 * is gone from the Sling JCR resource bundle of today, so only this type is written here.
 */
package org.apache.sling.jcr.resource;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

public interface JcrResourceResolverFactory {

    /** A resolver working through the given session, which stays open when it is closed. */
    ResourceResolver getResourceResolver(Session session);
}
