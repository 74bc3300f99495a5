package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.granite.socialgraph.Direction;
import com.adobe.granite.socialgraph.GraphNode;
import com.adobe.granite.socialgraph.Relationship;
import com.adobe.granite.socialgraph.SocialGraph;
import com.adobe.mac.core.Board;
import com.adobe.mac.core.BoardManager;
import com.adobe.mac.core.Feed;
import com.adobe.mac.core.GarbageCollector;
import com.adobe.mac.core.MacException;
import com.adobe.mac.core.MacHelper;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides board-related operations
 */
public class BoardManagerImpl implements BoardManager {

	private static final Logger log = LoggerFactory
			.getLogger(BoardManagerImpl.class);

	private static final String BOARD_TEMPLATE = "/libs/mac/templates/boardpage";

	private static final String BOARDS_TEMPLATE = "/libs/mac/templates/boardspage";

	private static final String FEED_TEMPLATE = "/libs/mac/templates/feedpage";

	private ActivityManager activityMgr;
	private GarbageCollector garbageCollector;

	private ResourceResolverFactory resolverFactory;

	private MacHelper helper;

	/**
	 * @see com.adobe.mac.core.BoardManager#getBoardsPage(org
	 *      .apache.sling.api.resource.ResourceResolver, java.lang.String,
	 *      boolean)
	 */
	public Page getBoardsPage(ResourceResolver resolver, String userId,
			boolean create) {
		// the boards page is looked up and created with admin privileges
		ResourceResolver adminResolver = null;
		String path = null;
		try {
			adminResolver = resolverFactory
					.getAdministrativeResourceResolver(null);
			Page userHomePage = helper.getUserHomePage(adminResolver, userId,
					true);
			if (userHomePage == null) {
				log.error("No user home page --> no user's boards page.");
				return null;
			}
			String userHomePagePath = userHomePage.getPath();

			path = userHomePagePath + "/" + "boards";
			if (adminResolver.getResource(path) == null && create) {
				PageManager pMgr = adminResolver.adaptTo(PageManager.class);
				// create a page for the boards, with the boards page as
				// template.
				pMgr.create(userHomePagePath, "boards", BOARDS_TEMPLATE,
						"boards");
			}
		} catch (LoginException e) {
			log.error("Unable to create boards page", e);
		} catch (WCMException e) {
			log.error("Unable to create boards page", e);
		} finally {
			if (adminResolver != null) {
				adminResolver.close();
			}
		}
		return resolver.adaptTo(PageManager.class).getPage(path);
	}

	public Board getBoard(ResourceResolver resolver, String userId, String name)
			throws MacException {
		if (name == null || name.length() == 0) {
			log.warn("name must not be empty.");
			return null;
		}
		Page boardsPage = getBoardsPage(resolver, userId, true);
		if (boardsPage == null) {
			log.warn(
					"Unable to retrieve board {} for {}: No such user home.",
					name, userId);
			return null;
		}

		// get the path of the boards page
		String boardsPath = boardsPage.getPath();

		// get the board resource
		Page board = boardsPage.getPageManager().getPage(boardsPath + "/" + name);

		if (board == null) {
			// board doesn't exist, yet
			return null;
		}

		// return the board
		return new BoardImpl(board.adaptTo(Resource.class), activityMgr,
				garbageCollector, resolverFactory);
	}

	/**
	 * @see com.adobe.mac.core.BoardManager#getOrCreateFeed(org
	 *      .apache.sling.api.resource.ResourceResolver, java.lang.String,
	 *      boolean)
	 */
	public Feed getOrCreateFeed(ResourceResolver resolver, String userId,
			boolean create) throws MacException {
		PageManager pMgr = resolver.adaptTo(PageManager.class);
		Page userHome = helper.getUserHomePage(resolver, userId,
				true);
		if (userHome == null) {
			String message = String.format("Unable to retrieve userhome for %s: No such user home.",
					userId);
			log.warn(message);
			throw new MacException(message);
		}
		Page feedPage = pMgr.getPage(userHome.getPath() + "/" + "feed");
		if (feedPage == null) {
			if (!create) {
				return null;
			}
			try {
				feedPage = pMgr.create(userHome.getPath(), null, FEED_TEMPLATE,
						"feed");
			} catch (WCMException e) {
				throw new MacException("Unable to create feed", e);
			}
		}
		return new FeedImpl(feedPage.adaptTo(Resource.class), this);
	}

