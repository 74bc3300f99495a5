/*
 * A resource wrapper that exposes a card's stored properties through typed getters. The property
 * map is read once in the constructor and shared by every getter and by adaptTo. Most getters
 * return an empty string when a property is missing.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.CardData;

import java.util.Calendar;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceWrapper;
import org.apache.sling.api.resource.ValueMap;

public class CardDataImpl extends ResourceWrapper implements CardData {

    private final ValueMap properties;
    
    public CardDataImpl(Resource resource) {
        super(resource);
        // Every later lookup, including adaptTo(ValueMap.class), goes through this single map.
        this.properties = resource.adaptTo(ValueMap.class);
    }

    @Deprecated
    public ValueMap getProperties() {
        return this.properties;
    }

    @Override
    public <AdapterType> AdapterType adaptTo(Class<AdapterType> type) {
        if (type == ValueMap.class) {
            // For ValueMap, the cached map is returned instead of delegating, so callers see the
            // same instance the getters read.
            return (AdapterType) this.properties;
        } else {
            return super.adaptTo(type);
        }

    }

    @Override
    public long getLastModified() {
        // The last-modified date falls back to the creation date, and -1 means neither is set.
        Calendar date = properties.get("jcr:lastModified", Calendar.class);
        if (date == null) {
            date = properties.get("jcr:created", Calendar.class);
        }
        return date == null ? -1 : date.getTimeInMillis();
    }
    
    @Override
    public String getCaption() {
        return properties.get("caption", "");
    }
    
    @Override
    public String getDataUrl() {
        return properties.get("dataUrl", "");
    }
    
    public String getDataUrl(boolean generateDataUrl) {
        // With the flag set and non-empty JSON, a data URL is built from the raw JSON text without
        // encoding. For example, {"a":1} gives data:application/json,{"a":1}. Otherwise the stored
        // dataUrl is returned.
        if (generateDataUrl) {
            String dataJson = getDataJson();
            if (dataJson.length() > 0) {
                return "data:application/json," + dataJson;
            }
        }
        
        return getDataUrl();
    }
    
    public String getDataJson() {
        return properties.get("dataJson", "");
    }
    
    public String getDataTraits() {
        return properties.get("dataTraits", "");
    }

    @Override
    public String getCreatedBy() {
        return properties.get("jcr:createdBy", "");
    }

    @Override
    public String getDescription() {
        return properties.get("jcr:description", "");
    }

    @Override
    public String getTitle() {
        return properties.get("jcr:title", "");
    }

    @Override
    public String getDate() {
        return properties.get("date", "");
    }

    @Override
    public String getProduct() {
        return properties.get("product", "");
    }

    @Override
    public String getSharedBy() {
        return properties.get("sharedBy", "");
    }
    
    @Override
    public String getKpiTitle() {
        return properties.get("kpiTitle", "");
    }

    @Override
    public String getKpiSubtitle() {
        return properties.get("kpiSubtitle", "");
    }

    @Override
    public String getLink() {
        // An empty link falls back to srcuri, and it stays empty when neither property is set.
        String link = properties.get("link", "");
        if (link.length() == 0) {
            link = properties.get("srcuri", "");
        }
        return link;
    }
    
    public String getLinkTitle() {
    	return properties.get("linkTitle","");
    }

    @Override
    public String getChartType() {
        return properties.get("chartType","");
    }
    
    public String getChartOpts() {
        return properties.get("chartOpts","");
    }
    
    @Override
    public String getImageCaption() {
    	return properties.get("imageCaption", "");
    }
    
    @Override
    public String getImageSubcaption() {
    	return properties.get("imageSubcaption", "");
    }
}
