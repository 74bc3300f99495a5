package com.adobe.mac.core.impl;

import com.adobe.mac.core.Campaign;
import com.adobe.mac.core.MacException;
import com.adobe.mac.core.MacHelper;
import com.adobe.mac.core.Person;
import com.adobe.mac.core.TeamMember;
import com.adobe.scc.api.SCSyncService;
import com.adobe.scc.api.SharedFolder;
import com.adobe.scc.api.UserNotFoundException;
import com.day.cq.dam.api.AssetManager;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.foundation.Image;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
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
 * Campaign.
 */
public class CampaignImpl
        extends ResourceWrapper
        implements Campaign {

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CampaignImpl.class);

    private static final String IMAGE_NODE = "image";

    /**
     * Helper for Marketing Cloud.
     */
    private final MacHelper macHelper;

    /**
     * Resource resolver factory.
     */
    private final ResourceResolverFactory resourceResolverFactory;

    /**
     * SC Sync Service.
     */
    private final SCSyncService scSyncService;

    /**
     * Tenant id.
     */
    private final String tenantId;

    /**
     * Campaign name.
     */
    private final String name;

    /**
     * Create a new instance.
     * 
     * @param resource  Underlying resource.
     * @param macHelper     Helper.
     * @param resourceResolverFactory Resource resolver factory.
     * @param scSyncService SC sync service.
     */
    public CampaignImpl(Resource resource,
                        MacHelper macHelper,
                        ResourceResolverFactory resourceResolverFactory,
                        SCSyncService scSyncService) {
        super(resource);
        this.macHelper = macHelper;
        this.resourceResolverFactory = resourceResolverFactory;
        this.scSyncService = scSyncService;

        // tenantId stays null when the resource does not adapt to a tenant.
        Tenant tenant = resource.adaptTo(Tenant.class);
        tenantId = tenant != null ? tenant.getId() : null;
        name = resource.getName();
    }

    @Override
    public Page getPage() {
        return getResource().adaptTo(Page.class);
    }

    @Override
    public String getTitle() {
        return getProperty("jcr:title");
    }

    @Override
    public String getDescription() {
        return getProperty("jcr:description");
    }

    @Override
    public Person getOwner() {
        final String ownerId = getProperty("jcr:createdBy");
        return macHelper.getPerson(getResourceResolver(), ownerId);
    }

    /**
     * A missing property yields an empty string, not null.
     */
    private String getProperty(String name) {
        return getPage().getProperties().get(name, "");
    }

    @Override
    public Image getThumbnail() {
        Image thumbnail = new Image(getPage().getContentResource(), IMAGE_NODE);
        // Callers get null rather than an image with no content.
        if (!thumbnail.hasContent()) {
            thumbnail = null;
        }
        return thumbnail;
    }

    @Override
    public Resource getThumbnailFile() throws MacException {
        Resource thumbnailFile = null;
        final Image thumbnail = getThumbnail();
        if (thumbnail != null) {
            try {
                // Resolves the resource that holds the thumbnail's binary data. If there is no
                // thumbnail, the result is null.
                thumbnailFile = getResourceResolver().getResource(thumbnail.getData().getParent().getPath());
            } catch (RepositoryException e) {
                throw new MacException("Could not get thumbnail file.", e);
            }
        }
        return thumbnailFile;
    }

    private String getDAMFolderPath() {
        // For example, tenant "acme" and campaign "spring" give /content/dam/acme/spring. A null
        // tenant id appears as the text "null" in the path.
        return String.format("/content/dam/%1$s/%2$s", tenantId, name);
    }

    @Override
    public Resource getDAMFolder() {
        final String damFolderPath = getDAMFolderPath();
        final Resource damFolder = getResourceResolver().getResource(damFolderPath);
        if (damFolder == null) {
            LOGGER.warn("DAM folder does not exist: {}", damFolderPath);
        }
        return damFolder;
    }

    @Override
    public Resource getBrief() {
        Resource brief = null;
        final Resource damFolder = getDAMFolder();
        if (damFolder != null) {
            // lookup brief
            Resource child;
            for (Iterator<Resource> children = damFolder.listChildren(); children.hasNext();) {
                child = children.next();
                // Only the first child in iteration order whose name starts with this prefix is
                // taken.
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
        final Resource damFolder = getDAMFolder();
        if (damFolder != null) {
            sharedFolder = damFolder.adaptTo(SharedFolder.class);
            if (sharedFolder == null) {
                LOGGER.warn("DAM Folder is not shared: {}", damFolder.getPath());
            }
        }
        return sharedFolder;
    }

    private String getGroupName() {
        // For example, tenant "acme" and campaign "spring" give mac-acme-spring.
        return String.format("mac-%1$s-%2$s", tenantId, name);
    }

    private Group getGroup(ResourceResolver groupResourceResolver) throws MacException {
        final String groupName = getGroupName();
        try {
            final UserManager userManager = groupResourceResolver.adaptTo(UserManager.class);
            final Group group = (Group) userManager.getAuthorizable(groupName);
            if (group == null) {
                LOGGER.warn("Group does not exist: {}", groupName);
            }
            return group;
        } catch (Exception e) {
            throw new MacException("Could not get group: " + groupName, e);
        }
    }

    @Override
    public Set<TeamMember> getTeamMembers() throws MacException {
        final Set<TeamMember> teamMembers = new LinkedHashSet<TeamMember>();

        // Group members come first, then shared folder users. The LinkedHashSet keeps that order
        // and drops duplicates. A group failure propagates, while a shared folder failure is only
        // logged.
        final ResourceResolver groupResourceResolver = getGroupResourceResolver();
        try {
            teamMembers.addAll(getGroupMembers(getGroup(groupResourceResolver)));
        } finally {
            groupResourceResolver.close();
        }

        try {
            teamMembers.addAll(getSharedFolderUsers(getSharedFolder()));
        } catch (MacException e) {
            LOGGER.error(e.getMessage());
        }

        return teamMembers;
    }

    private List<TeamMember> getGroupMembers(Group group) throws MacException {
        // A null group yields an immutable empty list.
        List<TeamMember> teamMembers = Collections.emptyList();
        if (group != null) {
            teamMembers = new ArrayList<TeamMember>();
            try {
                for (Iterator<Authorizable> members = group.getMembers(); members.hasNext();) {
                    final Authorizable member = members.next();
                    teamMembers.add(new TeamMember(member.getID()));
                }
            } catch (Exception e) {
                throw new MacException("Could not list group members of group: " + getGroupName(), e);
            }
        }
        return teamMembers;
    }

    private List<TeamMember> getSharedFolderUsers(SharedFolder sharedFolder) throws MacException {
        List<TeamMember> teamMembers = Collections.emptyList();

        if (sharedFolder != null) {
            final long start = System.currentTimeMillis();
            final Set<String> userIds = sharedFolder.listUsers();
            // A null user set is treated as a broken share, not as an empty one;
            // getOrCreateSharedFolder relies on this exception to trigger sharing again.
            if (userIds == null) {
                throw new MacException("Inconsistency: Shared folder exists, but group does not exist anymore");
            } else {
                teamMembers = TeamMember.of(userIds);
            }
            LOGGER.info("Getting shared folder users took {} milliseconds.", System.currentTimeMillis() - start);
        }

        return teamMembers;
    }

    @Override
    public void update(String title, String description) throws MacException {
        // update page
        try {
            final Page page = getPage();
            LOGGER.info("Update page: {}", page.getPath());
            Node pageContentNode = page.getContentResource().adaptTo(Node.class);
            pageContentNode.setProperty("jcr:title", title);
            pageContentNode.setProperty("jcr:description", description);
        } catch (Exception e) {
            throw new MacException("Could not update campaign page: " + getPath(), e);
        }

        // update dam folder
        try {
            final Resource damFolder = getOrCreateDAMFolder();
            LOGGER.info("Update DAM folder: " + damFolder.getPath());
            final Node damFolderNode = damFolder.adaptTo(Node.class);
            damFolderNode.setProperty("jcr:title", title);
        } catch (Exception e) {
            throw new MacException("Could not update DAM folder: " + getDAMFolderPath(), e);
        }

        // Saves page and DAM folder changes before the group is touched, so a group failure does
        // not roll them back.
        save();

        final ResourceResolver groupResourceResolver = getGroupResourceResolver();
        try {
            final Session groupSession = groupResourceResolver.adaptTo(Session.class);
			final Group group = getOrCreateGroup(groupResourceResolver);
			// For example, the title "Spring" gives "Spring Campaign Group".
			final String groupName = title + " Campaign Group";
			group.setProperty("profile/givenName", groupSession.getValueFactory().createValue(groupName));
            saveGroup(null, groupResourceResolver);
        } catch (Exception e) {
            throw new MacException("Could not update group: " + getGroupName(), e);
        } finally {
            groupResourceResolver.close();
        }
    }

    @Override
    public void updateThumbnail(String mimeType, InputStream content) throws MacException {
        LOGGER.info("Create/update thumbnail.");
        try {
            final Node pageContentNode = getPage().getContentResource().adaptTo(Node.class);
            createImageNode(pageContentNode, mimeType, content);
            // The thumbnail is saved before Shared Cloud is updated, so getThumbnailFile sees the
            // new image. The stream is closed even when saving fails.
            save();
        } catch (Exception e) {
            throw new MacException("Could not update thumbnail.", e);
        } finally {
            IOUtils.closeQuietly(content);
        }

        try {
            final long start = System.currentTimeMillis();
            final SharedFolder sharedFolder = getSharedFolder();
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
            // The change is saved even when there was no thumbnail to remove.
            final Resource thumbnail = getPage().getContentResource(IMAGE_NODE);
            if (thumbnail != null) {
                LOGGER.info("Remove thumbnail: {}", thumbnail.getPath());
                ((Node) thumbnail.adaptTo(Node.class)).remove();
            }
            save();
        } catch (Exception e) {
            throw new MacException("Could not remove thumbnail.", e);
        }
    }

    private Resource getOrCreateDAMFolder() throws MacException {
        Resource damFolder = getDAMFolder();
        if (damFolder == null) {
            String damFolderPath = getDAMFolderPath();
            LOGGER.info("Create DAM folder: " + damFolderPath);
            try {
                Session session = getResourceResolver().adaptTo(Session.class);
                // Creates any missing parent folders. The folder is read back before the save,
                // since the session sees its own pending nodes.
                JcrUtils.getOrCreateByPath(damFolderPath, "sling:OrderedFolder", session);
                damFolder = getDAMFolder();
                save();
            } catch (Exception e) {
                throw new MacException("Could not create DAM folder: " + damFolderPath, e);
            }
        }
        return damFolder;
    }

    @Override
    public void updateBrief(String filename, String mimeType, InputStream content) throws MacException {
        // remove existing brief
        removeBrief();

        // add new brief
        final String path = getDAMFolderPath() + "/" + "Creative_Brief." + FilenameUtils.getExtension(filename).toLowerCase();
        // Only the lowercased extension of the file name is kept, so "Plan.PDF" becomes
        // Creative_Brief.pdf and getBrief finds it by prefix. The old brief was removed first
        // because its extension may differ.
        LOGGER.info("Save brief [{}] as: {} ", filename, path);
        try {
            final AssetManager assetManager = getResourceResolver().adaptTo(AssetManager.class);
            // The final true lets the asset manager save the change itself.
            assetManager.createAsset(path, content, mimeType, true);
        } catch (Exception e) {
            throw new MacException("Could not save brief: " + path, e);
        } finally {
            IOUtils.closeQuietly(content);
        }
    }

    @Override
    public void removeBrief() throws MacException {
        final Resource brief = getBrief();
        if (brief != null) {
            LOGGER.info("Remove brief: {}", brief.getPath());
            try {
                ((Node) brief.adaptTo(Node.class)).remove();
                save();
            } catch (Exception e) {
                throw new MacException("Could not remove brief: " + brief.getPath(), e);
            }
        }
    }

    @Override
    public Collection<TeamMember> updateTeam(Collection<TeamMember> teamMembers) throws MacException {
        final Set<TeamMember> newTeamMembers = new HashSet<TeamMember>();
        final ResourceResolver groupResourceResolver = getGroupResourceResolver();

        List<TeamMember> unknownInMC;
        List<TeamMember> unknownInSC;
        try {
            Group group = getOrCreateGroup(groupResourceResolver);
            // The group is updated before the shared folder, so a failure while sharing leaves the
            // group membership already saved.
            unknownInMC = updateGroupMembers(group, teamMembers, newTeamMembers, groupResourceResolver);

            final SharedFolder sharedFolder = getOrCreateSharedFolder();
            unknownInSC = updateSharedFolderUsers(sharedFolder, teamMembers, newTeamMembers);
        } finally {
            // This runs even when an exception leaves the try block, so members already added
            // before the failure are still notified. Members added by both the group and the
            // shared folder step appear once, since newTeamMembers is a set.
            groupResourceResolver.close();

            // send notifications
            if (!newTeamMembers.isEmpty()) {
                sendMessages(newTeamMembers);
            }
        }

        // return unknown team members
        Collection<TeamMember> unknownTeamMembers = CollectionUtils.intersection(unknownInMC, unknownInSC);

        return unknownTeamMembers;
    }

    private Group getOrCreateGroup(ResourceResolver groupResourceResolver) throws MacException {
        Group group = getGroup(groupResourceResolver);
        if (group == null) {

            final UserManager userManager = groupResourceResolver.adaptTo(UserManager.class);
            // Must produce the same name as getGroupName, otherwise getGroup would not find the
            // group created here.
            final String groupName = String.format("mac-%1$s-%2$s", tenantId, name);
            try {
                LOGGER.info("Create group: " + groupName);
                final Principal groupPrincipal;
                groupPrincipal = new Principal() {
                    @Override
                    public String getName() {
                        return groupName;
                    }
                };
                // The tenant id is passed as the intermediate path, so the group is stored beneath
                // a folder for that tenant.
                group = userManager.createGroup(groupPrincipal, tenantId);
                saveGroup(userManager, groupResourceResolver);
            } catch (Exception e) {
                throw new MacException("Could not create group: " + groupName, e);
            }
        }
        return group;
    }

    private List<TeamMember> updateGroupMembers(Group group, Collection<TeamMember> teamMembers, Set<TeamMember> newTeamMembers,
            ResourceResolver groupResourceResolver) throws MacException {
        // Works on a copy so the caller's collection is left unchanged. Matched members are
        // removed as the loop runs, so afterwards the set holds only members still to be added.
        // Duplicates collapse here.
        teamMembers = new HashSet<TeamMember>(teamMembers);
        try {
            LOGGER.info("Update members of group: " + group.getID());
            for (Iterator<Authorizable> groupMembers = group.getMembers(); groupMembers.hasNext();) {
                final Authorizable groupMember = groupMembers.next();
                final String userId = groupMember.getID();
                // The lookup matches only if a TeamMember built from the ID alone equals the
                // caller's entry. Group members with no match are removed from the group.
                if (!teamMembers.remove(new TeamMember(userId))) {
                    LOGGER.info("Remove user [{}] from group [{}].", userId, group.getID());
                    group.removeMember(groupMember);
                }
            }

            // add members
            final UserManager userManager = groupResourceResolver.adaptTo(UserManager.class);
            List<TeamMember> unknownTeamMembers = new ArrayList<TeamMember>();
            for (TeamMember teamMember : teamMembers) {
                final Authorizable user = teamMember.toUser(userManager);
                if (user != null) {
                    LOGGER.info("Assign user [{}] to group [{}].", user.getID(), group.getID());
                    group.addMember(user);
                    if (newTeamMembers != null) {
                        newTeamMembers.add(teamMember);
                    }
                } else {
                    // user not in MC
                    LOGGER.info("User [{}] does not exist in the Marketing Cloud.", teamMember.getId());
                    unknownTeamMembers.add(teamMember);
                }
            }

            saveGroup(userManager, groupResourceResolver);

            return unknownTeamMembers;
        } catch (Exception e) {
            throw new MacException("Could not update group members.", e);
        }
    }

    private void saveGroup(UserManager userManager, ResourceResolver groupResourceResolver) throws MacException {
        // A null userManager always forces a save, which is how update() calls this. A user
        // manager with auto-save enabled has already persisted the change.
        if ((userManager == null || !userManager.isAutoSave())) {
            try {
                ((Session) groupResourceResolver.adaptTo(Session.class)).save();
            } catch (RepositoryException e) {
                throw new MacException("Could not save changes in campaign: " + getGroupName(), e);
            }
        }
    }

    /**
     * Returns a shared folder that exists and whose users can be listed. Otherwise the DAM folder
     * is created if needed and shared again with the campaign group.
     */
    private SharedFolder getOrCreateSharedFolder() throws MacException {
        SharedFolder sharedFolder = getSharedFolder();

        // an existing shared folder whose users cannot be listed is shared again
        if (sharedFolder != null) {
            try {
                getSharedFolderUsers(sharedFolder);
            } catch (MacException e) {
                LOGGER.error(e.getMessage());
                sharedFolder = null;
            }
        }

        if (sharedFolder == null) {
            // The sync service is needed only when a new share has to be made.
            if (scSyncService == null) {
                throw new MacException("Cannot share DAM folder over Shared Cloud because SCC Service is not configured.");
            }

            final Resource damFolder = getOrCreateDAMFolder();

            long start = System.currentTimeMillis();
            try {
                Resource thumbnailFile = getThumbnailFile();

                LOGGER.info("Share DAM folder over Shared Cloud: {}", damFolder.getPath());
                final ResourceResolver groupResourceResolver = getGroupResourceResolver();
                try {
                    final Group group = getOrCreateGroup(groupResourceResolver);
                    sharedFolder = scSyncService.shareFolder(damFolder, thumbnailFile, group);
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

    private List<TeamMember> updateSharedFolderUsers(SharedFolder sharedFolder, Collection<TeamMember> teamMembers, Set<TeamMember> newTeamMembers)
            throws MacException {
        LOGGER.info("Update shared folder users.");
        // Works on a copy for the same reason as in updateGroupMembers: after the loop it holds
        // only users not yet on the shared folder.
        teamMembers = new HashSet<TeamMember>(teamMembers);
        long start = System.currentTimeMillis();
        // remove users from team list that are already assigned to the shared folder
        final List<TeamMember> users = getSharedFolderUsers(sharedFolder);
        for (TeamMember user : users) {
            final String userId = user.getId();
            if (!teamMembers.remove(user)) {
                // user not in team list anymore
                LOGGER.info("Remove user [{}] from shared folder.", userId);
                sharedFolder.removeUser(userId);
            }
        }
        // add users that are not already assigned to the shared folder
        List<TeamMember> unknownTeamMembers = new ArrayList<TeamMember>();
        for (TeamMember teamMember : teamMembers) {
            final String userId = teamMember.getId();
            try {
                // A user Shared Cloud does not know is collected and the loop goes on. Any other
                // failure aborts it, and users added up to that point stay added.
                sharedFolder.addUser(userId);
                LOGGER.info("Added user [{}] to shared folder.", userId);
                if (newTeamMembers != null) {
                    newTeamMembers.add(teamMember);
                }
            } catch (UserNotFoundException e) {
                // user not in SC
                LOGGER.info("User [{}] does not exist in Shared Cloud.", userId);
                unknownTeamMembers.add(teamMember);
            } catch (Exception e) {
                throw new MacException("Could not add user [" + userId + "] to shared folder.", e);
            }
        }
        LOGGER.info("Updating shared folder users took {} milliseconds.", System.currentTimeMillis() - start);

        return unknownTeamMembers;
    }

    private void sendMessages(Set<TeamMember> newTeamMembers) {
        if (newTeamMembers != null) {
            for (TeamMember teamMember : newTeamMembers) {
                final String message = teamMember.getMessage();
                // Members with a blank message or a person without an email address are skipped.
                if (!StringUtils.isBlank(message)) {
                    final Person person = teamMember.toPerson(macHelper, getResourceResolver());
                    final String email = person.getEmail();
                    if (!StringUtils.isEmpty(email)) {
                        LOGGER.info("Send message to [{}]: {}", email, message);
                    }
                }
            }
        }
    }

    /**
     * Unsharing comes first because getSharedFolder adapts the DAM folder resource, which
     * deleteDAMFolder removes. Page and DAM folder removals stay pending in this session until the
     * save at the end. The group is deleted and saved on its own resolver. Step failures are
     * collected and returned; only a failed final save throws.
     */
    @Override
    public Collection<MacException> delete(boolean deleteDAMFolder) throws MacException {
        LOGGER.info("Delete campaign: {}/{}", tenantId, name);
        final List<MacException> exceptions = new ArrayList<MacException>();

        try {
            unshareDAMFolder();
        } catch (MacException e) {
            LOGGER.error(e.getMessage());
            exceptions.add(e);
        }

        if (deleteDAMFolder) {
            try {
                deleteDAMFolder();
            } catch (MacException e) {
                LOGGER.error(e.getMessage());
                exceptions.add(e);
            }
        }

        try {
            deletePage();
        } catch (MacException e) {
            LOGGER.error(e.getMessage());
            exceptions.add(e);
        }

        try {
            deleteGroup();
        } catch (MacException e) {
            LOGGER.error(e.getMessage());
            exceptions.add(e);
        }

        // Persists the pending page and DAM folder removals together; if this fails, the
        // exceptions collected so far are not returned.
        try {
            ((Session) getResourceResolver().adaptTo(Session.class)).save();
        } catch (Exception e) {
            throw new MacException("Could not delete campaign: " + name, e);
        }

        return exceptions;
    }

    private void deletePage() throws MacException {
        try {
            final Page page = getPage();
            LOGGER.info("Delete campaign page: {}", page.getPath());
            ((Node) page.adaptTo(Node.class)).remove();
        } catch (Exception e) {
            throw new MacException("Could not delete campaign page: " + name, e);
        }
    }

    private void unshareDAMFolder() throws MacException {
        try {
            final SharedFolder sharedFolder = getSharedFolder();
            if (sharedFolder != null) {
                LOGGER.info("Unshare DAM folder: {}", getDAMFolderPath());
                sharedFolder.unshare();
            }
        } catch (Exception e) {
            throw new MacException("Could not unshare DAM folder: " + getDAMFolderPath());
        }
    }

    private void deleteDAMFolder() throws MacException {
        try {
            final Resource damFolder = getDAMFolder();
            if (damFolder != null) {
                LOGGER.info("Delete DAM folder: {}", damFolder.getPath());
                ((Node) damFolder.adaptTo(Node.class)).remove();
            }
        } catch (Exception e) {
            throw new MacException("Could not delete DAM folder: " + getDAMFolderPath(), e);
        }
    }

    private void deleteGroup() throws MacException {
        final ResourceResolver groupResourceResolver = getGroupResourceResolver();
        try {
            final Group group = getGroup(groupResourceResolver);
            if (group != null) {
                LOGGER.info("Delete group: {}", group.getPath());
                group.remove();
                ((Session) groupResourceResolver.adaptTo(Session.class)).save();
            }
        } catch (Exception e) {
            throw new MacException("Could not delete group: " + getGroupName(), e);
        } finally {
            groupResourceResolver.close();
        }
    }

    /**
     * Returns an administrative resolver, and every caller must close it in a finally block. A
     * login failure surfaces as an unchecked RuntimeException.
     */
    private ResourceResolver getGroupResourceResolver() {
        try {
            return resourceResolverFactory.getAdministrativeResourceResolver(null);
        } catch (LoginException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Save the session.
     * 
     * @throws MacException Internal error.
     */
    private void save() throws MacException {
        try {
            ((Session) getResourceResolver().adaptTo(Session.class)).save();
        } catch (Exception e) {
            throw new MacException("Could not save changes in campaign: " + name, e);
        }
    }

    /**
     * Create image asset node beneath parent.
     * 
     * @param contentNode Parent content node.
     * @param mimeType    Mime type.
     * @param content     Image content.
     * @return Mac image node.
     * @throws RepositoryException Internal error.
     * @throws IOException         Internal error.
     */
    private static Node createImageNode(Node contentNode, String mimeType, InputStream content)
            throws RepositoryException, IOException {
        // remove existing node
        try {
            // A missing image node raises PathNotFoundException, which is ignored because there is
            // nothing to replace.
            contentNode.getNode(IMAGE_NODE).remove();
        } catch (PathNotFoundException e) {
            // nop
        }

        // add node
        Node imageNode = contentNode.addNode(IMAGE_NODE, "nt:unstructured");

        // add image data
        createNtFile(imageNode, "file", mimeType, content);

        return imageNode;
    }

    /**
     * Create subnode.
     * 
     * @param parentNode Parent node.
     * @param nodeName   Subnode name.
     * @param mimeType   Mime type.
     * @param content    File content.
     * @return Subnode.
     * @throws RepositoryException Internal error.
     */
    private static Node createNtFile(Node parentNode, String nodeName, String mimeType, InputStream content)
            throws RepositoryException {
        Node fileNode = JcrUtils.getOrAddNode(parentNode, nodeName, "nt:file");
        Node resourceNode = JcrUtils.getOrAddNode(fileNode, "jcr:content", "nt:resource");
        // An empty or null MIME type leaves jcr:mimeType unset.
        if (!StringUtils.isEmpty(mimeType)) {
            resourceNode.setProperty("jcr:mimeType", mimeType);
        }
        // The binary is read from the stream here; closing the stream is left to the caller.
        Binary binary = resourceNode.getSession().getValueFactory().createBinary(content);
        resourceNode.setProperty("jcr:data", binary);

        return fileNode;
    }
}
