package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.mac.core.Board;
import com.adobe.mac.core.Card;
import com.adobe.mac.core.MacHelper;

import java.io.IOException;
import java.util.Calendar;

import javax.jcr.Node;
import javax.servlet.ServletException;

import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoardServlet extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory
            .getLogger(BoardServlet.class);

    private MacHelper macHelper;

    private ActivityManager activityManager;

    @Override
    protected void doPost(SlingHttpServletRequest request,
            SlingHttpServletResponse response) throws ServletException,
            IOException {
        String selectors = request.getRequestPathInfo().getSelectorString();
        if (selectors.contains("pin")) {
            pin(request, response);
        } else if (selectors.contains("createStaticCard")) {
            createStaticCard(request, response);
        }
    }

    private void pin(SlingHttpServletRequest request,
            SlingHttpServletResponse response) {

        response.setContentType("application/json");
        response.setCharacterEncoding("utf-8");

        String cardPath = request.getParameter("cardPath");
        String action = request.getParameter("action");

        if (!"pin".equals(action) && !"unpin".equals(action)) {
            writeError(response, 400,
                    "action parameter is missing or incorrect");
            return;
        }

        if (cardPath != null && !"".equals(cardPath)) {
            try {
                Board board = getBoard(request.getResource());
                if (board != null) {
                    Resource card = request.getResourceResolver().getResource(
                            cardPath);
                    if (card != null) {
                        JSONObject ret = new JSONObject();
                        if ("pin".equals(action)) {
                            Card refCard = board.pinCard(new CardImpl(card));
                            ((Node) refCard.adaptTo(Node.class)).getSession()
                                    .save();
                            Calendar now = Calendar.getInstance();
                            ret.put("path", refCard.getPath());
                            ret.put("created", now.getTimeInMillis());
                        } else {
                            if (board.unpinCard(new CardImpl(card))) {
                                ((Node) board.adaptTo(Node.class)).getSession()
                                        .save();
                            } else {
                                throw new Exception("unable to unpin card");
                            }
                        }
                        long nbOfSubscribers = board.getNumberOfSubscribers();
                        String usersNb = nbOfSubscribers < 0L ? "many"
                                : String.valueOf(nbOfSubscribers);
                        ret.put("usersNb", usersNb);
                        ret.put("cardsNb", board.getNumberOfCards());

                        ret.write(response.getWriter());
                    } else {
                        writeError(response, 400,
                                "Failed to access the card: " + cardPath);
                    }
                } else {
                    writeError(response, 400,
                            "Failed to adapt the resource to a board: "
                                    + request.getResource().getPath());
                }
            } catch (Exception e) {
                writeError(response,
                        500,
                        e.getMessage());
            }
        } else {
            writeError(response, 400,
                    "cardPath parameter is missing");
        }
    }

    private Board getBoard(Resource board) {
        String boardParentPath = Text.getRelativeParent(board.getPath(), 1);
        Resource boardParent = board.getResourceResolver().getResource(
                boardParentPath);
        return boardParent != null ? boardParent.adaptTo(Board.class) : null;
    }

    private void writeError(SlingHttpServletResponse response, int status,
            String errMsg) {
        response.setStatus(status);
        try {
            JSONObject ret = new JSONObject();
            ret.put("error", errMsg);
            ret.write(response.getWriter());
        } catch (JSONException e) {
            log.error("building JSON response", e);
        } catch (IOException e) {
            log.error("writing error", e);
        }
    }

    private void createStaticCard(SlingHttpServletRequest request,
            SlingHttpServletResponse response) {
        Board board = getBoard(request.getResource());
        RequestParameter file = request.getRequestParameter("file");
        try {
            board.createStaticCard(request.getRemoteUser(),
                    file.getFileName(), file.getContentType(),
                    file.getInputStream());
        } catch (Exception e) {
            writeError(response, 500,
                    e.getMessage());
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

    protected void bindActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    protected void unbindActivityManager(ActivityManager manager) {
        if (this.activityManager == manager) {
            this.activityManager = null;
        }
    }
}
