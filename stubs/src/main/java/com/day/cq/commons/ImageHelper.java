/*
 * Stand-in for the maker's image helpers, which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.commons;

import com.day.image.Layer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

public final class ImageHelper {

    private ImageHelper() {
    }

    /**
     * Writes the layer as an nt:file named name below parent, in the format of mimeType. An
     * existing file of that name is overwritten only when replace is true.
     */
    public static void saveLayer(Layer layer, String mimeType, double quality, Node parent, String name,
            boolean replace) throws RepositoryException, IOException {
        if (parent.hasNode(name)) {
            if (!replace) {
                return;
            }
            parent.getNode(name).remove();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(layer.getImage(), mimeType.substring(mimeType.indexOf('/') + 1), out);
        Node file = parent.addNode(name, "nt:file");
        Node content = file.addNode("jcr:content", "nt:resource");
        content.setProperty("jcr:mimeType", mimeType);
        content.setProperty("jcr:lastModified", Calendar.getInstance());
        content.setProperty("jcr:data",
                parent.getSession().getValueFactory().createBinary(new ByteArrayInputStream(out.toByteArray())));
    }
}
