package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.Board;
import com.adobe.mac.core.api.BoardManager;
import com.adobe.mac.core.api.Card;
import com.adobe.mac.core.api.Feed;
import com.adobe.mac.core.api.MacException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.util.ISO9075;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ResourceWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedImpl extends ResourceWrapper implements Feed {
  private static final Logger log = LoggerFactory.getLogger(FeedImpl.class);
  
  private final String username;
  private final BoardManager boardManager;
  private final Node feedContent;
  
  /**
   * Wraps the given feedPage resource with an implementation of the {@link Feed}
   * interface.
   * @param feedPageResource a resource of type mac/components/feedpage representing a feed page in the user's home
   * @param boardManager a BoardManager service
   * @throws MacException if the resource's content is not a feed page
   */
  public FeedImpl(Resource feedPageResource, BoardManager boardManager) throws MacException {
    super(feedPageResource);
    username = feedPageResource.getParent().getName();
    this.boardManager = boardManager;
    Resource content = feedPageResource.getChild("jcr:content");
    if (ResourceUtil.isA(content, "mac/components/feedpage")) {
      feedContent = content.adaptTo(Node.class); 
    } else {
      throw new MacException("not a board: " + feedPageResource.getPath());
    }
  }
  
  public static boolean canAdaptFrom(Resource r) {
    Resource content = r.getChild("jcr:content");
    return (content!=null && ResourceUtil.isA(content, "mac/components/feedpage"));
  }
  
  public boolean canReorder() {
    return false; // reordering not supported for feed, cannot change location of a card 
  }

  public Iterable<Card> getCards() {
    // retrieve the cards of all boards, skipping hidden cards and
    // cards already contained in another board; newest first
    Set<String> hidden = Collections.emptySet();
    try {
      hidden = getHiddenCards();
    } catch (RepositoryException ex) {
      log.error("obtaining the set of hidden cards; ignored", ex);
    }
    List<Card> cards = new ArrayList<Card>();
    Set<String> seen = new HashSet<String>();
    for (Board b : boardManager.getBoards(getResourceResolver(), username, false, true, true)) {
      for (Card c : b.getCards()) {
        Node cNode = c.adaptTo(Node.class);
        if (cNode!=null) {
          try {
            String id = cNode.getIdentifier();
            if (!hidden.contains(id) && !seen.contains(id)) {
              seen.add(id);
              cards.add(c);
            }
          }catch (RepositoryException ex) {
            log.error("getting identifier", ex);
          }
        }
      }
    }
    Collections.sort(cards, new Comparator<Card>() {
      public int compare(Card c1, Card c2) {
        long diff = c2.getLastModified() - c1.getLastModified();
        return (diff<0 ? -1 : (diff>0 ? 1 : 0));
      }
    });
    return cards;
  }
  
  public long getTimeOfLastContentsChange() {
    // latest of the feed's own modification time, the newest card's
    // modification time and the boards' modification times
    long result = 0;
    try {
      result = feedContent.getProperty(Property.JCR_LAST_MODIFIED).getLong();
    } catch (RepositoryException ex) {
      log.debug("exception while getting jcr:lastModified property for " + feedContent, ex);
      // nothing more todo ...
    }
    Iterator<Card> cards = getCards().iterator();
    if (cards.hasNext()) {
      long ts = cards.next().getLastModified();
      if (ts>result) {
        result = ts;
      }
    }
    for (Board b : boardManager.getBoards(getResourceResolver(),username,false, true, true)) {
      if (b.getLastModified()>result) {
        result = b.getLastModified();
      }
    }
    return result;
  }

  @Override
  public void hideCard(Card card) throws MacException {
    try {
      Node attic = obtainAtticNode(true); // lazy creation
      Node cardNode = card.adaptTo(Node.class);
      String id = cardNode.getIdentifier();
      String escapedid = ISO9075.encodePath(id);
      if (!attic.hasNode(escapedid)) {
        feedContent.setProperty(Property.JCR_LAST_MODIFIED, Calendar.getInstance()); // set jcr:lastModified
        Node an = attic.addNode(escapedid);
        an.setProperty("ref", id, PropertyType.WEAKREFERENCE); // weak reference to the hidden card
      } // else nothing to do; already hidden
    } catch (RepositoryException ex) {
      log.error("hiding card", ex);
      throw new MacException("hiding card", ex);
    }
  }
  
  public void unhideCard(Card card) throws MacException {
    try {
      Node attic = obtainAtticNode(true); // lazy creation
      Node cardNode = card.adaptTo(Node.class);
      String id = cardNode.getIdentifier();
      String escapedid = ISO9075.encodePath(id);
      if (attic.hasNode(escapedid)) { // if node is missing it's no error
        feedContent.setProperty(Property.JCR_LAST_MODIFIED, Calendar.getInstance()); // set jcr:lastModified
        Node an = attic.getNode(escapedid);
        an.remove();
      }
    } catch (RepositoryException ex) {
      log.error("unhiding card", ex);
      throw new MacException("unhiding card", ex);
    }
  }
  
  private Node obtainAtticNode(boolean create) throws RepositoryException {
    Node atticNode = null;
    if (feedContent.hasNode("attic")) {
      atticNode = feedContent.getNode("attic");
    }
    else {
      if (create) {
       atticNode = feedContent.addNode("attic");
      }
    }
    return atticNode;      
  }

  private Set<String> getHiddenCards() throws RepositoryException {
    Set<String> result = new HashSet<String>();
    Node an = obtainAtticNode(false);
    if (an!=null) {
      for (NodeIterator anit = an.getNodes(); anit.hasNext();) {
        result.add(ISO9075.decode(anit.nextNode().getName()));
      }
    }
    return result;
  }
  
}
