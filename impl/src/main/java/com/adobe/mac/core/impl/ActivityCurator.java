/*
 * Handles activity-added events. For each event it opens an administrative JCR session, loads the
 * activity at the event's path, and for a "share" verb creates a card, credited to the actor, on
 * the board tied to the activity's stream. The session is logged out in every case. The
 * bind/unbind pairs maintain the service references.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.Activity;
import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.mac.core.api.Board;
import com.adobe.mac.core.api.BoardManager;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.jcr.resource.JcrResourceResolverFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for added activities, and acts on "share" activities by
 * adding the shared resource as a card.
 *
 */

@Component (metatype = false, immediate = true)
@Property(name = EventConstants.EVENT_TOPIC, value = "com/adobe/granite/activitystreams/activity/ADDED")
@Service(EventHandler.class)
public class ActivityCurator
    implements EventHandler {

  private static final Logger log = LoggerFactory.getLogger(ActivityCurator.class);

  @Reference private SlingRepository repository = null;
  @Reference private JcrResourceResolverFactory resolverFactory = null;
  @Reference private ActivityManager activityManager = null;
  @Reference private BoardManager boardManager = null;
  @Reference private MacHelper macHelper = null;



  public void handleEvent(Event event) {

    // String.valueOf turns a missing property into the text "null" instead of throwing.
    String path = String.valueOf(event.getProperty("path"));

    log.info("Received activity event: {} on path {}", event.getTopic(), path);

    curateActivity(path);
  }

  /**
   * Curate an activity that was added in the site messages when somebody picks up a shared resource.
   *
   * @param path the path to the activity.
   */
  private void curateActivity(String path) {

    Session session = null;
    try {
      // Passing null logs into the default workspace, and the resolver below wraps this same
      // session.
      session = repository.loginAdministrative(null);
      ResourceResolver adminResolver = resolverFactory.getResourceResolver(session);

      Activity activity = activityManager.getActivity(adminResolver, path);
      // is this a share verb?
      if ("share".equals(activity.getVerb())) {
        ActivityStream as = activity.getStream();
        Board b = boardManager.getBoard(as);
        // A stream with no board is only logged, and the session is still saved afterwards.
        if (b == null) {
          log.error("no associated board found for " + as.getContainerResource());
        } else {
          b.createCard(activity, activity.getActorUserId());
        }
        // Persists whatever createCard wrote through the resolver built on this session.
        session.save();

      } else {
        log.debug("Unhandled activity verb: {} of {}", activity.getVerb(), activity.getPath());
      }
    } catch (MacException ex) {
      log.error("Error while curating activity at: " + path, ex);
    } catch (RepositoryException ex) {
      log.error("Error while curating activity at: " + path, ex);
    } finally {
      // The session is null when login itself failed, so there is nothing to log out.
      if (session != null) {
        session.logout();
      }
    }
  }

  protected void bindRepository(SlingRepository repository) {
    this.repository = repository;
  }

  protected void unbindRepository(SlingRepository repository) {
    // Clears the field only if the departing service is the one held, so unbinding an already
    // replaced service keeps the newer one.
    if (this.repository == repository) {
      this.repository = null;
    }
  }

  protected void bindResolverFactory(JcrResourceResolverFactory resolverFactory) {
    this.resolverFactory = resolverFactory;
  }

  protected void unbindResolverFactory(JcrResourceResolverFactory factory) {
    if (this.resolverFactory == factory) {
      this.resolverFactory = null;
    }
  }

  protected void bindActivityManager(ActivityManager activityManager) {
    this.activityManager = activityManager;
  }

  protected void unbindActivityManager(ActivityManager manager) {
    if (this.activityManager == manager) {
      this.activityManager = null;
    }
  }

  protected void bindBoardManager(BoardManager boardManager) {
    this.boardManager = boardManager;
  }

  protected void unbindBoardManager(BoardManager manager) {
    if (this.boardManager == manager) {
      this.boardManager = null;
    }
  }

  protected void bindMacHelper(MacHelper macHelper) {
    this.macHelper = macHelper;
  }

  protected void unbindMacHelper(MacHelper helper) {
    if (this.macHelper == helper) {
      this.macHelper = null;
    }
  }
}
