/*
 * Wraps a campaign page resource and reads and writes its title, description, owner, thumbnail,
 * creative brief, teams and DAM folder, using the JCR session of the wrapped resource's resolver.
 * The tenant id and page name, fixed at construction, together with the optional damFolderPath
 * page property, locate the campaign's DAM folder. Lookups fall back to the legacy path layout,
 * while creation uses the newer layout and then stores the chosen path in that property. A DAM
 * folder that adapts to SharedFolder has its user set synced by updateCreativeTeam, and the team
 * applied to the page is handled through the TeamManager. Deletion unshares and optionally removes
 * the DAM folder, then removes the page, collecting per-step failures and saving once at the end.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.Campaign;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.Person;
import com.adobe.mac.core.api.team.Team;
import com.adobe.mac.core.api.team.TeamManager;
import com.adobe.mac.core.api.team.TeamManagerFactory;
import com.adobe.mac.core.api.team.TeamMember;
import com.adobe.scc.api.SCSyncService;
import com.adobe.scc.api.SharedFolder;
import com.adobe.scc.api.UserNotFoundException;
import com.day.cq.commons.jcr.JcrConstants;
import com.day.cq.dam.api.AssetManager;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.foundation.Image;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceWrapper;
import org.apache.sling.tenant.Tenant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Campaign}.
 *
 */
public class CampaignImpl extends ResourceWrapper implements Campaign {

    private static final Logger LOGGER = LoggerFactory.getLogger(CampaignImpl.class);

    /**
     * /content/dam/mac/[tenant]/portfolios/default/[campaign]
     */
    private static final String DAM_FOLDER_PATH_FORMAT = "/content/dam/mac/%1$s/portfolios/default/%2$s";

    /**
     * /content/dam/[tenant]/[campaign]
     *
     * @deprecated Legacy location of DAM folders.
     */
    @Deprecated
    private static final String LEGACY_DAM_FOLDER_PATH_FORMAT = "/content/dam/%1$s/%2$s";

    /**
     * Page content property holding an explicit DAM folder path; when non-empty it overrides both
     * path formats, and getOrCreateDAMFolder writes it after creating a folder.
     */
    private static final String DAM_FOLDER_PATH_PROPERTY = "damFolderPath";

    /**
     * Child of the page content node that holds the thumbnail; createImageNode builds it as an
     * nt:unstructured node with an nt:file child named file.
     */
    private static final String IMAGE_NODE = "image";

    private final MacHelper macHelper;

    private final ResourceResolverFactory resourceResolverFactory;

    private final SCSyncService scSyncService;

    /**
     * Taken from the Tenant the resource adapts to and used as the first argument of both DAM path
     * formats.
     */
    private final String tenantId;

    private final String name;

    /**
     * Created once per instance from the wrapped resource's resolver and the tenant id, so all
     * team lookups and changes go through that resolver.
     */
    private final TeamManager teamMgr;


    /**
     * Throws IllegalArgumentException when the resource does not adapt to a Tenant, so every
     * instance has a tenant id; name is the page node name, so a page named spring gives the
     * campaign name spring.
     */
    public CampaignImpl(Resource resource, MacHelper macHelper, ResourceResolverFactory resourceResolverFactory,
            SCSyncService scSyncService, TeamManagerFactory teamManagerFactory) {
        super(resource);
        this.macHelper = macHelper;
        this.resourceResolverFactory = resourceResolverFactory;
        this.scSyncService = scSyncService;

        Tenant tenant = resource.adaptTo(Tenant.class);
        if (tenant == null) {
            throw new IllegalArgumentException("Unable to determine tenant for resource " + resource.getPath());
        }
        this.tenantId = tenant.getId();

        this.name = resource.getName();

        this.teamMgr = teamManagerFactory.createTeamManager(resource.getResourceResolver(), tenantId);

    }


