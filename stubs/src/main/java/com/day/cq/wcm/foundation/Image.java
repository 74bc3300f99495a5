/*
 * Stand-in for the maker's page foundation API (an image: an own file or a reference to an asset), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.wcm.foundation;

import com.day.image.Layer;

import java.io.IOException;
import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceWrapper;
import org.apache.sling.api.resource.SyntheticResource;
import org.apache.sling.api.resource.ValueMap;

/**
 * The image of a resource is its child of the given name: either it holds a "fileReference" to an
 * asset, or an nt:file child "file". Built from a file (a rendition), the file itself is the image.
 */
public class Image extends ResourceWrapper {

    private final Resource file;

    public Image(Resource resource, String imageName) {
        super(resource.getChild(imageName) != null ? resource.getChild(imageName)
                : new SyntheticResource(resource.getResourceResolver(), resource.getPath() + "/" + imageName, null));
        this.file = getResource().getChild("file");
    }

    public Image(Resource file) {
        super(file);
        this.file = file;
    }

    public String getFileReference() {
        ValueMap props = getResource().adaptTo(ValueMap.class);
        return props == null ? null : props.get("fileReference", String.class);
    }

    public boolean hasContent() {
        return file != null || getFileReference() != null;
    }

    /** The binary of the image's own file, or null when it has none. */
    public Property getData() throws RepositoryException {
        Node node = file == null ? null : file.adaptTo(Node.class);
        if (node == null || !node.hasNode("jcr:content")) {
            return null;
        }
        return node.getNode("jcr:content").getProperty("jcr:data");
    }

    /** The image's own file as a layer, or null when it has none. */
    public Layer getLayer(boolean cropped, boolean resized, boolean rotated) throws IOException, RepositoryException {
        Property data = getData();
        if (data == null) {
            return null;
        }
        InputStream in = data.getBinary().getStream();
        try {
            return new Layer(in);
        } finally {
            in.close();
        }
    }
}
