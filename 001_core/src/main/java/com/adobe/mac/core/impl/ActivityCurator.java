package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.Activity;
import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.mac.core.Board;
import com.adobe.mac.core.BoardManager;
import com.adobe.mac.core.Card;
import com.adobe.mac.core.MacException;
import com.adobe.mac.core.MacHelper;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.SlingConstants;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.jcr.resource.JcrResourceResolverFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files each incoming activity event as a card on the board tied to the activity's stream.
 */
public class ActivityCurator implements EventHandler {

    private static final Logger log
            = LoggerFactory.getLogger(ActivityCurator.class);

    private SlingRepository repository = null;

    private JcrResourceResolverFactory resolverFactory = null;

    private ActivityManager activityManager = null;

    private BoardManager boardManager = null;
    
    private MacHelper macHelper = null;

    @SuppressWarnings("unchecked")
    public void handleEvent(Event event) {
        // String.valueOf turns a missing path property into the text "null" rather than null, so
        // curateActivity always receives a non-null string.
        final String path = String.valueOf(event.getProperty(SlingConstants.PROPERTY_PATH));
        
        log.info("Received activity event: {} on path {}", event.getTopic(),
                path);
        
        curateActivity(path);
    }

    /**
     * Works under an administrative session. The finally block logs it out on every path; if login
     * itself throws, session is still null and nothing is logged out.
     */
    private void curateActivity(String path) {
        Session session = null;
        try {
            session = repository.loginAdministrative(null);
            ResourceResolver adminResolver = resolverFactory
                    .getResourceResolver(session);
            Activity activity = activityManager.getActivity(adminResolver, path);
            
            ActivityStream as = activity.getStream();
            Board b = boardManager.getBoard(as);
            
            // A stream with no board is only logged. The session is still saved below.
            if(b == null){
            	log.error("no associated board found for " + as.getContainerResource());
            }else{
            	b.createCard(activity, activity.getActorUserId());
            }
             
            // Saves pending changes on the admin session before logout, since JCR discards unsaved
            // changes at logout.
            session.save();
        } catch (MacException ex) {
            log.error("Error while curating activity at: " + path, ex);
        } catch (RepositoryException ex) {
            log.error("Error while curating activity at: " + path, ex);
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }

    /**
     * Uses the user's board, creating it first if absent. A null primary gives a plain card;
     * otherwise a reference card points at primary. Any failure is logged and returns null.
     */
    private Card createCard(ResourceResolver resolver, String userId,
            Activity activity, Card primary) {
        try {
            Board board = boardManager.getBoard(resolver, userId, null);
            if (board == null) {
                board = boardManager.createBoard(resolver, userId, null);
            }

            return (primary == null) ? board.createCard(activity, userId)
                    : board.createReferenceCard(activity, userId, primary);
        } catch (Exception e) {
            log.error(
                    "Unable to create card for activity {} and user {} : " + e,
                    activity.getPath(), userId);
            return null;
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    /**
     * Clears the field only when the departing service is the one held, so a late unbind of a
     * replaced service keeps the newer binding.
     */
    protected void unbindRepository(SlingRepository repository) {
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
    
    protected void bindMacHelper(MacHelper macHelper){
    	this.macHelper = macHelper;
    }
    
    protected void unbindMacHelper(MacHelper helper){
    	if(this.macHelper == helper){
    		this.macHelper = null;
    	}
    }

}
