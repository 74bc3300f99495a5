package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.granite.activitystreams.MutableActivity;
import com.adobe.mac.core.Card;
import com.adobe.mac.core.Comment;
import com.adobe.mac.core.CommentStream;
import com.adobe.mac.core.MacException;
import com.adobe.mac.core.MacHelper;
import com.adobe.mac.core.Person;
import com.day.cq.commons.ImageHelper;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Rendition;
import com.day.cq.dam.commons.util.DamUtil;
import com.day.cq.wcm.foundation.Image;
import com.day.image.Layer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet for adding comments to a card.
 *
 */

public class CommentServlet extends SlingAllMethodsServlet {
    private static final Logger log = LoggerFactory.getLogger(CommentServlet.class);

    private ActivityManager activityManager;

    private MacHelper macHelper;

    /**
     * Handles a POST that adds one comment to the card at the request resource. It needs a
     * non-empty "text" parameter. It answers with JSON holding the new comment's path, creation
     * time, text and author, or with {"error": message} and status 400 or 500.
     */
    @Override
    protected void doPost(SlingHttpServletRequest request,
          SlingHttpServletResponse response) throws ServletException, IOException {

        response.setContentType("application/json");
        response.setCharacterEncoding("utf-8");

        String text = request.getParameter("text");

        // Only null and "" are rejected here, so whitespace-only text is accepted. The annotation
        // parameters below are trimmed instead.
        if (text == null || "".equals(text)) {
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, "text parameter is missing");
            return;
        }

        // trimToNull turns blank values into null, so a blank annotationData stores no annotation
        // property and skips the preview step.
        String annotationData = StringUtils.trimToNull(request.getParameter("annotationData"));
        String annotationImage = StringUtils.trimToNull(request.getParameter("annotationImage"));

        Person person = macHelper.getPerson(request.getResourceResolver());

