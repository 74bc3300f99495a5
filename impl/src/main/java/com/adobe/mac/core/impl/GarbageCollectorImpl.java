/*
 * Collects JCR node identifiers marked as garbage and, on each scheduled run, deletes every marked
 * node whose ref property no longer resolves to a node. mark only records the identifier in a
 * concurrent set. run is triggered by the Sling scheduler every 300 seconds and never concurrently
 * with itself; it logs in administratively, checks each candidate, removes and saves the dangling
 * ones, and finally drops from the set the identifiers that were removed or were already gone.
 * Identifiers that fail, or that still point to a live node, stay marked and are retried on every
 * run.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.GarbageCollector;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(description = "MAC Card Garbage Collector", metatype = false, immediate = true)
@Properties({@Property(name = "scheduler.period", longValue = 300L), @Property(name = "scheduler.concurrent", boolValue = false)})
@Service
public class GarbageCollectorImpl implements GarbageCollector, Runnable {
    @Reference
    private SlingRepository repository = null;
    @Reference
    private ResourceResolverFactory resolverFactory = null;
    private static final Logger log = LoggerFactory.getLogger(GarbageCollectorImpl.class);
    // A concurrent sorted set, so mark can add identifiers while removeGarbage iterates; duplicate
    // marks collapse into one entry.
    private Set<String> identifiers = new ConcurrentSkipListSet<>();

    @Override
    public void run() {
        removeGarbage();
    }

    @Override
    public void mark(String identifier) {
        identifiers.add(identifier);
        log.debug(identifier + " added");
    }

    // Returns the identifiers that need no further work; a login failure leaves every identifier
    // marked for the next run.
    private Set<String> removeGarbage() {
        Set<String> results = new HashSet<>();
        log.debug("entering removeGarbage; " + identifiers.size() + " identifiers found");
        if (!identifiers.isEmpty()) {
            Session session = null;

            try {
                session = repository.loginAdministrative(null);

                for (String id : identifiers) {
                    try {
                        // Throws ItemNotFoundException when no node has this identifier, which is
                        // handled below as already removed.
                        Node n = session.getNodeByIdentifier(id);
                        String path;

                        try {
                            path = n.getPath();
                        } catch (RepositoryException ex) {
                            log.debug("Failed to get path for node " + id, ex);
                            path = "?";
                        }

                        javax.jcr.Property ref = null;

                        try {
                            // A missing ref property lands here as a repository error, leaving ref
                            // null so the candidate is neither removed nor unmarked.
                            ref = n.getProperty("ref");
                        } catch (RepositoryException ex) {
                            log.error("Can't obtain ref property of garbage removal candidate " + id + " (" + path + ")", ex);
                        }

                        if (ref != null) {
                            try {
                                // If this resolves, the target still exists, so the node is kept
                                // and its identifier stays marked.
                                ref.getNode();
                                log.error("attempt to garbage remove a reference that is not dangling: " + id + " (" + path + ")");
                            } catch (ItemNotFoundException expected) {
                                // the referenced node is gone, so this reference is garbage
                                try {
                                    Node pn = n.getParent();
                                    Node ppn = pn.getParent();
                                    // A card under a board's cards node also bumps the board's
                                    // jcr:lastModified. It is saved on its own so a failure can be
                                    // discarded without blocking the removal.
                                    if ("cards".equals(pn.getName()) && "jcr:content".equals(ppn.getName())) {
                                        ppn.setProperty("jcr:lastModified", Calendar.getInstance());
                                        session.save();
                                    }
                                } catch (RepositoryException ex) {
                                    log.error("updating board timestamp", ex);
                                    // Drops the unsaved timestamp change so the removal save below
                                    // does not carry it.
                                    session.refresh(false);
                                }

                                // Each removal is saved on its own, so a later failing candidate
                                // does not undo earlier ones.
                                n.remove();
                                session.save();
                                results.add(id);
                            }
                        }
                    } catch (ItemNotFoundException ex) {
                        // This catch must come before the RepositoryException one because
                        // ItemNotFoundException is its subtype; an identifier with no node counts
                        // as done.
                        log.debug("node " + id + " seems to be gone already", ex);
                        results.add(id);
                    } catch (RepositoryException ex) {
                        // A failed id is not added to the results and stays marked for the next
                        // run. Its pending changes are dropped so the next candidates can be saved.
                        log.error("deleting node " + id, ex);
                        session.refresh(false);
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

        // Only processed identifiers are removed, so identifiers marked during this run stay for
        // the next one unless they were handled here.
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

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }

    }
}