	/**
	 * @see com.adobe.mac.core.BoardManager#createBoard(org
	 *      .apache.sling.api.resource.ResourceResolver, java.lang.String,
	 *      java.lang.String)
	 */
	public Board createBoard(ResourceResolver resolver, String userId,
			String title) throws MacException {
		if (title == null || title.length() == 0) {
			throw new MacException(
					"unable to create board. title must not be empty");
		}
		PageManager pMgr = resolver.adaptTo(PageManager.class);
		Page userHome = helper.getUserHomePage(resolver, userId,
				true);
		if (userHome == null) {
			String message = String.format("Unable to retrieve userhome for %s: No such user home.",
					userId);
			log.warn(message);
			throw new MacException(message);
		}
		Page boards = pMgr.getPage(userHome.getPath() + "/" + "boards");
		if (boards == null) {
			try {
				// create a page for the boards, with the boards page as
				// template.
				boards = pMgr.create(userHome.getPath(), "boards", BOARDS_TEMPLATE,
						"Boards");
			} catch (WCMException ex) {
				throw new MacException("creating boards page", ex);
			}
		}
		// first look for existing boards with same title
		Page board = pMgr.getPage(boards.getPath() + "/" + title);
		if (board != null) {
			throw new MacException("board already exists");
		}

		try {
			// create the board page
			board = pMgr.create(boards.getPath(), null,
					BOARD_TEMPLATE, title);

			// make sure we have a default stream
			Resource r = board.adaptTo(Resource.class);
			Resource bc = r.getChild("jcr:content");
			Node n = (Node) bc.adaptTo(Node.class);

			n.addMixin("{http://www.jcp.org/jcr/mix/1.0}lastModified");
			activityMgr.getStream(r, "default", true);

			// subscribe the user to this board
			SocialGraph graph = resolver.adaptTo(SocialGraph.class);
			GraphNode userNode = graph.getNode(userId);
			GraphNode topicNode = graph.getNode(board.getPath());
			userNode.createRelationshipTo(topicNode, "following");
			graph.save();

			log.info("Created new board for user {}: {}", userId,
					board.getPath());

			return new BoardImpl(r, activityMgr, garbageCollector,
					resolverFactory);
		} catch (RepositoryException ex) {
			throw new MacException("creating board", ex);
		} catch (WCMException ex) {
			throw new MacException("creating board", ex);
		}
	}

	/**
	 * @see com.adobe.mac.core.BoardManager#createBoard(org
	 *      .apache.sling.api.resource.ResourceResolver, java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String[])
	 */
	public Board createBoard(ResourceResolver resolver, String owner,
			String path, String title, String[] team) throws MacException {
		if (title == null || title.length() == 0) {
			throw new MacException(
					"unable to create board. title must not be empty");
		}
		PageManager pMgr = resolver.adaptTo(PageManager.class);
		// remove jcr:content
		int idx = path.indexOf("/jcr:content");
		if (idx > 0) {
			path = path.substring(0, idx);
		}
		Page boards = pMgr.getPage(path);
		if (boards == null) {
			String message = String.format("Unable to retrieve parent page %s: No such page.",
					path);
			log.warn(message);
			throw new MacException(message);
		}
		// first look for existing boards with same title
		Page board = pMgr.getPage(boards.getPath() + "/" + title);
		if (board != null) {
			throw new MacException("board already exists");
		}

		try {
			// create the board page
			board = pMgr.create(boards.getPath(), null,
					BOARD_TEMPLATE, title);

			// make sure we have a default stream
			Resource r = board.adaptTo(Resource.class);
			activityMgr.getStream(r, "default", true);

			// set the team
			updateTeam(board, owner, team);
			log.info("Created new board for user {}: {}", owner, board.getPath());

			return new BoardImpl(r, activityMgr, garbageCollector,
					resolverFactory);
		} catch (WCMException ex) {
			throw new MacException("creating board", ex);
		}
	}

	/**
	 * @see com.adobe.mac.core.BoardManager#updateBoard(org
	 *      .apache.sling.api.resource.ResourceResolver, java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String[])
	 */
	public Board updateBoard(ResourceResolver resolver, String owner,
			String path, String title, String[] team) throws MacException {
		PageManager pMgr = resolver.adaptTo(PageManager.class);
		// remove jcr:content
		int idx = path.indexOf("/jcr:content");
		if (idx > 0) {
			path = path.substring(0, idx);
		}
		Page board = pMgr.getPage(path);
		if (board == null) {
			String message = String.format("Unable to retrieve board page %s: No such page.",
					path);
			log.warn(message);
			throw new MacException(message);
		}

		// update display name if necessary
		if (!title.equals(board.getTitle())) {
			Node content = board.getContentResource().adaptTo(Node.class);
			try {
				content.setProperty("jcr:title", title);
				content.getSession().save();
			} catch (RepositoryException e) {
				log.error("error while updating title", e);
			}
		}

		updateTeam(board, owner, team);
		log.info("Updated board for user {}: {}", owner, board.getPath());

		return new BoardImpl(board.adaptTo(Resource.class), activityMgr,
				garbageCollector, resolverFactory);
	}

