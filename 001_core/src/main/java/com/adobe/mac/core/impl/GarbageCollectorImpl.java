package com.adobe.mac.core.impl;

import com.adobe.mac.core.GarbageCollector;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.jcr.resource.JcrResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects node identifiers through mark and deletes those nodes when run is called, using an
 * administrative session.
 */
public class GarbageCollectorImpl implements GarbageCollector, Runnable {

    private SlingRepository repository = null;

    private JcrResourceResolverFactory resolverFactory = null;

    private static final Logger log = LoggerFactory.getLogger(GarbageCollectorImpl.class);

    // identifiers of nodes queued up for deletion; they are removed
    // when the collector runs.
    private Set<String> identifiers = new ConcurrentSkipListSet<String>();

    public GarbageCollectorImpl() {
    }

    public void run() {
        removeGarbage();
    }

    /**
     * mark may run concurrently with run. The concurrent set lets the loop iterate while
     * identifiers are added, and an identifier added too late for this pass stays queued for the
     * next run.
     */
    public void mark(String identifier) {
        identifiers.add(identifier);
        log.debug(identifier + " added");
    }

    /**
     * Each node is removed and saved on its own, so one failure does not undo the others.
     * Identifiers that fail with other repository errors, or all of them when login fails, stay
     * queued and are retried on the next run.
     */
    private Set<String> removeGarbage() {
        Set<String> results = new HashSet<String>();
        log.debug("entering removeGarbage; " + identifiers.size() + " identifiers found");
        if (!identifiers.isEmpty()) {
            Session session = null;
            try {
                session = repository.loginAdministrative(null);
                for (String id : identifiers) {
                    try {
                        Node n = session.getNodeByIdentifier(id);
                        n.remove();
                        session.save();
                        results.add(id);
                    } catch (ItemNotFoundException ex) {
                        // node has already been removed, so drop its id
                        // from our set as well
                        log.debug("node " + id + " seems to be gone already", ex);
                        // A node that no longer exists counts as done, so its identifier leaves
                        // the queue.
                        results.add(id);
                    } catch (RepositoryException ex) {
                        log.error("deleting node " + id, ex);
                    }
                }
            } catch (RepositoryException ex) {
                log.error(ex.getMessage(), ex);
            } finally {
                if (session != null) {
                    session.logout();
                }
            }
            log.debug("exiting removeGarbage; " + results.size() + " nodes removed");
        }
        // remove the successfully looked up identifiers from queue
        // so we don't attempt to process them over and over again.
        identifiers.removeAll(results);
        return results;
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindResolverFactory(JcrResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(JcrResourceResolverFactory resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }

}
