/*
 * Handles JSON POSTs with the mac-comment selector on base card resources. It adds a comment to
 * the card's comment collection, creating the collection when absent, and saves the session. It
 * can also render an annotation preview image under the new comment, and it records a "post"
 * activity. doPost hands a ResponseBuilder to comment, which fills it with either the new
 * comment's details or an error; doPost then sends it. The activity manager and MacHelper are
 * injected references kept current by the bind and unbind methods.
 */
package com.adobe.mac.core.impl;

import com.adobe.granite.activitystreams.ActivityManager;
import com.adobe.granite.activitystreams.ActivityStream;
import com.adobe.granite.activitystreams.MutableActivity;
import com.adobe.granite.comments.Comment;
import com.adobe.granite.comments.CommentCollection;
import com.adobe.mac.core.api.Card;
import com.adobe.mac.core.api.MacException;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.Person;
import com.adobe.mac.core.api.client.ResponseBuilder;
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
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(selectors={"mac-comment"},
              resourceTypes={"mac/components/cards/base"},
              methods={"POST"},
              extensions={"json"}
)
public class CommentServlet extends SlingAllMethodsServlet {
  private static final Logger log = LoggerFactory.getLogger(CommentServlet.class);
  
    
  @Reference
  private ActivityManager activityManager;
  
  @Reference
  private MacHelper macHelper;
   
  @Override
  protected void doPost(SlingHttpServletRequest request,
      SlingHttpServletResponse response) throws ServletException, IOException {
    ResponseBuilder rb = new ResponseBuilder();
    comment(request,rb);
    rb.send(request, response);
  }
  
  // A missing or empty text is rejected with 400. Every later failure, including a resource that
  // does not adapt to a card, is caught at the end and reported as 500 with the exception's
  // message.
  private void comment(SlingHttpServletRequest request, ResponseBuilder rb) {
    String text = request.getParameter("text");
    if (text==null || "".equals(text)) {
      rb.setError(HttpServletResponse.SC_BAD_REQUEST, "text parameter is missing");
      return;
    }
    
    // trimToNull turns blank or whitespace-only parameters into null, so they count as absent in
    // the checks below.
    String annotationData = StringUtils.trimToNull(request.getParameter("annotationData"));
    String annotationImage = StringUtils.trimToNull(request.getParameter("annotationImage"));
    
    Person person = macHelper.getPerson(request.getResourceResolver());
    
    try {
      Card cardAdaptable = request.getResource().adaptTo(Card.class);
      if (cardAdaptable==null) {
        throw new MacException("container not a card");
      }
      // Passing true makes the card create the collection on the first comment. If the card yields
      // no collection, addComment below throws and the request ends as a 500.
      CommentCollection commentStream = obtainCommentStream(cardAdaptable);
      
      // The reported created time is taken before the comment is added, so it is the request's
      // time rather than a value read back from the stored comment.
      Calendar now = Calendar.getInstance();
      Comment comment = commentStream.addComment(text, person.getId(), annotationData);
      
      Node node = cardAdaptable.adaptTo(Node.class);
      Session session = node.getSession();
      // The comment is saved before the preview is attempted. A failing preview is only logged and
      // does not undo the comment or fail the request.
      session.save();

      // annotation preview
      if (annotationData != null) {
          // A preview needs both annotationData and annotationImage. Annotation data without an
          // image is logged and skipped.
          if (annotationImage != null) {
              try {
                  Image image = new Image(request.getResource(), "image");
                  Node commentNode = request.getResourceResolver().getResource(comment.getPath())
                          .adaptTo(Node.class);
                  savePreview(image, commentNode, annotationData, annotationImage);
              } catch (Exception e) {
                  log.error("Error while saving preview", e);
              }
          } else {
              log.error("Parameter annotationImage is empty");
          }
      }

      // The collection's target decides whether appendActivity also posts to an asset's stream.
      Resource targetResource = commentStream.getTarget();
      appendActivity(person, comment, text, targetResource);
      
      rb.put("path", comment.getPath());
      rb.put("created", now.getTimeInMillis());
      rb.put("text", text);
      JSONObject actor = new JSONObject();
      actor.put("userId", person.getId());
      actor.put("formattedName", person.getName());
      actor.put("avatarPath", person.getAvatar());
      rb.put("actor", actor);      
    } catch (Exception e) {
      rb.setError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
 
  }

  @SuppressWarnings("deprecation")
  private void savePreview(Image imageResource, Node commentNode, String data, String imgData)
          throws RepositoryException, IOException {
      // Everything after the first comma is Base64-decoded, which drops a leading header such as a
      // data URL prefix. With no comma, idx is -1 and the whole string is decoded.
      int idx = imgData.indexOf(',');
      byte[] bytes = Base64.decodeBase64(imgData.substring(idx+1).getBytes());
      Layer layer = new Layer(new ByteArrayInputStream(bytes));
      // The card's own "image" layer is used first. If there is none, the original rendition of
      // the asset named by fileReference is tried, and any other case is logged.
      Layer image = imageResource.getLayer(true, true, true);

      if (image == null) {
          // check for reference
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
              // annotationData is read as JSON with dimension.w and dimension.h, and the base
              // image is resized to them so the overlay lines up. For example,
              // {"dimension":{"w":400,"h":300}} gives a 400 by 300 base. Malformed JSON or missing
              // keys leave the base at its own size.
              JSONObject obj = new JSONObject(data);
              int width = obj.getJSONObject("dimension").getInt("w");
              int height = obj.getJSONObject("dimension").getInt("h");
              image.resize(width, height);
          } catch (JSONException e) {
              // ignore
          }
          // The decoded overlay is drawn over the base image, and the result is stored as a PNG
          // named preview.png on the comment node.
          image.merge(layer);

          // store layer
          ImageHelper.saveLayer(image, "image/png", 1d, commentNode, "preview.png", false);
      } else {
          log.error("Resource [{}] is not a valid image.", imageResource.getPath());
      }
  }