    @Override
    public Page getPage() {
        // Adapted anew on each call, and most methods below use the result directly, so the
        // wrapped resource is expected to adapt to a Page.
        return getResource().adaptTo(Page.class);
    }


    @Override
    public String getTitle() {
        return getStringProperty(JcrConstants.JCR_TITLE);
    }

    @Override
    public String getDescription() {
        return getStringProperty(JcrConstants.JCR_DESCRIPTION);
    }

    @Override
    public Person getOwner() {
        // The owner is whoever created the page content; when jcr:createdBy is unset the empty
        // string is passed on to macHelper.
        String ownerId = getStringProperty(JcrConstants.JCR_CREATED_BY);
        return macHelper.getPerson(getResourceResolver(), ownerId);
    }

    private String getStringProperty(String name) {
        // A missing property yields the empty string, never null, which is what lets
        // getDAMFolderPath test for emptiness.
        return getPage().getProperties().get(name, "");
    }

    /**
     * Writes on the page content node without saving; the caller must save the session afterwards,
     * as getOrCreateDAMFolder does.
     */
    private void setProperty(String name, String value) throws RepositoryException {
        Node contentNode = getPage().getContentResource().adaptTo(Node.class);
        contentNode.setProperty(name, value);
    }

    @Override
    public Image getThumbnail() {
        Image thumbnail = new Image(getPage().getContentResource(), CampaignImpl.IMAGE_NODE);
        // An image node without data is reported as no thumbnail, so callers see null rather than
        // an empty Image.
        if (!thumbnail.hasContent()) {
            thumbnail = null;
        }
        return thumbnail;
    }

    @Override
    public Resource getThumbnailFile() throws MacException {
        Resource thumbnailFile = null;
        Image thumbnail = getThumbnail();
        if (thumbnail != null) {
            try {
            // The parent of the data property is the node holding the binary; for thumbnails
            // written by createImageNode that is image/file/jcr:content.
            thumbnailFile = getResourceResolver().getResource(thumbnail.getData().getParent().getPath());
            } catch (RepositoryException e) {
                throw new MacException("Could not get thumbnail file.", e);
            }
        }
        return thumbnailFile;
    }

    private String getDAMFolderPath() {
        // Plain lookups use the legacy layout as the fallback, so a campaign with no stored path
        // is looked for under /content/dam/[tenant]/[campaign].
        return getDAMFolderPath(true);
    }

    private String getDAMFolderPath(boolean legacy) {
        String damFolderPath = getStringProperty(DAM_FOLDER_PATH_PROPERTY);
        if (StringUtils.isEmpty(damFolderPath)) {
            // Get value according to convention
            String damFolderPathFormat = legacy ? CampaignImpl.LEGACY_DAM_FOLDER_PATH_FORMAT
                    : CampaignImpl.DAM_FOLDER_PATH_FORMAT;
            // With tenant acme and campaign spring this gives /content/dam/acme/spring in legacy
            // mode, otherwise /content/dam/mac/acme/portfolios/default/spring.
            damFolderPath = String.format(damFolderPathFormat, tenantId, name);
        }
        return damFolderPath;
    }

    @Override
    public Resource getDAMFolder() {
        String damFolderPath = getDAMFolderPath();
        Resource damFolder = getResourceResolver().getResource(damFolderPath);
        // A missing folder is only logged; callers treat the null result as meaning there is no
        // folder.
        if (damFolder == null) {
            LOGGER.warn("DAM folder does not exist: {}", damFolderPath);
        }
        return damFolder;
    }

    @Override
    public Resource getBrief() {
        Resource brief = null;
        Resource damFolder = getDAMFolder();
        if (damFolder != null) {
            for (Iterator<Resource> i = damFolder.listChildren(); i.hasNext();) {
                Resource child = i.next();

                // Matched by a case-sensitive name prefix, and the first match in listing order
                // wins; updateBrief removes the old brief first, so normally at most one exists.
                if (child.getName().startsWith("Creative_Brief.")) {
                    brief = child;
                    LOGGER.debug("Found brief: {}", brief.getPath());
                    break;
                }
            }
        }
        return brief;
    }

