package com.adobe.mac.core.api;

import com.adobe.mac.core.api.team.TeamMember;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.foundation.Image;

import java.io.InputStream;
import java.util.Collection;
import java.util.Set;

import org.apache.sling.api.resource.Resource;

/**
 * Encapsulate operations on Portfolios/Campaigns.
 *
 */
public interface Campaign extends Resource {
    /**
     * Positional String.format pattern. For example, arguments "a" and "b" give /content/dam/a/b.
     */
    String DAM_FOLDER_PATH_FORMAT = "/content/dam/%1$s/%2$s";
    /**
     * Takes one argument. For example, "a" gives /content/mac/a/portfolios/default.
     */
    String CAMPAIGNS_ROOT_PATH_FORMAT = "/content/mac/%1$s/portfolios/default";
    /**
     * For example, arguments "a" and "b" give the group name mac-a-b.
     */
    String GROUP_NAME_FORMAT = "mac-%1$s-%2$s";
    /**
     * Ends with a dot so that an extension can be appended, for example Creative_Brief.pdf.
     */
    String BRIEF_FILENAME = "Creative_Brief.";

    public String getPath();

    public Page getPage();

    public String getTitle();

    public String getDescription();

    public Person getOwner();

    public Image getThumbnail();

    /**
     * Unlike getThumbnail, this returns the file resource and can fail with MacException.
     */
    public Resource getThumbnailFile() throws MacException;

    public Resource getDAMFolder();

    public Resource getBrief();

    public Set<TeamMember> getTeamMembers() throws MacException;

    /**
     * @return the ids of the creative team: the users of the campaign's shared folder
     */
    public Set<String> getCreativeTeamMembers() throws MacException;

    /**
     * @return whether the current user may change the team
     */
    public boolean canUpdateTeam();

    /**
     * @return whether the current user may delete the campaign
     */
    public boolean canDelete();

    /**
     * Updates the campaign with the following parameters.
     *
     * @param title
     * @param description
     */
    public void update(String title, String description) throws MacException;

    /**
     * Updates the Thumbnail for this Portfolio
     *
     * @param mimeType
     * @param is
     */
    public void updateThumbnail(String mimeType, InputStream is) throws MacException;

    /**
     * Removes the Thumbnail from this Portfolio
     *
     */
    public void removeThumbnail() throws MacException;

    /**
     * Updates the campaign with the following List of invited team members.
     *
     * @param teamMembers
     * @return List of successfully invited team members
     */
    public Collection<TeamMember> updateTeam(Collection<TeamMember> teamMembers) throws MacException;

    /**
     * Shares the campaign's DAM folder with the given creative users.
     *
     * @param userIds
     * @return the users that could not be added
     */
    public Collection<String> updateCreativeTeam(Collection<String> userIds) throws MacException;

    /**
     * Crawls through the portfolio folder structure and removes all nodes as well as the DAM folder <br>
     * <b>Careful: There is no undo</b>
     *
     * @return List of MacExceptions that might be non-fatal, if force was set to true.
     */
    public Collection<MacException> delete(boolean force) throws MacException;

    /**
     * Updates the creative brief with the given parameters. <br/>
     * Will create a renditions, e.g. for cq5dam.thumbnail.140.100 and also update the corresponding timestamps.
     *
     * @param filename
     * @param mimetype
     * @param is
     */
    public void updateBrief(String filename, String mimetype, InputStream is) throws MacException;

    /**
     * Removes the creative brief from the Portfolio <br>
     * Does not remove any renditions of the document.
     *
     */
    void removeBrief() throws MacException;

}
