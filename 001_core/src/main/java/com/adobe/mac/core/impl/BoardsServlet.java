package com.adobe.mac.core.impl;

import com.adobe.mac.core.Board;
import com.adobe.mac.core.BoardManager;
import com.adobe.mac.core.MacHelper;
import com.adobe.mac.core.MacServletUtils;
import com.adobe.mac.core.Person;

import java.io.IOException;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoardsServlet extends SlingAllMethodsServlet {

    public static final String SAVE_SELECTOR = "save";

    public static final String DELETE_SELECTOR = "delete";

    public static final String TO_PIN_CARD_SELECTOR = "toPinCard";

    public static final String RT_BOARDS_PAGE = "mac/components/boardspage";

    public static final String RT_BOARD_PAGE = "mac/components/boardpage";

    private static final Logger LOGGER = LoggerFactory.getLogger(BoardsServlet.class);

    public static final String TITLE_PARAM = "title";

    public static final String TEAM_MEMBER_USER_ID_PARAM = "teamMemberUserId";

    private BoardManager boardManager;

    private MacHelper macHelper;

    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
        throws ServletException, IOException {
        String selectors = request.getRequestPathInfo().getSelectorString();
        try {
            if (selectors.contains(SAVE_SELECTOR)) {
                saveBoard(request, response, selectors.contains(TO_PIN_CARD_SELECTOR));
            } else if (selectors.contains(DELETE_SELECTOR)) {
                deleteBoard(request, response);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private void saveBoard(SlingHttpServletRequest request, SlingHttpServletResponse response,
                           boolean toPinCard) throws IOException, JSONException {
        MacServletUtils.setContentTypeToJSON(response);
        Person person = macHelper.getPerson(request.getResourceResolver());
        String title = request.getParameter(TITLE_PARAM);
        String[] teamMemberUserIds = request.getParameterValues(TEAM_MEMBER_USER_ID_PARAM);
        JSONObject content = new JSONObject();
        if (StringUtils.isBlank(title)) {
            content
                .put("message", MacServletUtils.error("Please enter a board title."));
        } else {
            try {
                Board board;
                if (request.getResource().isResourceType(RT_BOARDS_PAGE)) {
                    board =
                        boardManager.createBoard(request.getResourceResolver(), person.getId(),
                            request.getResource().getPath(), title, teamMemberUserIds);
                } else {
                    board =
                        boardManager.updateBoard(request.getResourceResolver(), person.getId(),
                            request.getResource().getPath(), title, teamMemberUserIds);
                }
                if (toPinCard) {
                    Calendar now = Calendar.getInstance();
                    content.put("path", board.getPath());
                    content.put("cardsNb", board.getNumberOfCards());
                    final long nbOfSubscribers = board.getNumberOfSubscribers();
                    final String usersNb = nbOfSubscribers < 0L ? "many" :
                        String.valueOf(nbOfSubscribers);
                    content.put("usersNb", usersNb);
                    content.put("created", now.getTimeInMillis());
                } else {
                    content.put("redirect", request.getContextPath() + board.getPath() + ".html");
                }
            } catch (Exception e) {
                LOGGER.error("Unable to create board", e);
                content.put("message", MacServletUtils.error(e.getMessage()));
            }
        }

        content.write(response.getWriter());
    }

    private void deleteBoard(SlingHttpServletRequest request, SlingHttpServletResponse response)
        throws IOException, JSONException {
        MacServletUtils.setContentTypeToJSON(response);
        ResourceResolver resourceResolver = request.getResourceResolver();
        String boardPath = request.getParameter("boardPath");
        JSONObject content = new JSONObject();
        if (!StringUtils.isEmpty(boardPath)) {
            LOGGER.info("Delete board: " + boardPath);
            Resource boardResource = resourceResolver.getResource(boardPath);
            if (boardResource != null) {
                try {
                    boardResource.adaptTo(Node.class).remove();
                    resourceResolver.adaptTo(Session.class).save();
                } catch (RepositoryException e) {
                    content.put("message", MacServletUtils.error(e.getMessage()));
                }
            } else {
                content.put("message", MacServletUtils.error("Board does not exist: " + boardPath));
            }
        }
        content.put("refresh", MacServletUtils.getCurrentPagePath(request) + ".content.html");
        content.write(response.getWriter());
    }

    protected void bindBoardManager(BoardManager paramBoardManager) { this.boardManager = paramBoardManager; }

    protected void unbindBoardManager(BoardManager paramBoardManager) {
        if (this.boardManager == paramBoardManager) {
            this.boardManager = null;
        }
    }

    protected void bindMacHelper(MacHelper paramMacHelper) { this.macHelper = paramMacHelper; }

    protected void unbindMacHelper(MacHelper paramMacHelper) {
        if (this.macHelper == paramMacHelper) {
            this.macHelper = null;
        }
    }
}