    private SharedFolder getSharedFolder() {
        SharedFolder sharedFolder = null;
        Resource damFolder = getDAMFolder();
        if (damFolder != null) {
            // Null here means the folder exists but has not been shared.
            sharedFolder = damFolder.adaptTo(SharedFolder.class);
            if (sharedFolder == null) {
                LOGGER.warn("DAM Folder is not shared: {}", damFolder.getPath());
            }
        }
        return sharedFolder;
    }

    /**
     * @return the first team that is applied to the campaign page or null if there is none
     */
    private Team getTeam() throws MacException {
        // Only the first team in the iteration order of the applied teams is used.
        Collection<Team> teams = teamMgr.getAppliedTeams(getPath());
        if (teams.isEmpty()) {
            return null;
        }
        return teams.iterator().next();
    }

    @Override
    public Set<TeamMember> getTeamMembers() throws MacException {
        Team team = getTeam();
        // The set keeps the iteration order of the team's member values and is empty, not null,
        // when no team is applied.
        Set<TeamMember> teamMembers = new LinkedHashSet<TeamMember>();
        if (team != null) {
            teamMembers.addAll(team.getMembers().values());
        }
        return teamMembers;
    }

    @Override
    public Set<String> getCreativeTeamMembers() throws MacException {
        SharedFolder sharedFolder = getSharedFolder();
        if (sharedFolder == null) {
            // Returns an empty immutable set when the DAM folder is missing or not shared.
            return Collections.emptySet();
        }
        return getSharedFolderUsers(sharedFolder);
    }

    /**
     * Returns the SCC group users.
     *
     * @return users, empty if no shared folder is given, never null
     */
    private Set<String> getSharedFolderUsers(SharedFolder sharedFolder) throws MacException {
        Set<String> teamMembers = Collections.emptySet();
        if (sharedFolder != null) {
            long start = System.currentTimeMillis();

            Set<String> userIds = sharedFolder.listUsers();
            // A null user set means the folder still adapts to a SharedFolder but its group is
            // gone; getOrCreateSharedFolder catches this exception to decide to share again.
            if (userIds == null) {
                throw new MacException("Inconsistency: Shared folder exists, but group does not exist anymore");
            }
            teamMembers = userIds;

            LOGGER.info("Getting shared folder users took {} milliseconds.", System.currentTimeMillis() - start);
        }
        return teamMembers;
    }

    @Override
    public void update(String title, String description) throws MacException {
        // update campaign server
        try {
            Page page = getPage();
            LOGGER.info("Update page: {}", page.getPath());
            Node pageContentNode = page.getContentResource().adaptTo(Node.class);
            pageContentNode.setProperty(JcrConstants.JCR_TITLE, title);
            pageContentNode.setProperty(JcrConstants.JCR_DESCRIPTION, description);
            // Saving the session persists every pending change in it, not just the two properties
            // set here.
            save();
        } catch (Exception e) {
            throw new MacException("Could not update campaign page: " + getPath(), e);
        }

        // update DAM folder
        try {
            // Creates the folder under the newer layout when none is found, so updating an older
            // campaign can create its DAM folder.
            Resource damFolder = getOrCreateDAMFolder();
            LOGGER.info("Update DAM folder: " + damFolder.getPath());
            Node damFolderNode = damFolder.adaptTo(Node.class);
            damFolderNode.setProperty(JcrConstants.JCR_TITLE, title);
            save();
        } catch (Exception e) {
            throw new MacException("Could not update DAM folder: " + getDAMFolderPath(), e);
        }
    }

