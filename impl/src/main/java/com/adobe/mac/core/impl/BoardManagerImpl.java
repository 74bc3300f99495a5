/*
 * Manages the pages behind boards and feeds under user and group home pages, and ties each new
 * board to an activity stream, team permissions and social-graph followers. Home pages come from
 * the helper. A missing boards page is created with an administrative resolver and then read back
 * through the caller's resolver. Board creation adds a lastModified mixin to the board's content
 * node; the public overload also saves, opens the default stream and applies the team. Listing
 * starts from the user's activity streams and then adds the rest of the user's own boards page,
 * using a set of paths to skip boards already added.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.ActivityException;
import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.granite.comments.CommentManager;
import com.adobe.granite.socialgraph.Direction;
import com.adobe.granite.socialgraph.GraphNode;
import com.adobe.granite.socialgraph.Relationship;
import com.adobe.granite.socialgraph.SocialGraph;
import com.adobe.mac.core.api.AccessDeniedMacException;
import com.adobe.mac.core.api.Board;
import com.adobe.mac.core.api.BoardManager;
import com.adobe.mac.core.api.Feed;
import com.adobe.mac.core.api.GarbageCollector;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.team.Team;
import com.adobe.mac.core.api.team.TeamManager;
import com.adobe.mac.core.api.team.TeamManagerFactory;
import com.adobe.mac.core.api.util.AclUtil;
import com.adobe.mac.core.impl.team.DefaultRoleProvider;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.jcr.AccessDeniedException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(label = "Adobe MAC Board Manager", metatype = false)
@Service(BoardManager.class)
public class BoardManagerImpl implements BoardManager {

	private static final Logger log = LoggerFactory.getLogger(BoardManagerImpl.class);

	/**
	 * Templates passed to PageManager.create for the per-home boards page, for each board page and
	 * for the feed page.
	 */
	private static final String BOARD_TEMPLATE = "/libs/mac/templates/boardpage";
	private static final String BOARDS_TEMPLATE = "/libs/mac/templates/boardspage";
	private static final String FEED_TEMPLATE = "/libs/mac/templates/feedpage";

	@Reference
	private ActivityManager activityMgr = null;
	@Reference
	private GarbageCollector garbageCollector = null;
    @Reference
    private ResourceResolverFactory resolverFactory = null;
    @Reference
    private MacHelper helper = null;
    @Reference
    private TeamManagerFactory teamManagerFactory = null;
    @Reference
    private CommentManager commentManager = null;

	/**
	 * User variant. Missing home pages are handled by the helper call, and the boards page is
	 * created only when create is true.
	 */
	public Page getBoardsPage(ResourceResolver resolver, String userId, boolean create){
        return getBoardsPage(resolver, userId, true, create);
    }

    public Page getGroupBoardsPage(ResourceResolver resolver, String groupName, boolean create){
        return getBoardsPage(resolver, groupName, false, create);
    }

    /**
     * An administrative resolver finds the home page and may create the "boards" child, so
     * creation does not depend on the caller's rights. Login and WCM errors are logged, not
     * thrown. The admin resolver is closed in finally.
     */
    private Page getBoardsPage(ResourceResolver resolver, String authId, boolean isUser, boolean create){
        ResourceResolver adminResolver = null;
        String path = null;
        try {
            adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
            Page userHomePage = isUser ?
                    helper.getUserHomePage(adminResolver, authId, true) :
                    helper.getGroupHomePage(adminResolver, authId, true);
            if(userHomePage == null){
                log.error("No authorizable home page --> no user's boards page.");
                return null;
            }
            String userHomePagePath = userHomePage.getPath();
            // For example, home "/x/home/users/u" gives "/x/home/users/u/boards".
            path = userHomePagePath + "/boards";
            // With create false, a missing page is left missing and the lookup below returns null.
            if(adminResolver.getResource(path) == null && create){
                // first access for this user, create boards page
                PageManager pMgr = adminResolver.adaptTo(PageManager.class);
                pMgr.create(userHomePagePath, "boards", BOARDS_TEMPLATE, "Marketing Cloud Boards");
            }
        } catch (LoginException e) {
            log.error("Unable to create boards page", e);
        } catch (WCMException e) {
            log.error("Unable to create boards page", e);
        } finally {
            if(adminResolver != null)
                adminResolver.close();
        }
        // The lookup goes through the caller's resolver, not the admin one, which is already
        // closed. The returned Page is therefore bound to the caller's session, and it is null if
        // the caller cannot read it.
        return resolver.adaptTo(PageManager.class).getPage(path);
    }

    // ---------------------------------------------------------------
    public Board getBoard(ResourceResolver resolver, String userId, String name) throws MacException {
        // The user variant passes create=false, so a missing board yields null and is never
        // created here.
        return getBoard(resolver, userId, name, true, false);
    }

    public Board getGroupBoard(ResourceResolver resolver, String groupName, String boardName, boolean create) throws MacException {
        return getBoard(resolver, groupName, boardName, false, create);
    }

    /**
     * An empty or null name returns null with a warning instead of throwing. The boards page is
     * always requested with create=true, so even a plain lookup can create it. The board path is
     * boardsPath + "/" + boardName, e.g. ".../boards/default".
     */
    private Board getBoard(ResourceResolver resolver, String authId, String boardName, boolean isUser, boolean create) throws MacException {
		if(boardName == null || boardName.length() == 0){
            log.warn("name must not be empty.");
            return null;
        }

        Page boardsPage = getBoardsPage(resolver, authId, isUser, true);
        if(boardsPage == null){
            log.warn("Unable to retrieve board {} for {}: No such home.", boardName, authId);
            return null;
        }
		String boardsPath = boardsPage.getPath();
        Page boardPage = boardsPage.getPageManager().getPage(boardsPath + "/" + boardName);
        if (boardPage == null) {
			if(create) {
                // The board is created through the caller's resolver, so the caller needs write
                // rights on the boards page.
                return createBoard(resolver, boardsPath, boardName);
            } else {
                // board not existing and not asked to create
                return null;
            }
		}
		return new BoardImpl(boardPage.adaptTo(Resource.class), garbageCollector, resolverFactory, commentManager);
	}

    /**
     * Unlike the board lookups, a missing home page throws MacException here. The feed lives at
     * home + "/feed". With create false, a missing feed returns null. Otherwise the feed is
     * created through the caller's resolver, and the FeedImpl gets this manager.
     */
    public Feed getOrCreateFeed(ResourceResolver resolver, String userId, boolean create) throws MacException {
        PageManager pMgr = resolver.adaptTo(PageManager.class);
        Page userHome = helper.getUserHomePage(resolver, userId, true);
        if(userHome == null){
            String message = String.format("Unable to retrieve userhome for %s: No such user home.", userId);
            log.warn(message);
            throw new MacException(message);
        }
        Page feedPage = pMgr.getPage(userHome.getPath() + "/" + "feed");
        if (feedPage == null) {
            if(!create){
                return null;
            }
            try {
                feedPage = pMgr.create(userHome.getPath(), "feed", FEED_TEMPLATE, "Marketing Cloud Feed");
            } catch (WCMException e) {
                throw new MacException("Unable to create feed", e);
            }
        }
        return new FeedImpl(feedPage.adaptTo(Resource.class), this);
    }


    /**
     * The name serves as both page name and title. An existing page at the same path throws "board
     * already exists" rather than being reused. Both repository and WCM failures are wrapped in
     * MacException.
     */
    private Board createBoard(ResourceResolver resolver, String parentPath, String name) throws MacException {
		PageManager pMgr = resolver.adaptTo(PageManager.class);
		Page board = pMgr.getPage(parentPath + "/" + name);
		if (board != null) {
			throw new MacException("board already exists");
		}
		try {
			board = pMgr.create(parentPath, name, BOARD_TEMPLATE, name);
			Resource resource = board.adaptTo(Resource.class);
			
			Resource boardContent = resource.getChild("jcr:content");
			Node boardContentNode = boardContent.adaptTo(Node.class);
			// mix:lastModified makes the content node carry jcr:lastModified.
			boardContentNode.addMixin("mix:lastModified");

			return new BoardImpl(resource, garbageCollector, resolverFactory, commentManager);
		} catch (RepositoryException ex) {
			throw new MacException("creating board", ex);
		}catch (WCMException ex) {
            throw new MacException("creating board", ex);
        }
	}

    @Override
    public Board createBoard(ResourceResolver resolver, String path, String title, Team team) throws MacException {
        if(title == null || title.length() == 0) {
            throw new MacException("unable to create board. title must not be empty");
        }
        PageManager pMgr = resolver.adaptTo(PageManager.class);
        int idx = path.indexOf("/jcr:content");
        if(idx > 0){
            path = path.substring(0, idx);
        }
        Page boards = pMgr.getPage(path);
        if(boards == null){
            String message = String.format("Unable to retrieve parent page %s: No such page.", path);
            log.warn(message);
            throw new MacException(message);
        }
        try {
            // A null page name leaves naming to PageManager. The title is the visible board title.
            Page board = pMgr.create(boards.getPath(), null, BOARD_TEMPLATE, title);
            Resource resource = board.adaptTo(Resource.class);

            Resource boardContent = resource.getChild("jcr:content");
            Node boardContentNode = boardContent.adaptTo(Node.class);
            boardContentNode.addMixin("mix:lastModified");
            Node boardNode = board.adaptTo(Node.class);
            javax.jcr.Session session = boardNode.getSession();
            // Saving first persists the new page and the mixin, so sessions opened later can see
            // the board. One such session is the administrative one in updateTeam.
            session.save();
            // Passing true requests the "default" stream and lets it be created. deleteBoard
            // passes false and checks for null.
            activityMgr.getStream(resource, "default", true);
            updateTeam(resolver, board.getPath(), team);
            log.info("Created new board for {}", board.getPath());
            return new BoardImpl(resource, garbageCollector, resolverFactory, commentManager);
        } catch (RepositoryException ex) {
            throw new MacException("creating board", ex);
        }catch (WCMException ex) {
            throw new MacException("creating board", ex);
        }
    }

    /**
     * Checks JCR remove permission on the board path through the board's own session. A
     * RepositoryException is logged and counts as not allowed.
     */
    public boolean canDeleteBoard(Board board){
        try {
            Session s = board.getResourceResolver().adaptTo(Session.class);
            return s.hasPermission(board.getPath(), Session.ACTION_REMOVE);
        } catch (RepositoryException e) {
            log.error("Error while checking permissions", e);
        }
        return false;
    }

	@Override
	public void deleteBoard(Board board) throws MacException {
        if(!canDeleteBoard(board)){
            throw new MacException("Not allowed to delete this board.");
        }

        // delete social graph nodes associated with board
        ResourceResolver adminResolver = null;
        try {
            adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
            SocialGraph graph = adminResolver.adaptTo(SocialGraph.class);
            GraphNode boardNode = graph.getNode(board.getPath());
            // A board without a graph node has nothing to clean up.
            if (boardNode != null) {
                // Only the incoming "following" relationships are removed before the graph node
                // itself. graph.save persists both.
                for (Relationship r : boardNode.getRelationships(Direction.INCOMING, "following")) {
                    log.debug("deleting RelationShip " + r);
                    r.delete();
                }
                log.debug("deleting GraphNode " + boardNode);
                boardNode.delete();
                graph.save();
            }
        } catch (LoginException ex) {
            log.error("Could not clean up social graph upon board deletion for " + board.getPath(), ex);
        }finally{
            if(adminResolver != null){
                adminResolver.close();
            }
        }

        // delete activity stream - if existing
        final ActivityStream as = activityMgr.getStream(board, "default", false);
        if(as != null){
            final String asId = as.getId();
            log.debug("deleting ActivityStream "+as.getResource().getPath());
            try {
                as.delete();
            } catch (ActivityException ex) {
                log.error("Can't remove the activity stream "+asId+" associated with the board "+board.getPath(), ex);
                // see if it was caused by an access denied:
                final Throwable cause = ex.getCause();
                if(cause != null && cause instanceof AccessDeniedException){
                    throw new AccessDeniedMacException("Insufficient rights to remove the board.", ex);
                }
                throw new MacException("Can't remove the activity stream associated with the board", ex);
            }
        }

        // delete board itself
		try {
			// Removal and save use the board's own session, so the caller's rights apply.
			// AccessDeniedException is caught before its superclass RepositoryException.
			Node b = board.adaptTo(Node.class);
            log.debug("deleting Board " + b.getPath());
            b.remove();
			b.getSession().save();
        } catch (AccessDeniedException ex) {
            throw new AccessDeniedMacException("deleting board", ex);
        } catch (RepositoryException ex) {
			throw new MacException("deleting board", ex);
		}
	}

    @Override
    public void updateBoard(Board board, String title, Team team) throws MacException {
        try {
            board.setTitle(title);
            updateTeam(board.getResourceResolver(), board.getPath(), team );
            log.info("Updated board {}", board.getPath());
        } catch (RepositoryException e) {
            throw new MacException("Error while updating board", e);
        }
    }

    /**
     * A null team is a no-op. Otherwise the team manager applies the team to the board path,
     * glob-restricted ACL entries go to the viewer group, and the board's followers are synced to
     * the team members.
     */
    private void updateTeam(ResourceResolver resolver, final String boardPath, @Nullable Team team) throws RepositoryException, MacException {
        if(team == null){
            return;
        }
        team.getTeamManager().apply(team, boardPath);

        // set viewer ACLs on the cards and their comments
        Group viewers = team.getGroup(DefaultRoleProvider.ROLE_VIEWER, true);
        // The three entries grow in scope. Card nodes get modifyProperties and addChildNodes.
        // Comment containers also get nodeTypeManagement. Individual comments get rep:write.
        AclUtil.setACL(resolver, viewers, boardPath, new HashMap<String, String>(){{
            put("rep:glob", "/jcr:content/cards/*");
        }}, true, "jcr:modifyProperties", "jcr:addChildNodes");
        AclUtil.setACL(resolver, viewers, boardPath, new HashMap<String, String>(){{
            put("rep:glob", "/jcr:content/cards/*/comments");
        }}, true, "jcr:modifyProperties", "jcr:addChildNodes", "jcr:nodeTypeManagement");
        AclUtil.setACL(resolver, viewers, boardPath, new HashMap<String, String>(){{
            put("rep:glob", "/jcr:content/cards/*/comments/*");
        }}, true, "rep:write");

        // adjust social relationships
        Set<String> allUsers = team.getMembers().keySet();
        ResourceResolver adminResolver = null;
        try {
            adminResolver = resolverFactory.getAdministrativeResourceResolver(null);
            SocialGraph graph = adminResolver.adaptTo(SocialGraph.class);
            // Maps follower id to its relationship. Each member found is removed, so what remains
            // afterwards are followers outside the team. Example: followers {a,b}, members {b,c}:
            // b is kept, c gets a new relationship, a's relationship is deleted.
            Map<String, Relationship> oldTeam = new HashMap<String, Relationship>();
            GraphNode boardNode = graph.getNode(boardPath);
            // collect existing relationships
            for (Relationship r : boardNode.getRelationships(Direction.INCOMING, "following")) {
                oldTeam.put(r.getStartNode().getId(), r);
            }
            for (String userId : allUsers) {
                // look for existing relationship
                if (oldTeam.remove(userId) == null) {
                    // does not exist yet --> create
                    GraphNode userNode = graph.getNode(userId);
                    // safety check if user node exists
                    if (userNode != null) {
                        userNode.createRelationshipTo(boardNode, "following");
                    }
                }
            }
            // delete relationships for which no owner was found
            for (Relationship r : oldTeam.values()) {
                r.delete();
            }
            graph.save();
        } catch (LoginException e) {
            // A login failure is only logged. The ACLs set above stay in place.
            log.error("Unable to adjust social relationships");
        } finally{
            if(adminResolver != null){
                adminResolver.close();
            }
        }

    }


	/**
	 * Write access is required, and both user and group boards are included.
	 */
	public Iterable<Board> getWriteableBoards(ResourceResolver resolver, String userId) {
		return internalGetBoards(resolver, userId, true, true, true);
	}

	/**
	 * No write check; user and group boards are included.
	 */
	public Iterable<Board> getReadableBoards(ResourceResolver resolver, String userId) {
		return internalGetBoards(resolver, userId, false, true, true);
	}

	@Override
	public Iterable<Board> getBoards(ResourceResolver resolver, String userId, boolean checkWrite, boolean incUser, boolean incGroups) {
		return internalGetBoards(resolver, userId, checkWrite, incUser, incGroups);
	}

	/**
	 * Each stream listed for the user is examined. With checkWrite, a stream is skipped unless the
	 * session may add a node at stream path + "/dummyNode"; that path is only a permission probe,
	 * and no node is created there. Failures for one stream are logged at debug and skip only that
	 * stream.
	 */
	private Iterable<Board> internalGetBoards(ResourceResolver resolver, String userId, boolean checkWrite, boolean incUser, boolean incGroups) {
		List<Board> boards = new ArrayList<Board>();
        Set<String> paths = new HashSet<String>();
        final Collection<ActivityStream> streams = activityMgr.listStreams(resolver, userId, null);
        for(ActivityStream s : streams){
            try {
                Resource container = s.getContainerResource();
                Node n = s.getResource().adaptTo(Node.class);
                if(checkWrite && !n.getSession().hasPermission(n.getPath()+"/dummyNode", Session.ACTION_ADD_NODE)){
                    log.debug("user hasn't got add_node permission on " + n.getPath());
                    // user is no member (or not enough permissions)
                    continue;
                }
                if(container != null){
                    // The path decides which include flag applies.
                    // "/content/mac/t/home/users/u/boards/b1" is a user board; any other container
                    // counts as a group.
                    final boolean isUser = isBelowUserHome(container.getPath());
                    if((isUser && incUser) || (!isUser && incGroups)){
                        if(BoardImpl.canAdaptFrom(container)){
                            // add boards
                            boards.add(new BoardImpl(container, garbageCollector, resolverFactory, commentManager));
                            paths.add(container.getPath());
                        }
                    }
                    // This check runs independently of the one above. A rep:Group container adds
                    // the group's "default" board, found by getBoard with create=false.
                    if(incGroups && ResourceUtil.isA(container, "rep:Group")){
                        // add group boards
                        Authorizable auth = container.adaptTo(Authorizable.class);
                        if(auth instanceof Group){
                            Board b = getBoard(resolver, auth.getID(), "default", false, false);
                            if(b != null){
                                boards.add(b);
                                paths.add(b.getPath());
                            }
                        }

                    }
                } else {
                    log.debug("couldn't get container resource for " + s.getResource().getPath());
                }
            }catch (RepositoryException ex){
                log.debug("adding stream " + s + " as board", ex);   // can happen
            }catch (MacException ex){
                log.debug("adding stream " + s + " as board", ex);   // can happen
            }
        }

        if(incUser){
            // create=false, so the user's boards page is not created just for listing. Children
            // already added from streams are skipped by path.
            Page boardsPage = getBoardsPage(resolver, userId, false);
            if(boardsPage != null){
                // add remaining boards from the user's boards page
                Iterator<Page> bsi = boardsPage.listChildren();
                while(bsi.hasNext()){
                    Page bp = bsi.next();
                    if(!paths.contains(bp.getPath())){
                        Board b = bp.adaptTo(Board.class);
                        if(b != null)
                            boards.add(b);
                    }
                }
            }
        }

		return boards;
	}

    /**
     * Requires a full match, and each ".*" may span several levels.
     * "/content/mac/t/home/users/a/boards/x" matches. ".../boards" alone does not, because
     * "/boards/" must appear.
     */
    private static final Pattern USER_HOME_PATTERN = Pattern.compile("/content/mac/.*/home/users/.*/boards/.*");
    protected static boolean isBelowUserHome(String path){
        return USER_HOME_PATTERN.matcher(path).matches();
    }

    @Override
    public Board getBoard(ActivityStream stream) throws MacException {
        try {
            Resource container = stream.getContainerResource();
            if(container == null) return null;
            if(BoardImpl.canAdaptFrom(container)){
                return new BoardImpl(container, garbageCollector, resolverFactory, commentManager);
            }
            Authorizable auth = container.adaptTo(Authorizable.class);
            if(auth instanceof Group){
                // team group: use its default board, creating it if missing
                String tenantId = helper.getTenantId(container);
                if(tenantId == null){
                    throw new MacException("Unable to get board for activity stream. could not determine tenant id " + stream.getId());
                }
                TeamManager teamMgr = teamManagerFactory.createTeamManager(container.getResourceResolver(), tenantId);
                Team team = teamMgr.getTeam((Group)auth);
                ResourceResolver resolver = container.getResourceResolver();
                Board b = getGroupBoard(resolver, team.getGroup(null).getID(), "default", false);
                // A missing default board is created and titled with the team name, and the team
                // is applied to it. The team's rights are only set when the board is created.
                if(b == null){
                    b = getGroupBoard(resolver, team.getGroup(null).getID(), "default", true);
                    b.setTitle(team.getName());
                    teamMgr.apply(team, b.getPath());
                }
                return b;
            }
            log.warn("Unable to get board for activity stream: {}", stream.getId());
            return null;
        } catch (RepositoryException e) {
            throw new MacException("Unable to get board for activity stream", e);
        }
    }


    /**
     * Each unbind method clears its field only when the instance being unbound is the one held.
     * This way a replacement bound in the meantime is not wiped out.
     */
    protected void bindActivityMgr(ActivityManager activityMgr) {
		this.activityMgr = activityMgr;
	}

	protected void unbindActivityMgr(ActivityManager manager) {
		if (activityMgr == manager) {
			activityMgr = null;
		}
	}

    protected void bindGarbageCollector(GarbageCollector garbageCollector) {
        this.garbageCollector = garbageCollector;
    }

    protected void unbindGarbageCollector(GarbageCollector collector) {
        if (garbageCollector == collector) {
            garbageCollector = null;
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (resolverFactory == factory) {
            resolverFactory = null;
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

    protected void bindTeamManagerFactory(TeamManagerFactory teamManagerFactory) {
        this.teamManagerFactory = teamManagerFactory;
    }

    protected void unbindTeamManagerFactory(TeamManagerFactory factory) {
        if (teamManagerFactory == factory) {
            teamManagerFactory = null;
        }
    }

    protected void bindCommentManager(CommentManager commentManager) {
        this.commentManager = commentManager;
    }

    protected void unbindCommentManager(CommentManager manager) {
        if (commentManager == manager) {
            commentManager = null;
        }
    }
}
