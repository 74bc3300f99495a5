/*
 * Handles JSON POST requests on board and feed pages that change cards or remove the whole board.
 * doPost picks one handler from the selector string. Each handler writes its result or error into
 * a shared ResponseBuilder, and doPost sends that builder once at the end. Each handler finds its
 * target container from the parent of the requested resource, adapted to CardContainer, so the
 * request is expected on a child of the board or feed resource. The OSGi references are set and
 * cleared through the bind and unbind methods at the end of the class.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.comments.CommentManager;
import com.adobe.mac.core.api.Board;
import com.adobe.mac.core.api.BoardManager;
import com.adobe.mac.core.api.Card;
import com.adobe.mac.core.api.CardContainer;
import com.adobe.mac.core.api.Feed;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.client.ResponseBuilder;
import com.adobe.mac.core.api.client.UserMsg;

import java.io.IOException;
import java.util.Calendar;

import javax.jcr.Node;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered for POST with the json extension on both board and feed page types; doPost dispatches
 * only on these three selectors.
 */
@SlingServlet(selectors = {"pin", "createStaticCard", "delete"}, resourceTypes = {"mac/components/boardpage", "mac/components/feedpage"}, methods = "POST", extensions = "json")
public class BoardServlet extends SlingAllMethodsServlet {
    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(BoardServlet.class);

    /** A handle on the Mac Helper service OSGi service */
    @Reference
    private MacHelper macHelper = null;

    /** A handle on the ActivityManager OSGi service */
    @Reference
    private ActivityManager activityManager = null;

    /** A handle on the {@link BoardManager} service OSGi service */
    @Reference
    private BoardManager boardManager = null;

    /** A handle on the CommentManager OSGi service */
    @Reference
    private CommentManager commentManager = null;

    // The branches test substrings of the whole selector string in a fixed order, so the first
    // match wins; when none matches, the builder is still sent with nothing set by this class.
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        String selectors = request.getRequestPathInfo().getSelectorString();
        ResponseBuilder rb = new ResponseBuilder();

        if (selectors.contains("pin")) {
            pin(request, rb);
        } else if (selectors.contains("createStaticCard")) {
            createStaticCard(request, rb);
        } else if (selectors.contains("delete")) {
        	deleteBoard(request, rb);
        }

