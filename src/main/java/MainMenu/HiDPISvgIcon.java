/*
 * A Swing Icon that draws an SVG classpath resource sharply on scaled displays. It reports a fixed
 * logical size, but at paint time it reads the Graphics2D scale, rasterizes the SVG with Batik at
 * that device pixel size, caches the bitmap, and draws it back into the logical rectangle. The
 * cache is rebuilt only when the pixel size changes, such as on a transform with a different
 * scale. A failed render means nothing is drawn, and no exception is thrown.
 */
package MainMenu;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.swing.Icon;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

public class HiDPISvgIcon implements Icon {
    private final String resourcePath;
    private final int logicalW, logicalH;
    /**
     * Holds the last rendered bitmap, with cachedPxW and cachedPxH giving the pixel size it was
     * made for. The -1 values never match a real size, which is at least 1.
     */
    private BufferedImage cached;
    private int cachedPxW = -1, cachedPxH = -1;

    /** Transcoder that captures the Batik output into a BufferedImage */
    private static class BufferedImageTranscoder extends ImageTranscoder {
        private BufferedImage image;
        @Override public BufferedImage createImage(int w, int h) {
            return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }
        /**
         * Batik hands over the finished raster here; keeping it instead of encoding it lets
         * renderSvg return it directly, so the output argument goes unused.
         */
        @Override public void writeImage(BufferedImage img, TranscoderOutput out) {
            this.image = img;
        }
        BufferedImage getImage() { return image; }
    }

    public HiDPISvgIcon(String resourcePath, int logicalW, int logicalH) {
        this.resourcePath = resourcePath;
        this.logicalW = logicalW;
        this.logicalH = logicalH;
    }

    @Override public int getIconWidth()  { return logicalW; }
    @Override public int getIconHeight() { return logicalH; }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g;

        // Work out device sx,sy from g2 transform
        double sx = Math.abs(g2.getTransform().getScaleX());
        double sy = Math.abs(g2.getTransform().getScaleY());

        // For example, a 16x16 icon at scale 1.5 renders at 24x24 pixels. Math.max keeps each side
        // at least 1 pixel, and abs handles flipped transforms.
        int pxW = Math.max(1, (int) Math.round(logicalW * sx));
        int pxH = Math.max(1, (int) Math.round(logicalH * sy));

        // Render/cache bitmap in device pixels
        if (cached == null || pxW != cachedPxW || pxH != cachedPxH) {
            cached = renderSvg(resourcePath, pxW, pxH);
            cachedPxW = pxW;
            cachedPxH = pxH;
        }
        // When rendering fails, cached stays null, so the next paint tries to render again.
        if (cached == null) return;

        // Ensure smooth interpolation while scaling to the logical box
        Object oldAA = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Object oldI  = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        Object oldRQ = g2.getRenderingHint(RenderingHints.KEY_RENDERING);

        // The previous hints are saved above so that this icon's quality settings do not leak into
        // later painting on the shared Graphics.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Paint the device-pixel image into the logical rect (smooth scaling if needed)
        g2.drawImage(cached, x, y, x + logicalW, y + logicalH, 0, 0, cached.getWidth(), cached.getHeight(), null);

        // Restore hints
        if (oldAA != null) g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA); else g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        // Hints that were unset before are set to a default value, not left as this method set
        // them.
        if (oldI  != null) g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldI); else g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (oldRQ != null) g2.setRenderingHint(RenderingHints.KEY_RENDERING, oldRQ); else g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_DEFAULT);
    }

    /**
     * Returns null when the resource is missing or transcoding fails; the IllegalArgumentException
     * thrown below is caught by the same handler.
     */
    private static BufferedImage renderSvg(String resourcePath, int pxW, int pxH) {
        try (InputStream is = HiDPISvgIcon.class.getResourceAsStream(resourcePath)) {
            if (is == null) throw new IllegalArgumentException("Resource not found: " + resourcePath);

            BufferedImageTranscoder t = new BufferedImageTranscoder();
            // Set DOC SIZE equal to the final bitmap size.
            t.addTranscodingHint(ImageTranscoder.KEY_WIDTH,  (float) pxW);
            // Making the document size equal to the bitmap size means the drawImage call in
            // paintIcon needs no extra resampling at the device scale.
            t.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, (float) pxH);

            // The output argument is null because writeImage keeps the image and ignores it.
            t.transcode(new TranscoderInput(is), null);
            return t.getImage();
        } catch (Exception ex) {
            return null;
        }
    }
}
