/*
 * Classifies a repository resource, when the object is built, as newly created, recently modified
 * or old, using five-minute windows, and decides whether the current viewer's one-minute viewing
 * window still has to be written. The constructor reads the node's creation time, the newest
 * modification time of the node and its direct children, and the stored view-until time from a
 * subclass hook. From these it derives a ViewState and a slash-separated trace string. markViewed
 * later writes the window through setViewUntil, only when the constructor flagged it.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.Updatable;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUpdatableImp implements Updatable {

  private static final String LOG_CREATED = "/created";
  private static final String LOG_MODIFIED = "/modified";
  private static final String LOG_OLD = "/old";
  private static final String LOG_STOP = "/stop";
  private static final String LOG_SET_UNTIL = "/setUntil";


  public static final String PROP_LAST_VIEWED = "viewUntil";

  private static final long TTL_MODIFICATION = 5 * 60 * 1000; // 5 minutes
  private static final long TTL_VIEWING = 1 * 60 * 1000; // 1 minute

  /**
   * default logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractUpdatableImp.class);

  private String state;
  private Resource resource;
  private boolean updateViewed;
  private ViewState viewState;
  private long now;
  private long lastUserChange;

  protected abstract long getViewUntil();

  protected abstract void setViewUntil(long viewUntil, boolean autoSave);

  protected abstract long getLastUserChange();

  public AbstractUpdatableImp(Resource updatableResource) throws MacException {


    resource = updatableResource;
    Node node = resource.adaptTo(Node.class);
    viewState = ViewState.NONE;
    now = System.currentTimeMillis();
    // Defaults to now, so a node without jcr:created reads as zero milliseconds old and is classed
    // as new.
    long created = now;
    try{
      created = node.getProperty("jcr:created").getDate().getTimeInMillis();
    } catch (Exception e) {
      LOGGER.debug(e.getMessage(), e);
    }
    // Depth 1 covers the node itself and its immediate children only.
    long lastModified = getLastModified(node, 1);
    long viewUntil = getViewUntil();
    updateViewed = false;
    StringBuilder stateLog = new StringBuilder();

    // Example: created two minutes ago with no stored window (0 < created), so the state becomes
    // NEW, viewUntil becomes now plus 60000, and the trace is "/created/setUntil".
    if ((now - created) < TTL_MODIFICATION) { // new
      viewState = ViewState.NEW;
      stateLog.append(LOG_CREATED);
      if (viewUntil < created) {
        updateViewed = true;
        viewUntil = now + TTL_VIEWING;
        stateLog.append(LOG_SET_UNTIL);
      }
    } else if ((now - lastModified) < TTL_MODIFICATION) {
      viewState = ViewState.UPDATE;
      stateLog.append(LOG_MODIFIED);
      if (viewUntil < lastModified) {
        updateViewed = true;
        viewUntil = now + TTL_VIEWING;
        stateLog.append(LOG_SET_UNTIL);
      }
    } else {
      stateLog.append(LOG_OLD);
    }

    // Zero means no stored window, so stop is skipped. Example: modified three minutes ago, with a
    // window that ended two minutes ago, gives "/modified/stop" and NONE.
    if (viewUntil != 0 && now > viewUntil) {

      viewState = ViewState.NONE;
      stateLog.append(LOG_STOP);
    }

    state = stateLog.toString();

    // Read once here; later getTimeOfLastViewUpdate calls return this snapshot.
    lastUserChange = getLastUserChange();

  }

  /**
   * A missing property counts as 0, and a failure while iterating keeps the maximum found so far.
   */
  private long getLastModified(Node n, int depth) {
    long lastMod = 0;
    try {
      lastMod = n.getProperty("jcr:lastModified").getDate().getTimeInMillis();
    } catch (Exception e) {
      LOGGER.debug(e.getMessage(), e);
    }
    if (depth > 0) {
      try {
        NodeIterator ni = n.getNodes();
        while (ni.hasNext()) {
          lastMod = Math.max(lastMod, getLastModified(ni.nextNode(), depth - 1));
        }
      } catch (Exception e) {
        LOGGER.debug(e.getMessage(), e);
      }
    }
    return lastMod;
  }


  public long getTimeOfLastViewUpdate() {
    return lastUserChange;
  }

  public ViewState getViewState() {
    return viewState;
  }

  /**
   * Writes the end of the viewing window, at most once per instance, and only when the constructor
   * flagged it.
   */
  public void markViewed(boolean autoSave) {
    if (updateViewed) {
      // The flag is cleared before writing, so repeat calls never write again.
      updateViewed = false;
      // Uses the construction time, not the current time, as the window start.
      setViewUntil(now + TTL_VIEWING, autoSave);
    }
  }

  public String getState() {
    return state;
  }

  protected Resource getResource(){
    return resource;
  }






}
