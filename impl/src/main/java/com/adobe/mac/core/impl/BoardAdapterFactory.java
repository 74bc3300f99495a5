/*
 * A Sling adapter factory that turns board and feed resources into Board, Feed or CardContainer
 * objects. getAdapter steps up from a jcr:content child to the page resource. It then asks
 * BoardImpl.canAdaptFrom and FeedImpl.canAdaptFrom, and builds a new wrapper that receives the
 * services held in this component's fields. Those fields are filled and cleared by the bind and
 * unbind methods, so the wrappers get whatever instance is bound at the moment of adaptation.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.comments.CommentManager;
import com.adobe.mac.core.api.Board;
import com.adobe.mac.core.api.BoardManager;
import com.adobe.mac.core.api.CardContainer;
import com.adobe.mac.core.api.Feed;
import com.adobe.mac.core.api.GarbageCollector;
import com.adobe.mac.core.api.MacException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts board and feed resources to Board, Feed or CardContainer.
 */
@Component(metatype=false)
@Service
@Property(name = "service.description", value = "Board Adapter Factory")
public class BoardAdapterFactory implements AdapterFactory {

  private static final Logger log = LoggerFactory.getLogger(BoardAdapterFactory.class);

  /**
   * Sling calls getAdapter only for the target types named in "adapters" and the source types
   * named in "adaptables".
   */
  @Property(name = "adapters")
  public static final String[] ADAPTER_CLASSES = { Board.class.getName(), CardContainer.class.getName(),
      Feed.class.getName() };

  @Property(name = "adaptables")
  public static final String[] ADAPTABLE_CLASSES = { Resource.class.getName() };

  /**
   * Under the Felix SCR annotation defaults, this reference is mandatory, so the component stays
   * inactive until the service is present.
   */
  @Reference
  private BoardManager boardManager;

  @Reference
  private GarbageCollector garbageCollector;

  @Reference
  private ResourceResolverFactory resolverFactory;

  @Reference
  private CommentManager commentManager;


  @SuppressWarnings("unchecked")
  public <AdapterType> AdapterType getAdapter(Object adaptable, Class<AdapterType> type) {
    // Only Resource adaptables are handled; anything else yields null.
    if (!(adaptable instanceof Resource)) {
      log.debug("Unable to handle adaptable {}", adaptable.getClass().getName());
      return null;
    }
    Resource r = (Resource) adaptable;
    // if it is the jcr:content node, go one level up.
    if ("jcr:content".equals(r.getName())) {
      // Adapting a page's content node therefore gives the same result as adapting the page. For
      // example, .../board/jcr:content is handled as .../board.
      r = r.getParent();
    }
    try {
      // Both tests look at the resource's jcr:content child. For a board, that child must be of
      // type mac/components/boardpage.
      boolean isBoard = BoardImpl.canAdaptFrom(r);
      boolean isFeed = FeedImpl.canAdaptFrom(r);
      // When a resource qualifies as both board and feed, a CardContainer request yields the
      // Board.
      if (isBoard && (type == Board.class || type == CardContainer.class)) {
        // A new wrapper is built on every adaptation; nothing is cached here.
        return (AdapterType) new BoardImpl(r, garbageCollector, resolverFactory, commentManager);
      } else if (isFeed && (type == Feed.class || type == CardContainer.class)) {
        // A feed wrapper needs only the board manager, not the collector, resolver factory or
        // comment manager.
        return (AdapterType) new FeedImpl(r, boardManager);
      }
    } catch (MacException ex) {
      // A MacException is logged and the adaptation returns null rather than failing the caller.
      log.error("Unexpected exception adapting " + adaptable + " to " + type, ex);
    }
    // Reached for a type not handled, for a resource that is neither a board nor a feed, or after
    // a logged MacException.
    log.debug("Unable to adapt {} to type {}", r, type);
    return null;
  }


  /**
   * The bind and unbind methods are called by the component runtime as services come and go.
   */
  protected void bindBoardManager(BoardManager boardManager) {
    this.boardManager = boardManager;
  }

  protected void unbindBoardManager(BoardManager manager) {
    // The identity check keeps a newer service in place if the old one is unbound after its
    // replacement was bound.
    if (this.boardManager == manager) {
      this.boardManager = null;
    }
  }

  protected void bindGarbageCollector(GarbageCollector garbageCollector) {
    this.garbageCollector = garbageCollector;
  }

  protected void unbindGarbageCollector(GarbageCollector collector) {
    if (this.garbageCollector == collector) {
      this.garbageCollector = null;
    }
  }

  protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
    this.resolverFactory = resolverFactory;
  }

  protected void unbindResolverFactory(ResourceResolverFactory factory) {
    if (this.resolverFactory == factory) {
      this.resolverFactory = null;
    }
  }

  protected void bindCommentManager(CommentManager commentManager) {
    this.commentManager = commentManager;
  }

  protected void unbindCommentManager(CommentManager manager) {
    if (this.commentManager == manager) {
      this.commentManager = null;
    }
  }

	private ActivityManager activityMgr;

	protected void bindActivityMgr(ActivityManager activityMgr) {
		this.activityMgr = activityMgr;
	}

	/**
	 * Clears the field only when the departing service is the one held.
	 */
	protected void unbindActivityMgr(ActivityManager manager) {
		if (this.activityMgr == manager) {
			this.activityMgr = null;
		}
	}
}