	private void updateTeam(Page board, String owner, String[] team) {
		// set the team
		Set<String> allUsers = new HashSet<String>();
		allUsers.add(owner);
		if (team != null) {
			allUsers.addAll(Arrays.asList(team));
		}
		ResourceResolver adminResolver = null;
		try {
			adminResolver = resolverFactory
					.getAdministrativeResourceResolver(null);
			SocialGraph graph = adminResolver.adaptTo(SocialGraph.class);

			// collect the users currently following this board
			Map<String, Relationship> oldTeam = new HashMap<String, Relationship>();
			GraphNode boardNode = graph.getNode(board.getPath());
			for (Relationship r : boardNode.getRelationships(
					Direction.INCOMING, new String[] { "following" })) {
				oldTeam.put(r.getStartNode().getId(), r);
			}

			// subscribe all other users to this board
			for (String userId : allUsers) {
				if (oldTeam.remove(userId) == null) {
					GraphNode userNode = graph.getNode(userId);
					if (userNode != null) {
						GraphNode topicNode = graph.getNode(board.getPath());
						userNode.createRelationshipTo(topicNode,
								"following");
					}
				}
			}
			// remove the left over users
			for (Relationship r : oldTeam.values()) {
				r.delete();
			}
			graph.save();
		} catch (LoginException e) {
			log.error("Unable to adjust social relationships");
		} finally {
			if (adminResolver != null) {
				adminResolver.close();
			}
		}
	}

	public Iterable<Board> getWriteableBoards(ResourceResolver resolver, String userId) {
		return internalGetBoards(resolver, userId, true, true, true);
	}

	public Iterable<Board> getReadableBoards(ResourceResolver resolver,
			String userId) {
		return internalGetBoards(resolver, userId, false, true, true);
	}

	public Iterable<Board> getBoards(ResourceResolver resolver, String userId,
			boolean checkWrite, boolean incUser, boolean incGroups) {
		return internalGetBoards(resolver, userId, checkWrite, incUser,
				incGroups);
	}

	/**
	 * Simple method to return a list of accessible boards for the given user
	 */
	private Iterable<Board> internalGetBoards(ResourceResolver resolver,
			String userId, boolean checkWrite, boolean incUser,
			boolean incGroups) {
		List<Board> boards = new ArrayList<Board>();

		// Find all streams the user can see
		Set<String> paths = new HashSet<String>();
		Collection<ActivityStream> streams = activityMgr.listStreams(resolver,
				userId, null);
		for (ActivityStream s : streams) {
			try {
				Resource container = s.getContainerResource();
				Node n = (Node) s.getResource().adaptTo(Node.class);
				if (checkWrite
						&& !n.getSession().hasPermission(n.getPath() + "/dummyNode",
								"add_node")) {
					log.debug("user hasn't got add_node permission on "
							+ n.getPath());

					continue;
				}
				if (container != null) {
					boolean isUser = isBelowUserHome(container.getPath());
					if ((isUser && incUser) || (!isUser && incGroups)) {
						boards.add(new BoardImpl(container, activityMgr,
								garbageCollector, resolverFactory));
						paths.add(container.getPath());
					}
				} else {
					log.debug("couldn't get container resource for "
							+ s.getResource().getPath());
				}
			} catch (RepositoryException ex) {
				log.debug("adding stream " + s + " as board", ex);
			} catch (MacException ex) {
				log.debug("adding stream " + s + " as board", ex);
			}
		}

		// also add any empty boards we might have (we show boards before you've
		// added any pins).
		if (incUser) {
			Page boardsPage = getBoardsPage(resolver, userId, false);
			if (boardsPage != null) {
				Iterator<Page> bsi = boardsPage.listChildren();
				while (bsi.hasNext()) {
					Page bp = bsi.next();
					if (!paths.contains(bp.getPath())) {
						Board b = bp.adaptTo(Board.class);
						if (b != null) {
							boards.add(b);
						}
					}
				}
			}
		}
		return boards;
	}

	private static final Pattern USER_HOME_PATTERN = Pattern
			.compile("/content/mac/.*/home/users/.*/boards/.*");

	protected static boolean isBelowUserHome(String path) {
		return USER_HOME_PATTERN.matcher(path).matches();
	}

	public Board getBoard(ActivityStream stream) throws MacException {
		Resource container = stream.getContainerResource();
		if (container == null) {
			return null;
		}
		return new BoardImpl(container, activityMgr, garbageCollector,
				resolverFactory);
	}

	// ------------- OSGi methods -----------------------------------

	protected void bindActivityMgr(ActivityManager activityMgr) {
		this.activityMgr = activityMgr;
	}

	protected void unbindActivityMgr(ActivityManager manager) {
		if (this.activityMgr == manager) {
			this.activityMgr = null;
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

	protected void bindHelper(MacHelper helper) {
		this.helper = helper;
	}

	protected void unbindHelper(MacHelper helper) {
		if (this.helper == helper) {
			this.helper = null;
		}
	}

}
