/*
 * Stand-in for the maker's image API (an image layer, here over Java 2D), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class Layer {

    private BufferedImage image;

    public Layer(InputStream in) throws IOException {
        this(ImageIO.read(in));
    }

    public Layer(BufferedImage image) {
        if (image == null) {
            throw new IllegalArgumentException("not a readable image");
        }
        this.image = image;
    }

    public BufferedImage getImage() {
        return image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void resize(int width, int height) {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        image = scaled;
    }

    /** Draws the other layer over this one, from the top left corner. */
    public void merge(Layer other) {
        BufferedImage merged = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = merged.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.drawImage(other.image, 0, 0, null);
        g.dispose();
        image = merged;
    }
}