        // Sending follows every branch, so errors a handler records on the builder reach the
        // client in the same response instead of being thrown.
        rb.send(request, response);
    }


    /**
     * Pin, unpin or delete a card on this board
     *
     * @param request the POST request
     */
    private void pin(SlingHttpServletRequest request, ResponseBuilder rb) {
        String cardPath = request.getParameter("cardPath");
        String action = request.getParameter("action");
        // The action is checked before cardPath, so a request missing both reports only the action
        // error.
        if (!"delete".equals(action) && !"pin".equals(action) && !"unpin".equals(action)) {
            rb.setError(HttpServletResponse.SC_BAD_REQUEST, "action parameter is missing or incorrect");
        } else {
            if (cardPath == null || "".equals(cardPath)) {
                rb.setError(HttpServletResponse.SC_BAD_REQUEST, "cardPath parameter is missing");
            } else {
                try {
                    // The feed-action and unpin exceptions thrown below land in the catch at the
                    // end and become the builder's error message.
                    CardContainer container = this.getContainer(request.getResource());
                    if (container != null) {
                        Resource cardRes = request.getResourceResolver().getResource(cardPath);
                        if (cardRes != null) {
                            // Wraps the resource found at cardPath together with the comment
                            // manager, so the container methods receive a Card.
                            Card card = new CardImpl(cardRes, this.commentManager);
                            if (container instanceof Feed) {
                                Feed feed = (Feed) container;
                                // A feed accepts only unpin, which hides the card; delete or pin
                                // on a feed throws and comes back as an error.
                                if (!"unpin".equals(action)) {
                                    throw new Exception("unsupported feed action: " + action);
                                }

                                feed.hideCard(card);
                                // Saves the JCR session behind the feed node so the hide is
                                // persisted within this request.
                                feed.adaptTo(Node.class).getSession().save();
                            } else {
                                Board board = (Board) container;
                                if ("delete".equals(action)) {
                                    board.deleteCard(card);
                                } else if ("pin".equals(action)) {
                                    // pinCard returns the card placed on the board; its path and
                                    // the current time in milliseconds are returned to the client.
                                    Card refCard = board.pinCard(card);
                                    Calendar now = Calendar.getInstance();
                                    rb.put("path", refCard.getPath());
                                    rb.put("created", now.getTimeInMillis());
                                } else if (!board.unpinCard(card)) {
                                    throw new Exception("unable to unpin card");
                                }

                                // One save covers whichever of delete, pin or unpin ran above, and
                                // it happens before the counts for the response are read.
                                board.adaptTo(Node.class).getSession().save();
                                long nbOfSubscribers = board.getNumberOfSubscribers();
                                // A negative subscriber count is reported as the text "many"; for
                                // example -1 gives "many" and 12 gives "12".
                                String usersNb = nbOfSubscribers < 0L ? "many" : String.valueOf(nbOfSubscribers);
                                rb.put("usersNb", usersNb);
                                rb.put("cardsNb", board.getNumberOfCards());
                            }
                        } else {
                            rb.setError(HttpServletResponse.SC_BAD_REQUEST, "Failed to access the card: " + cardPath);
                        }
                    } else {
                        rb.setError(HttpServletResponse.SC_BAD_REQUEST, "Failed to adapt the resource to a card container: " + request.getResource().getPath());
                    }
                } catch (Exception e) {
                    rb.setError(e.getMessage());
                }
            }
        }

    }

    /**
     * Adapt the parent of a resource to the container it represents.
     *
     * @param cardContainer the resource
     * @return a CardContainer or null if it could not be achieved
     */
    private CardContainer getContainer(Resource cardContainer) {
        // Level 1 drops the last path segment, e.g. "/content/b1/jcr:content" becomes
        // "/content/b1".
        String parentPath = Text.getRelativeParent(cardContainer.getPath(), 1);

        Resource parent = cardContainer.getResourceResolver().getResource(parentPath);
        // Returns null when no resource exists at the parent path or when the parent cannot be
        // adapted to CardContainer.
        return parent != null ? parent.adaptTo(CardContainer.class) : null;
    }

    /**
     * Create a static card
     *
     * @param request the POST request
     */
    private void createStaticCard(SlingHttpServletRequest request, ResponseBuilder rb) {
        // Set before any work so that the response, including an error added below, is built for
        // iframe transport.
        rb.setIframeTransport(true);

        CardContainer container = this.getContainer(request.getResource());
        // The uploaded file parameter supplies the name, content type and stream for the new card,
        // passed along with the remote user's id.
        RequestParameter file = request.getRequestParameter("file");

        try {
            ((Board) container).createStaticCard(request.getRemoteUser(), file.getFileName(), file.getContentType(), file.getInputStream());
        } catch (Exception e) {
            // Any exception from the cast, the file access or card creation is logged with its
            // stack trace, and its message is returned to the client.
            log.error("Unable to create static card:", e);
            rb.setError(e.getMessage());
        }
    }
    /**
     * Delete a board
     *
     * @param request the POST request
     */
    private void deleteBoard(SlingHttpServletRequest request, ResponseBuilder rb) {
    	CardContainer container = this.getContainer(request.getResource());
    	log.info("Delete board: " + container.getPath());

        try {
        	Board board = (Board) container;
        	this.boardManager.deleteBoard(board);

        	// The redirect leads to the boards listing under the user's home page, e.g. context
        	// "/app" and home page "/h/u" give "/app/h/u/boards.html".
        	String redirect = (request.getContextPath() + macHelper.getUserHomePage(request.getResourceResolver(),
                request.getRemoteUser(), false).getPath() + "/boards.html");
        	rb.setRedirect(redirect);
        } catch (Exception e) {
            // On failure no redirect is set; the exception is recorded along with a generic
            // message for the user.
            rb.addMessage(e, new UserMsg("An unexpected error occurred while deleting the board."));
        }

    }

    protected void bindMacHelper(final MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    // Each unbind clears its field only if the departing service is the instance currently held,
    // so a late unbind of an older instance does not wipe a newer binding.
    protected void unbindMacHelper(final MacHelper helper) {
        if (this.macHelper == helper) {
            this.macHelper = null;
        }

    }

    protected void bindActivityManager(final ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    protected void unbindActivityManager(final ActivityManager manager) {
        if (this.activityManager == manager) {
            this.activityManager = null;
        }

    }

    protected void bindBoardManager(final BoardManager boardManager) {
        this.boardManager = boardManager;
    }

    protected void unbindBoardManager(final BoardManager manager) {
        if (this.boardManager == manager) {
            this.boardManager = null;
        }

    }

    protected void bindCommentManager(final CommentManager commentManager) {
        this.commentManager = commentManager;
    }

    protected void unbindCommentManager(final CommentManager manager) {
        if (this.commentManager == manager) {
            this.commentManager = null;
        }

    }
}
