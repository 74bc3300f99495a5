package com.adobe.mac.core.api;

import com.adobe.granite.activitystreams.Activity;
import com.adobe.mac.core.api.team.TeamMember;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Set;

/**
 * Besides the container methods, a board creates cards, pins and unpins existing ones, and reports
 * its team and subscriber counts. Card creation comes in three forms: plain, static from a stream,
 * and reference to another card.
 */
public interface Board extends CardContainer {

    /**
     * Resource type of a single board page. Do not confuse it with
     * BoardManager.BOARDS_RESOURCETYPE, the page that lists boards. Compare against this constant
     * rather than repeating the literal.
     */
    public static final String RESOURCETYPE = "mac/components/boardpage";

    /**
     * @return When was the board last changed (in epoch milliseconds).
     */
    public long getLastModified();

    /**
     * @return When was the board created, or null if unknown.
     */
    public Calendar getCreated();

    /**
     * @return How many cards does the board have?
     */
    public long getNumberOfCards();

    /**
     * @return The title of this board.
     */
    public String getTitle();

    /**
     * Sets and saves the title of this board.
     */
    public void setTitle(String title) throws MacException;

    /**
     * @return How many users have subscribed to the board?
     */
    public long getNumberOfSubscribers();

    /**
     * Return the set of users who can access this board. Could be empty; can never be null.
     * @return Set<TeamMember>
     * @throws MacException
     *
     */
    public Set<TeamMember> getTeamMembers() throws MacException;

    /**
     * @return true if this boards are a user board for the member only
     */
    public boolean isUserBoard();

    /**
     * @return true if this boards are a board for a group of members
     */
    public boolean isGroupBoard();

    /**
     * Create a card.
     *
     * @param activity
     * @param userId
     * @return newly created card
     */
    public Card createCard(final Activity activity, final String userId);

    /**
     * Create a static dynamic card.
     *
     * @param userId
     * @param fileName
     * @param mimeType
     * @param is
     * @return
     */
    Card createStaticCard(final String userId, final String fileName, final String mimeType, final InputStream is) throws MacException;

    /**
     *
     * @param activity
     * @param userId
     * @param card
     * @return newly created card
     */
    public Card createReferenceCard(final Activity activity, final String userId, final Card card);

    /**
     * Check whether a card is pinned on this board.
     *
     * @param card
     * @return
     */
    public boolean isPinned(final Card card);

    /**
     * Pins card on this board.
     *
     * @param card
     * @return
     */
    public Card pinCard(final Card card);

    /**
     * Unpins (= removes) a card from this board. If the card is static, the
     * card will be deleted as well.
     *
     * @param card
     * @return
     */
    public boolean unpinCard(final Card card) throws MacException;

    /**
     * Deletes a card held by this board and marks the reference cards pointing to it for the
     * garbage collector.
     */
    public void deleteCard(final Card card) throws MacException;

    /**
     * Removes references card that are not referenced on any board anymore.
     */
    public void removeOrphanedReferenceCards();
}