    @Override
    public void updateThumbnail(String mimeType, InputStream content) throws MacException {
        // The stream is consumed into the repository and closed in the finally block, so the
        // shared copy is taken from the saved node via getThumbnailFile, which is why the page
        // save must come first.
        LOGGER.info("Create/update thumbnail.");

        // update Campaign Server instance
        try {
            Node pageContentNode = getPage().getContentResource().adaptTo(Node.class);
            createImageNode(pageContentNode, mimeType, content);
            save();
        } catch (Exception e) {
            throw new MacException("Could not update thumbnail.", e);
        } finally {
            IOUtils.closeQuietly(content);
        }

        // update shared cloud instance
        try {
            long start = System.currentTimeMillis();
            SharedFolder sharedFolder = getSharedFolder();
            // Nothing is pushed when the folder is not shared, and the timing is logged only when
            // it is.
            if (sharedFolder != null) {
                sharedFolder.updateThumbnail(getThumbnailFile());
                LOGGER.info("Updating shared thumbnail took {} milliseconds.", System.currentTimeMillis() - start);
            }
        } catch (Exception e) {
            throw new MacException("Could not update thumbnail on Shared Cloud.", e);
        }

    }

    @Override
    public void removeThumbnail() throws MacException {
        try {
            Resource thumbnail = getPage().getContentResource(CampaignImpl.IMAGE_NODE);
            if (thumbnail != null) {
                LOGGER.info("Remove thumbnail: {}", thumbnail.getPath());
                Node thumbnailNode = thumbnail.adaptTo(Node.class);
                thumbnailNode.remove();
            }
            // Saved even when no thumbnail exists, so any other pending session changes are
            // persisted too.
            save();
        } catch (Exception e) {
            throw new MacException("Could not remove thumbnail.", e);
        }
    }

    private Resource getOrCreateDAMFolder() throws MacException {
        // When the stored or legacy path finds nothing, the folder is created as
        // sling:OrderedFolder at getDAMFolderPath(false) and that path is stored in damFolderPath.
        // For tenant acme and campaign spring with no property set, that is
        // /content/dam/mac/acme/portfolios/default/spring; a stored path whose folder is gone is
        // recreated at the stored path.
        Resource damFolder = getDAMFolder();
        if (damFolder == null) {
            // DAM folder was not set yet or the stored DAM folder does not exist
            String damFolderPath = getDAMFolderPath(false);
            LOGGER.info("Create DAM folder: " + damFolderPath);

            try {
                Session session = getResourceResolver().adaptTo(Session.class);
                JcrUtils.getOrCreateByPath(damFolderPath, "sling:OrderedFolder", session);
                setProperty(DAM_FOLDER_PATH_PROPERTY, damFolderPath);
                // The just-set property is visible in the same session, so this lookup now
                // resolves the stored path to the new node.
                damFolder = getDAMFolder(); // now it must exist - otherwise the creation failed
                save();
            } catch (Exception e) {
                throw new MacException("Could not create DAM folder: " + damFolderPath, e);
            }
        }
        return damFolder;
    }

    @Override
    public void updateBrief(String filename, String mimeType, InputStream content) throws MacException {
        // Removing first, which saves on its own, keeps a brief with a different extension from
        // leaving two Creative_Brief.* children.
        removeBrief();

        // A file named Plan.PDF is saved as Creative_Brief.pdf under the lookup path from
        // getDAMFolderPath, not under a folder created by getOrCreateDAMFolder.
        String path = getDAMFolderPath() + '/' + "Creative_Brief." + FilenameUtils.getExtension(filename).toLowerCase();
        LOGGER.info("Save brief [{}] as: {} ", filename, path);
        try {
            AssetManager assetManager = getResourceResolver().adaptTo(AssetManager.class);

            // The final true asks the AssetManager to save the new asset itself, so no save()
            // follows.
            assetManager.createAsset(path, content, mimeType, true);

        } catch (Exception e) {
            throw new MacException("Could not save brief: " + path, e);
        } finally {
            IOUtils.closeQuietly(content);
        }
    }