        // From here on, every exception, including repository failures on save, becomes a 500
        // carrying the exception message.
        try {
            Card card = request.getResource().adaptTo(Card.class);
            if (card == null) {
                throw new MacException("container not a card");
            }

            CommentStream commentStream = obtainCommentStream(card);
            Calendar now = Calendar.getInstance();
            // The same instant is stored as the comment's jcr:created and returned as "created",
            // so both agree to the millisecond.
            Comment comment = commentStream.addComment(person.getId(), now, text, annotationData);
            // touch the card's jcr:lastModified and persist
            card.adaptTo(Node.class).setProperty("{http://www.jcp.org/jcr/1.0}lastModified", Calendar.getInstance());
            // This persists the comment node and the lastModified values set by addComment before
            // any preview work starts. A failed preview therefore leaves the comment stored.
            card.adaptTo(Node.class).getSession().save();
            
            if (annotationData != null) {
                if (annotationImage != null) {
                    // create preview thumbnail for the annotation
                    try {
                        // Preview failures are only logged. The comment is already saved, and the
                        // activity and response still follow.
                        Image image = new Image(request.getResource(), "image");
                        savePreview(image, comment.adaptTo(Node.class), annotationData, annotationImage);
                    } catch (Exception e) {
                        log.error("Error while saving preview", e);
                    }
                } else {
                    log.error("Parameter annotationImage is empty");
                }
            }

            // This is the stream's parent, or the resource above it when that parent is
            // jcr:content. Whether it adapts to Asset decides how the activity is typed.
            Resource targetResource = commentStream.getContainerResource();
 
            appendActivity(person, comment, text, targetResource);
            
            JSONObject ret = new JSONObject();
            ret.put("path", comment.getPath());
            ret.put("created", now.getTimeInMillis());
            ret.put("text", text);
            JSONObject actor = new JSONObject();
            ret.put("actor", actor);
            actor.put("userId", person.getId());
            actor.put("formattedName", person.getName());
            actor.put("avatarPath", person.getAvatar());
            ret.write(response.getWriter());
        } catch (Exception e) {
            writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * imgData may be a data URL. Everything up to the first comma is dropped, so
     * "data:image/png;base64,QUJD" decodes "QUJD". Without a comma, idx is -1 and the whole string
     * is decoded. The base layer is the card image, or else the referenced asset's original. The
     * overlay is merged onto it and stored as preview.png under the comment node.
     */
    private void savePreview(Image imageResource, Node commentNode, String data, String imgData) throws RepositoryException, IOException {
        int idx = imgData.indexOf(',');
        byte[] bytes = Base64.decodeBase64(imgData.substring(idx+1).getBytes());
        Layer layer = new Layer(new ByteArrayInputStream(bytes));
        Layer image = imageResource.getLayer(true, true, true);
        if (image == null) {
            // thumbnail did not exist, try original image instead
            String fileReference = imageResource.getFileReference();
            if (!StringUtils.isEmpty(fileReference)) {
                Resource resource = imageResource.getResourceResolver().getResource(fileReference);
                if (resource != null) {
                    Asset asset = resource.adaptTo(Asset.class);
                    if (asset != null) {
                        image = new Image(asset.getOriginal()).getLayer(true, true, true);
                    } else {
                        log.error("Referenced resource [{}] is not an asset or image.", fileReference);
                    }
                } else {
                    log.error("Referenced resource [{}] does not exist.", fileReference);
                }
            }
        }
        if (image != null) {
            try {
                JSONObject obj = new JSONObject(data);
                int width = obj.getJSONObject("dimension").getInt("w");
                int height = obj.getJSONObject("dimension").getInt("h");
                // The base is resized only to a positive dimension no larger than the overlay.
                // With an 800x600 overlay, 400x300 resizes the base, while 900x300 leaves it at
                // its own size. Without a readable dimension the merge still runs unresized.
                if (width > 0 && height > 0 && width <= layer.getWidth() && height <= layer.getHeight()) {
                    image.resize(width, height);
                } else {
                    log.error("Annotation dimension {}x{} does not fit the annotation image.", width, height);
                }
            } catch (JSONException ex) {
            }
            image.merge(layer);
            // Written as PNG at quality 1.0 into a child named preview.png of the comment node.
            ImageHelper.saveLayer(image, "image/png", 1.0, commentNode, "preview.png", false);
        } else {
            log.error("Resource [{}] is not a valid image.", imageResource.getPath());
        }
    }

    /**
     * Prefers the 319x319 thumbnail rendition and falls back to the original when that rendition
     * does not exist.
     */
    protected Rendition getThumbnail(Asset asset) {
        Rendition rendition = asset.getRendition(DamUtil.getThumbnailName(319, 319));
        if (rendition == null) {
            rendition = asset.getOriginal();
        }
        return rendition;
    }

    /**
     * The stream is created on the first comment, so a card that has no comments needs no setup.
     */
    private CommentStream obtainCommentStream(Card card) throws MacException {
        CommentStream cs = card.getCommentStream();
        if (cs == null) {
            cs = card.createCommentStream();
        }
        return cs;
    }

    /**
     * Posts a "post" activity for the comment. It always goes to the author's user stream. It also
     * goes to the target's own stream only when the target adapts to Asset, which also switches
     * both subType values.
     */
    private void appendActivity(Person person, Comment comment, String text, Resource targetResource) {

        Asset asset = targetResource.adaptTo(Asset.class);
        
        MutableActivity act = activityManager.newActivity()
            .setVerb("post")
            .setTitle("{actor} added a comment")
            .setObject(activityManager.newActivityObject()
                .setId(comment.getPath())
                .setObjectType("comment")
                .setProperty("subType", asset != null ? "annotation" : "resource")
                .setContent(text)
                .setAuthorUserId(person.getId())
            )
            .setTarget(activityManager.newActivityObject()
                .setObjectType("file")
                .setProperty("subType", asset != null ? "asset" : "resource")
                .setId(targetResource.getPath())
                .setDisplayName(targetResource.getName())
            )
            .setActorUserId(person.getId());

        // add activities to user stream and asset stream (applies to assets only)
        ActivityStream stream = activityManager.getUserStream(comment.getResourceResolver(), person.getId(), null, true);
        stream.append(act);
        if (asset != null) {
            ActivityStream assetStream = activityManager.getStream(targetResource, null, true);
            assetStream.append(act);
        }
    }

    /**
     * The status is set before the body is written. JSON and I/O failures are only logged, so the
     * caller cannot tell whether the body was sent.
     */
    private void writeError(SlingHttpServletResponse response, int status, String errMsg) {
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

    protected void bindActivityManager(final ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    /**
     * Clears the field only when the same instance is passed. A replacement bound before the old
     * one is unbound is kept.
     */
    protected void unbindActivityManager(final ActivityManager activityManager) {
        if (this.activityManager == activityManager) {
            this.activityManager = null;
        }
    }

    protected void bindMacHelper(final MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    /**
     * Same rule as unbindActivityManager: only the instance currently held is cleared.
     */
    protected void unbindMacHelper(final MacHelper macHelper) {
        if (this.macHelper == macHelper) {
            this.macHelper = null;
        }
    }

}
