package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.mac.core.Board;
import com.adobe.mac.core.BoardManager;
import com.adobe.mac.core.CardContainer;
import com.adobe.mac.core.Feed;
import com.adobe.mac.core.GarbageCollector;
import com.adobe.mac.core.MacException;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts a Resource to Board, CardContainer or Feed, depending on what the resource can be read
 * as.
 */
@SuppressWarnings("deprecation")
public class BoardAdapterFactory implements AdapterFactory {

	private static final Logger log = LoggerFactory
			.getLogger(BoardAdapterFactory.class);

	/**
	 * Adapter and adaptable class names this factory declares.
	 */
	public static final String[] ADAPTER_CLASSES = { Board.class.getName(),
			CardContainer.class.getName(), Feed.class.getName() };
	public static final String[] ADAPTABLE_CLASSES = { Resource.class.getName() };

	private ActivityManager activityMgr;

	private BoardManager boardManager;

	private GarbageCollector garbageCollector;

	private ResourceResolverFactory resolverFactory;

	@SuppressWarnings("hiding")
	public <AdapterType> AdapterType getAdapter(Object adaptable,
			Class<AdapterType> type) {
		// Anything other than a Resource is logged and gets null.
		if (!(adaptable instanceof Resource)) {
			log.warn("Unable to handle adaptable {}", adaptable.getClass()
					.getName());
			return null;
		}

		Resource r = (Resource) adaptable;

		try {
			// Both checks run before the requested type is tested. If a resource passes both, a
			// CardContainer request yields a board, because the board branch is tried first.
			boolean isBoard = BoardImpl.canAdaptFrom(r);
			boolean isFeed = FeedImpl.canAdaptFrom(r);

			if (isBoard
					&& (type == Board.class || type == CardContainer.class)) {
				// A new instance is built on every call; nothing is cached.
				return (AdapterType) new BoardImpl(r, activityMgr,
						garbageCollector, resolverFactory);
			} else if (isFeed
					&& (type == Feed.class || type == CardContainer.class)) {
				return (AdapterType) new FeedImpl(r, boardManager);
			}
		} catch (MacException ex) {
			// A MacException from the checks or constructors is logged and falls through to the
			// null return.
			log.error(
					"Unexpected exception adapting " + adaptable + " to "
							+ type, ex);
		}
		
		// Also reached when the resource is neither kind, or when the requested type does not fit
		// its kind.
		log.debug("Unable to adapt {} to type {}", r, type);

		return null;
	}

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

	protected void bindBoardManager(BoardManager boardManager) {
		this.boardManager = boardManager;
	}

	protected void unbindBoardManager(BoardManager manager) {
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

}