    @Override
    public void removeBrief() throws MacException {
        Resource brief = getBrief();
        if (brief != null) {
            LOGGER.info("Remove brief: {}", brief.getPath());
            try {
                Node briefNode = brief.adaptTo(Node.class);
                briefNode.remove();
                save();
            } catch (Exception e) {
                throw new MacException("Could not remove brief: " + brief.getPath(), e);
            }
        }
    }

    @Override
    public boolean canUpdateTeam() {
        return teamMgr.canApplyTeam(getPath());
    }

    @Override
    public Collection<TeamMember> updateTeam(Collection<TeamMember> teamMembers) throws MacException {
        String path = getPath();
        if (!teamMgr.canApplyTeam(path)) {
            // Without permission nothing changes and an empty list comes back, so an empty result
            // alone does not show success; callers can check canUpdateTeam first.
            return Collections.emptyList();
        }
        Collection<Team> teams = teamMgr.getAppliedTeams(path);
        Map<String, TeamMember> oldMembers = Collections.emptyMap();
        Map<String, TeamMember> newMembers;
        if (teams.isEmpty()) {
            // create team
            String ownerId = getStringProperty(JcrConstants.JCR_CREATED_BY);
            // A newly created team is owned by the page creator and named after the campaign
            // title.
            Team team = teamMgr.createTeam(ownerId, teamMembers, getTitle());
            teamMgr.apply(team, path);
            newMembers = team.getMembers();
        } else {
            Team team = teams.iterator().next();
            oldMembers = team.getMembers();
            team.setMembers(teamMembers);
            newMembers = team.getMembers();
            teamMgr.apply(team, path);
        }
        // Starts from every requested member by id, then drops each id the team accepted.
        Map<String, TeamMember> unknownInMC = new HashMap<String, TeamMember>();
        for (TeamMember m : teamMembers) {
            unknownInMC.put(m.getId(), m);
        }
        for (String id : newMembers.keySet()) {
            unknownInMC.remove(id);
        }
        for (String id : oldMembers.keySet()) {
            newMembers.remove(id);
        }
        if (!newMembers.isEmpty()) {
            sendMessages(newMembers.keySet());
        }
        return unknownInMC.values();
    }

    @Override
    public Collection<String> updateCreativeTeam(Collection<String> creativeMembers) throws MacException {
        Team team = getTeam();
        // When sharing has to happen, the group of the first applied team, if any, is handed to
        // the sharing service.
        SharedFolder sharedFolder = getOrCreateSharedFolder(team != null ? team.getGroup(null) : null);
        if (sharedFolder == null) {
            // When sharing is not possible, every requested member is returned as not added.
            return creativeMembers;
        }
        LOGGER.info("Update shared folder users.");
        // Try to add as many as possible, even if some users cannot be added
        java.util.Set<String> teamMembers = new HashSet<String>(creativeMembers);
        long start = System.currentTimeMillis();
        Set<String> users = getSharedFolderUsers(sharedFolder);
        for (String user : users) {
            if (!teamMembers.remove(user)) {
                // remove from shared folder
                LOGGER.info("Remove user [{}] from shared folder.", user);
                sharedFolder.removeUser(user);
            }
        }
        Set<String> unknownTeamMembers = new HashSet<String>();
        for (String userId : teamMembers) {
            try {
                sharedFolder.addUser(userId);
                LOGGER.info("Added user [{}] to shared folder.", userId);
            } catch (UserNotFoundException e) {
                // continue even if a user does not exist
                LOGGER.info("User [{}] does not exist in Shared Cloud.", userId);
                unknownTeamMembers.add(userId);
            } catch (Exception e) {
                String userDisplayName = macHelper.getPersonDisplayName(getResourceResolver(), userId);
                throw new MacException("Could not add user to shared folder: " + userDisplayName, e);
            }
        }

        // send messages, but do not fail
        if (!teamMembers.isEmpty()) {
            // The set passed here still includes ids that failed with UserNotFoundException.
            sendMessages(teamMembers);
        }

        LOGGER.info("Updating shared folder users took {} milliseconds.", System.currentTimeMillis() - start);

        return unknownTeamMembers;
    }

