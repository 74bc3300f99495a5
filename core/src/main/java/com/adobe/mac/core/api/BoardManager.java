package com.adobe.mac.core.api;

import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.mac.core.api.team.Team;
import com.day.cq.wcm.api.Page;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Board and feed operations for a tenant. Every method works through the resource resolver passed
 * in by the caller.
 */
public interface BoardManager {

    /**
     * Resource type of the page that holds a tenant's boards, as opposed to Board.RESOURCETYPE for
     * one board.
     */
    public static final String BOARDS_RESOURCETYPE = "mac/components/boardspage";
    /**
     * Node name of that boards page.
     */
    public static final String BOARDS_PAGE_NAME = "boards";

    /**
     * createFeedIfNecessary decides whether a missing feed is created. Failures surface as
     * MacException.
     */
    public Feed getOrCreateFeed(
            final ResourceResolver resolver,
            final String userId,
            final boolean createFeedIfNecessary
    ) throws MacException;

    /**
     * Creates a board below the boards page at path and applies the team to it.
     *
     * @param resolver
     * @param path  the boards page (or its jcr:content)
     * @param title
     * @param team  OPTIONAL the team of the board
     * @return
     */
    public Board createBoard(final ResourceResolver resolver, final String path, final String title, final Team team) throws MacException;

    /**
     * Deletes the board with its activity stream and followers, if the user may remove it.
     */
    public void deleteBoard(final Board board) throws MacException;

    /**
     * Sets the title and applies the team (a null team leaves the team as it is).
     */
    public void updateBoard(final Board board, final String title, final Team team) throws MacException;

    public Board getBoard(final ResourceResolver resolver, final String userId, final String boardName) throws MacException;

    /**
     * Variant that finds the board from an activity stream instead of a path.
     */
    public Board getBoard(final ActivityStream activityStream) throws MacException;

    /**
     * For a given user, return the page with boards.
     *
     * @param resolver
     * @param userId
     * @param createBoardsPageIfNecessary Create a boards page if the board page does not exist
     * @return
     */
    public Page getBoardsPage(
            final ResourceResolver resolver,
            final String userId,
            final boolean createBoardsPageIfNecessary
    );

    /**
     * @param resolver
     * @param userId   If the user identifier is null, lookup boards for the currently logged in user.
     * @return An iterable of all boards that the user can view.
     */
    Iterable<Board> getReadableBoards(final ResourceResolver resolver, final String userId);

    /**
     * @param resolver
     * @param userId   If the user identifier is null, lookup boards for the currently logged in user.
     * @return An iterable of all boards that the user can edit (subscribed boards).
     */
    Iterable<Board> getWriteableBoards(final ResourceResolver resolver, final String userId);

    /**
     * @param resolver
     * @param userId   If the user identifier is null, lookup boards for the currently logged in user.
     * @param checkWrite         Only boards that the user can edit.
     * @param includeUserBoards
     * @param includeGroupBoards
     * @return An iterable of all boards that the user can view, and is interested in.
     */
    public Iterable<Board> getBoards(
            final ResourceResolver resolver,
            final String userId,
            final boolean checkWrite,
            final boolean includeUserBoards,
            final boolean includeGroupBoards);
}
