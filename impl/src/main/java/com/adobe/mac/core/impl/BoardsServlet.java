/*
 * Creates a board or updates an existing one from a POST that carries a title and team member
 * parameters. On a boards listing page a new team and board are created under the requested
 * resource. On a board page the board is taken from the resource's parent, and its team is updated
 * or created. Members are built by a TeamManager for the request's resource resolver and tenant.
 * The outcome goes into a ResponseBuilder, either as board details for pinning a card or as a
 * redirect to the board page.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.Board;
import com.adobe.mac.core.api.BoardManager;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.client.ResponseBuilder;
import com.adobe.mac.core.api.client.UserMsg;
import com.adobe.mac.core.api.team.Role;
import com.adobe.mac.core.api.team.Team;
import com.adobe.mac.core.api.team.TeamManager;
import com.adobe.mac.core.api.team.TeamManagerFactory;
import com.adobe.mac.core.api.team.TeamMember;
import com.adobe.mac.core.impl.team.DefaultRoleProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation handling requests for creating and updating boards
 */
@SlingServlet(selectors = BoardsServlet.SAVE_SELECTOR, resourceTypes = {BoardsServlet.RT_BOARDS_PAGE, BoardsServlet.RT_BOARD_PAGE }, methods = {HttpConstants.METHOD_POST })
@SuppressWarnings("serial")
public class BoardsServlet extends SlingAllMethodsServlet {

    public static final String SAVE_SELECTOR = "save";
    // Not part of the servlet registration; it is only looked for as an extra selector beside
    // save, e.g. "save.toPinCard", and switches the response from a redirect to board details.
    public static final String TO_PIN_CARD_SELECTOR = "toPinCard";

    public static final String RT_BOARDS_PAGE = "mac/components/boardspage";
    public static final String RT_BOARD_PAGE = "mac/components/boardpage";

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(BoardsServlet.class);
    
    // Request parameter names: one title, and repeated values for member user ids and role ids.
    public static final String TITLE_PARAM = "title";
	public static final String TEAM_MEMBER_USER_ID_PARAM = "teamMemberUserId";
    public static final String TEAM_MEMBER_ROLE_ID_PARAM = "teamMemberRoleId";


    /** A handle on the {@link BoardManager} service OSGi service */
    @Reference
    private BoardManager boardManager = null;

    /** a handle on the mac helper OSGi service */
    @Reference
    private MacHelper macHelper = null;

    /** a handle on the team manager factory OSGi service */
    @Reference
    private TeamManagerFactory teamManagerFactory = null;

    /**
     * @see org.apache.sling.api.servlets.SlingAllMethodsServlet#doPost(org.apache.sling.api.SlingHttpServletRequest,
     *      org.apache.sling.api.SlingHttpServletResponse)
     */
    @Override
    protected void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws ServletException, IOException {
        String selectors = request.getRequestPathInfo().getSelectorString();
        ResponseBuilder rb = new ResponseBuilder();

        // Without the save selector nothing is handled, and the builder is sent as created.
        if (selectors.contains(SAVE_SELECTOR)) {
            saveBoard(request, rb, selectors.contains(TO_PIN_CARD_SELECTOR));
        }
        
        rb.send(request, response);
    }

