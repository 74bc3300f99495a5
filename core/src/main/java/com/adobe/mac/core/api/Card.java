package com.adobe.mac.core.api;

import com.adobe.granite.comments.CommentCollection;

import org.apache.sling.api.resource.Resource;

/**
 * A card is a resource. The PROPERTY_* constants are the property keys used on card resources.
 */
public interface Card extends Resource {

    /**
     * The kinds of cards, told apart by resource type, chart type and image.
     */
    public enum CardType {
        TWITTER, FIRST_TIME_EXPERIENCE, REPORT, STATIC_CARD, ASSET, UNKNOWN
    }

    public static final String RESOURCE_TYPE = "mac/components/cards/generic";
    /**
     * Cards of this type refer to another card, as opposed to cards of RESOURCE_TYPE.
     */
    public static final String REFERENCE_TYPE = "mac/components/cards/reference";

    public static final String PROPERTY_CAPTION = "caption";
    @Deprecated
    public static final String PROPERTY_CARDSIZE = "cardSize";
    /**
     * The stored key is "dataUrl" although the constant and getter say URI. Use the constant, not
     * the spelling of the name.
     */
    public static final String PROPERTY_DATAURI = "dataUrl";
    public static final String PROPERTY_DATE = "date";
    public static final String PROPERTY_IMAGECAPTION = "imageCaption";
    public static final String PROPERTY_IMAGESUBCAPTION = "imageSubcaption";
    /**
     * jcr:description and jcr:title are standard JCR property names, unlike the other keys here.
     */
    public static final String PROPERTY_DESCRIPTION = "jcr:description";
    public static final String PROPERTY_KPISUBTITLE = "kpiSubtitle";
    public static final String PROPERTY_KPITITLE = "kpiTitle";
    public static final String PROPERTY_SRCURI = "srcuri";
    public static final String PROPERTY_SHAREDBY = "sharedBy";
    public static final String PROPERTY_TITLE = "jcr:title";
    public static final String PROPERTY_ADDED_TO_BOARD = "refAddedTo";

    public String getCaption();

    @Deprecated
    public String getCardSize();

    public String getDataURI();

    public String getDate();

    public String getDescription();

    public String getImageCaption();

    public String getImageSubcaption();

    public String getKpiSubtitle();

    public String getKpiTitle();

    public long getLastModified();

    public String getTitle();

    public String getSharedBy();

    public String getSourceURI();

    /**
     * @return the comment stream container or null
     */
    public CommentStream getCommentStream();

    /**
     * @return the card instance resource which references the card referenced or null
     */
    public Resource getReferringCardResource();

    /**
     * Unlike getCommentStream, which may return null, this creates a stream and can fail.
     */
    public CommentStream createCommentStream() throws MacException;

    /**
     * @return when card was added to a board in a tenant
     */
    public long getAddedToBoard();

    /**
     * @return the data shown on the card, or null if its data are gone
     */
    public CardData getCardData();

    /**
     * @param create whether a missing collection is created
     * @return the comments of the card, or null
     */
    public CommentCollection getCommentCollection(boolean create);

    public CardType getType();
}