    private SharedFolder getOrCreateSharedFolder(Group grp) throws MacException {
        // An existing share is reused only if its user list can be read; a share whose group is
        // gone is treated as absent and shared again.
        SharedFolder sharedFolder = getSharedFolder();
        if (sharedFolder != null) {
            try {
                getSharedFolderUsers(sharedFolder);
            } catch (MacException e) {
                // a shared folder exists but the group does not exist so we recreate it
                LOGGER.error(e.getMessage());
                sharedFolder = null;
            }
        }
        if (sharedFolder == null) {
            // Returns null when no sync service is present, which updateCreativeTeam reports as
            // all members not added.
            if (scSyncService == null) {
                LOGGER.warn("Cannot share DAM folder {} over Shared Cloud because SCC Service is not configured.",
                        getDAMFolderPath());
                return null;
            }
            Resource damFolder = getOrCreateDAMFolder();

            long start = System.currentTimeMillis();
            try {

                Resource thumbnailFile = getThumbnailFile();
                LOGGER.info("Share DAM folder over Shared Cloud: {}", damFolder.getPath());
                ResourceResolver groupResourceResolver = getGroupResourceResolver();
                try {
                    // The administrative resolver is closed in the finally block whether or not
                    // sharing succeeds.
                    sharedFolder = scSyncService.shareFolder(damFolder, thumbnailFile, grp);
                } finally {
                    groupResourceResolver.close();
                }
            } catch (Exception e) {
                throw new MacException("Could not share DAM folder: " + damFolder.getPath(), e);
            }
            LOGGER.info("Sharing DAM folder took {} milliseconds.", System.currentTimeMillis() - start);
        }
        return sharedFolder;
    }

    private void sendMessages(Collection<String> newTeamMembers) {
        if (newTeamMembers != null) {

            // sending messages is not implemented yet
            for (String userId : newTeamMembers) {
            }
        }
    }

    @Override
    public boolean canDelete() {
        try {
            Session s = getResourceResolver().adaptTo(Session.class);
            // Checks remove permission on the page path with the resolver's own session; a
            // repository error counts as not allowed.
            return s.hasPermission(getPath(), Session.ACTION_REMOVE);
        } catch (RepositoryException e) {
            LOGGER.error("Error while checking permissions", e);
            return false;
        }
    }

    @Override
    public Collection<MacException> delete(boolean deleteDAMFolder) throws MacException {

        if (!canDelete()) {
            throw new MacException("Not allowed to delete this campaign.");
        }

        LOGGER.info("Delete campaign: {}/{}", tenantId, name);

        List<MacException> exceptions = new ArrayList<MacException>();

        // unshare DAM folder
        try {
            unshareDAMFolder();
        } catch (MacException e) {
            LOGGER.error(e.getMessage());
            exceptions.add(e);
        }

        // delete DAM folder
        if (deleteDAMFolder) {
            try {
                deleteDAMFolder();
            } catch (MacException e) {
                LOGGER.error(e.getMessage());
                exceptions.add(e);
            }
        }

        // look up MAC team
        try {
            // A failure looking up the applied team is recorded like the other steps.
            getTeam();
        } catch (MacException e) {
            LOGGER.error(e.getMessage());
            exceptions.add(e);
        }

        // delete campaign page
        try {
            deletePage();
        } catch (MacException e) {
            LOGGER.error(e.getMessage());
            exceptions.add(e);
        }

        // finally save changes
        try {
            Session session = getResourceResolver().adaptTo(Session.class);
            // Persists the pending node removals from the previous steps in one save.
            session.save();
        } catch (Exception e) {
            throw new MacException("Could not delete campaign: " + name, e);
        }

        return exceptions;
    }