    /**
     * Handles the creation or update of a board
     *
     * @param request
     *            the POST request
     * 
     * @param toPinCard whether the board will be used to create a card or not
     */
    private void saveBoard(final SlingHttpServletRequest request, ResponseBuilder rb, boolean toPinCard) throws IOException {
        String title = request.getParameter(TITLE_PARAM);
        // Repeated parameters arrive as arrays and are handed to the team manager as they are;
        // either array is null when the parameter is absent.
        String[] teamMemberUserIds = request.getParameterValues(TEAM_MEMBER_USER_ID_PARAM);
        String[] teamMemberRoleIds = request.getParameterValues(TEAM_MEMBER_ROLE_ID_PARAM);
        // A blank title (null, empty or only whitespace) stops before any tenant or team lookup
        // and only adds a user message.
        if (StringUtils.isBlank(title)) {
        	rb.addMessage(ResponseBuilder.MessageType.ERROR, new UserMsg("Please enter a board title."));
        } else {
            try {
            	String tenantId = macHelper.getTenantId(request.getResource());
                // A missing tenant throws into the catch below, so the client sees the generic
                // save error.
                if (tenantId == null) {
                    throw new MacException("Unknown tenant.");
                }
            	// The creator comes from the resolver's user id, while the fallback owner below
            	// uses the request's remote user.
            	String creatorId = request.getResourceResolver().getUserID();
                TeamManager tMgr = teamManagerFactory.createTeamManager(request.getResourceResolver(), tenantId);
				Collection<TeamMember> members = tMgr.createTeamMemberList(teamMemberUserIds, teamMemberRoleIds);
				//In case user is pinning a card, if he doesn't define other management team, then he will be assigned 'Owner' role
				if (members.isEmpty() && toPinCard) {
					// When no members were sent and the board is meant for pinning a card, the
					// requesting user becomes the sole member with the owner role.
					members = Arrays.asList(new TeamMember(request.getRemoteUser(), new Role[] {DefaultRoleProvider.ROLE_OWNER}));
				}
                Board board;
				// The type of the request resource decides between create and update: the boards
				// listing page creates; any other resource is treated as a child of an existing
				// board.
				if (request.getResource().isResourceType(RT_BOARDS_PAGE)) { // create new board from page
                	Team team = tMgr.createTeam(creatorId, members, title);
                	board = this.boardManager.createBoard(request.getResourceResolver(), request.getResource().getPath(), title, team);
                } else {
                	// The board is the parent of the request resource; adaptTo yields null if that
                	// parent cannot be adapted to a Board.
                	board = request.getResource().getParent().adaptTo(Board.class);
					Collection<Team> teams = tMgr.getAppliedTeams(board.getPath());
					Team team = null;
					// Three cases: no applied team creates one with the given members; an
					// applicable existing team gets the new member list; otherwise team stays null
					// and updateBoard receives null.
					if (teams.isEmpty()) {
	                    LOGGER.warn("No team defined at {}. Creating new one.", board.getPath());
						team = tMgr.createTeam(creatorId, members, title);
					} else if(tMgr.canApplyTeam(board.getPath())) {
						// When several teams apply, only the first one returned is updated.
						team = teams.iterator().next();
						team.setMembers(members);
					}
	            	this.boardManager.updateBoard(board, title, team);
                }

                // For pinning, the client gets the board's path, card count, subscriber text,
                // title and the current time in milliseconds instead of a redirect.
                if (toPinCard) {
                    Calendar now = Calendar.getInstance();
                    rb.put("path", board.getPath());
                    rb.put("cardsNb", board.getNumberOfCards());
                    long nbOfSubscribers = board.getNumberOfSubscribers();
                    // A negative subscriber count becomes "many", e.g. -1 gives "many" and 3 gives
                    // "3".
                    String usersNb = nbOfSubscribers < 0L ? "many" : String.valueOf(nbOfSubscribers);
                    rb.put("usersNb", usersNb);
                    rb.put("created", now.getTimeInMillis());
                    rb.put("title", board.getTitle());
                } else {
                    // redirect to the board page
                    rb.setRedirect(request.getContextPath() + board.getPath() + ".html");
                }

            } catch (Exception e) {
                // Any failure, including tenant lookup, team handling or board storage, is logged
                // and reported with a generic user message.
                LOGGER.error("Unable to create board", e);
                rb.addMessage(e, new UserMsg("An unexpected error occurred while saving the board."));
            }

        }
    }

    protected void bindBoardManager(final BoardManager boardManager) {
        this.boardManager = boardManager;
    }

    // Each unbind clears its field only if the departing service is the one currently held,
    // keeping any newer binding intact.
    protected void unbindBoardManager(final BoardManager manager) {
        if (this.boardManager == manager) {
            this.boardManager = null;
        }

    }

    protected void bindMacHelper(final MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    protected void unbindMacHelper(final MacHelper helper) {
        if (this.macHelper == helper) {
            this.macHelper = null;
        }

    }

    protected void bindTeamManagerFactory(final TeamManagerFactory teamManagerFactory) {
        this.teamManagerFactory = teamManagerFactory;
    }

    protected void unbindTeamManagerFactory(final TeamManagerFactory factory) {
        if (this.teamManagerFactory == factory) {
            this.teamManagerFactory = null;
        }
    }

}