    // Returns the 319 by 319 thumbnail rendition, or the asset's original when that rendition does
    // not exist.
    protected Rendition getThumbnail(Asset asset) {
      Rendition rendition = asset.getRendition(DamUtil.getThumbnailName(319, 319));
      if (rendition == null) {
        return asset.getOriginal();
      }
      return rendition;
    }

  private CommentCollection obtainCommentStream(Card card) throws MacException {
    return card.getCommentCollection(true);
  }
  
  // The comment's subType is "annotation" and the target's subType is "asset" when the target
  // adapts to a DAM asset; otherwise both are "resource". The activity always goes to the person's
  // user stream, and to the asset's own stream only for asset targets.
  private void appendActivity(Person person, Comment comment, String text, Resource targetResource) {
    Asset asset = targetResource.adaptTo(Asset.class);
    // append to actor stream    
    MutableActivity act = activityManager.newActivity().setVerb("post")
        .setTitle("{actor} added a comment")
        .setObject(activityManager.newActivityObject().setId(comment.getPath())
                             .setObjectType("comment")
                             .setProperty("subType", asset!=null ? "annotation" : "resource")
                             .setContent(text)
                             .setAuthorUserId(person.getId()))
        .setTarget(activityManager.newActivityObject().setObjectType("file")
            .setProperty("subType", asset!=null ? "asset" : "resource")
            .setId(targetResource.getPath()).setDisplayName(targetResource.getName()))
        .setActorUserId(person.getId());
                             
    ActivityStream stream = activityManager.getUserStream(targetResource.getResourceResolver(), person.getId(), null, true);
    stream.append(act);    
    if (asset!=null) {
      ActivityStream assetStream = activityManager.getStream(targetResource, null, true);
      assetStream.append(act);
    }
  }
  
  protected void bindActivityManager(ActivityManager activityManager) {
    this.activityManager = activityManager;
  }

  protected void unbindActivityManager(ActivityManager manager) {
    // The field is cleared only when the unbound instance is the one currently held, so a
    // replacement that was bound first is kept.
    if (activityManager==manager) {
      activityManager = null;
    }
  }

  protected void bindMacHelper(MacHelper macHelper) {
    this.macHelper=macHelper;
  }
  
  protected void unbindMacHelper(MacHelper helper) {
    // Same rule as unbindActivityManager: only the currently held helper is cleared.
    if (macHelper==helper) {
      macHelper = null;
    }
  }
}
