/*
 * Builds card data for a DAM asset by wrapping its Sling resource. Name and last-modified time
 * come from the Asset, while data traits, creator and description come from the resource's
 * ValueMap. The other card fields return empty strings.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.CardData;
import com.day.cq.dam.api.Asset;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceWrapper;
import org.apache.sling.api.resource.ValueMap;

/**
 * Card data backed by an asset. The ValueMap is captured once at construction and served for every
 * ValueMap adaptation.
 */
public class AssetCardDataImpl extends ResourceWrapper implements CardData {

  private final ValueMap properties;
  private final Asset asset;

  public AssetCardDataImpl(Resource resource, Asset asset) {
    super(resource);
    this.asset = asset;
    this.properties = resource.adaptTo(ValueMap.class);
  }

  /**
   * Prefer adaptTo(ValueMap.class), which returns the same map.
   */
  public @Deprecated ValueMap getProperties() {
    return this.properties;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public <AdapterType> AdapterType adaptTo(Class<AdapterType> type) {
    // Identity comparison on the Class object means only an exact ValueMap request gets the cached
    // map. Any other type, including subtypes, goes to the wrapped resource.
    if (type == ValueMap.class) {
      return (AdapterType) properties;
    } else {
      // The raw Class cast lets the generic type pass through to the wrapper. The unchecked cast
      // back is what the annotation above suppresses.
      return (AdapterType) super.adaptTo((Class) type);
    }
  }

  @Override
  public long getLastModified() {
    // Comes from the asset rather than from the resource properties.
    return this.asset.getLastModified();
  }

  @Override
  public String getCaption() {
    // Caption and title both show the asset name.
    return this.asset.getName();
  }

  @Override
  public String getDataUrl() {
    return "";
  }

  public String getDataUrl(boolean generateDataUrl) {
    return "";
  }

  public String getDataJson() {
    return "";
  }

  public String getDataTraits() {
    // A missing property falls back to the empty string, the same value the unused fields return.
    return this.properties.get("dataTraits", "");
  }

  @Override
  public String getCreatedBy() {
    return this.properties.get("jcr:createdBy", "");
  }

  @Override
  public String getDescription() {
    return this.properties.get("jcr:description", "");
  }

  @Override
  public String getTitle() {
    // Same value as getCaption.
    return this.asset.getName();
  }

  @Override
  public String getDate() {
    return "";
  }

  @Override
  public String getProduct() {
    return "";
  }

  @Override
  public String getSharedBy() {
    return "";
  }

  @Override
  public String getKpiTitle() {
    return "";
  }

  @Override
  public String getKpiSubtitle() {
    return "";
  }

  @Override
  public String getLink() {
   return "";
  }

  public String getLinkTitle() {
    return "";
  }

  @Override
  public String getChartType() {
    return "";
  }

  public String getChartOpts() {
    return "";
  }

  @Override
  public String getImageCaption() {
    return "";
  }

  @Override
  public String getImageSubcaption() {
    return "";
  }

}
