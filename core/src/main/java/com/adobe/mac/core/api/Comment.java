/*
 * A comment exposed as a Sling resource, giving its text, author, creation time, annotation data
 * and preview image.
 */
package com.adobe.mac.core.api;

import java.util.Calendar;

import org.apache.sling.api.resource.Resource;

public interface Comment extends Resource {

    public String getAnnotationData();

    public Calendar getCreated();

    public String getCreatedBy();

    public String getText();

    public String getPreviewImage();
}