    private void deletePage() throws MacException {
        try {
            Page page = getPage();
            LOGGER.info("Delete campaign page: {}", page.getPath());
            Node pageNode = page.adaptTo(Node.class);
            // Removing the page node also removes its subtree, including the content node with its
            // thumbnail.
            pageNode.remove();
        } catch (Exception e) {
            throw new MacException("Could not delete campaign page: " + name, e);
        }
    }

    private void unshareDAMFolder() throws MacException {
        try {
            SharedFolder sharedFolder = getSharedFolder();
            if (sharedFolder != null) {
                LOGGER.info("Unshare DAM folder: {}", getDAMFolderPath());
                sharedFolder.unshare();
            }
        } catch (Exception e) {
            throw new MacException("Could not unshare DAM folder: " + getDAMFolderPath(), e);
        }
    }

    private void deleteDAMFolder() throws MacException {
        try {
            Resource damFolder = getDAMFolder();
            if (damFolder != null) {
                LOGGER.info("Delete DAM folder: {}", damFolder.getPath());
                Node damFolderNode = damFolder.adaptTo(Node.class);
                damFolderNode.remove();
            }
        } catch (Exception e) {
            throw new MacException("Could not delete DAM folder: " + getDAMFolderPath(), e);
        }
    }

    private ResourceResolver getGroupResourceResolver() {
        try {
            // Callers must close the returned resolver; a LoginException becomes an unchecked
            // RuntimeException.
            return resourceResolverFactory.getAdministrativeResourceResolver(null);
        } catch (LoginException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private void save() throws RepositoryException {
        save(getResourceResolver());
    }

    /**
     * Saves each resolver's session in order, and the first failure stops the remaining saves.
     */
    private void save(ResourceResolver... resolvers) throws RepositoryException {
        for (ResourceResolver resolver : resolvers) {
            Session session = resolver.adaptTo(Session.class);
            session.save();
        }
    }

    /**
     * Adds the given file to the node (replacing an existing).
     */
    private static Node createImageNode(Node contentNode, String mimeType, InputStream content)
            throws RepositoryException, IOException {
        try {
            // An existing image node is removed first so the new one replaces it rather than
            // colliding with it; the removal is saved along with the new node by the caller.
            Node oldFile = contentNode.getNode(CampaignImpl.IMAGE_NODE);
            oldFile.remove();
        } catch (PathNotFoundException e) {
            // that's fine, it did not exist
        }

        Node imageNode = contentNode.addNode(CampaignImpl.IMAGE_NODE, JcrConstants.NT_UNSTRUCTURED);
        createNtFile(imageNode, "file", mimeType, content);
        return imageNode;
    }

    /**
     * Creates a nt:file node and attaches the given content as resource to it.
     */
    private static Node createNtFile(Node parentNode, String nodeName, String mimeType, InputStream content)
            throws RepositoryException {
        // getOrAddNode would reuse existing children, but under the freshly added image node both
        // file and jcr:content are always new.
        Node fileNode = JcrUtils.getOrAddNode(parentNode, nodeName, JcrConstants.NT_FILE);
        Node resourceNode = JcrUtils.getOrAddNode(fileNode, JcrConstants.JCR_CONTENT, JcrConstants.NT_RESOURCE);
        // A null or empty MIME type leaves jcr:mimeType unset.
        if (!StringUtils.isEmpty(mimeType)) {
            resourceNode.setProperty(JcrConstants.JCR_MIMETYPE, mimeType);
        }
        // The binary is read from the stream here, but the stream is not closed in this method;
        // updateThumbnail closes it.
        Binary binary = resourceNode.getSession().getValueFactory().createBinary(content);
        resourceNode.setProperty(JcrConstants.JCR_DATA, binary);
        return fileNode;
    }
}
