package com.adobe.mac.core.api;

import org.apache.sling.api.resource.Resource;

/**
 * The data shown on a card. It is kept apart from the card, e.g. in the card data store or in a
 * DAM asset, or on the card itself for cards without a cardDataPath.
 */
public interface CardData extends Resource {

    /**
     * @return When was the data last changed (in epoch milliseconds), -1 if unknown.
     */
    public long getLastModified();

    public String getCaption();

    public String getDataUrl();

    public String getDate();

    public String getCreatedBy();

    public String getDescription();

    public String getTitle();

    public String getProduct();

    public String getSharedBy();

    public String getKpiTitle();

    public String getKpiSubtitle();

    public String getLink();

    public String getChartType();

    public String getImageCaption();

    public String getImageSubcaption();
}
