/*
 * Turns the SVG markup of an SvgIcons constant into a PDF image for a given document and caches
 * it, so each icon is embedded once per document and reused by later draws. On a cache miss,
 * getIcon calls renderIcon, which rasterizes the SVG to PNG through Apache Batik, loaded by
 * reflection, and then embeds the pixels losslessly.
 */
package pdf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public final class SvgIconRenderer {

    /**
     * The outer map is keyed weakly by document and holds one EnumMap of images for each document,
     * because each image is created for its own document.
     */
    private static final Map<PDDocument, Map<SvgIcons, PDImageXObject>> ICON_CACHE = new WeakHashMap<>();

    private SvgIconRenderer() {
    }

    public static PDImageXObject getIcon(PDDocument document, SvgIcons icon) throws IOException {
        Objects.requireNonNull(document, "document");
        Objects.requireNonNull(icon, "icon");

        Map<SvgIcons, PDImageXObject> docCache;
        // The shared lock is held only to find or create the document's map. Rendering then locks
        // just that map, so work on different documents does not wait, and two threads asking for
        // the same icon of one document render it once.
        synchronized (ICON_CACHE) {
            docCache = ICON_CACHE.computeIfAbsent(document, key -> new EnumMap<>(SvgIcons.class));
        }

        synchronized (docCache) {
            PDImageXObject cached = docCache.get(icon);
            if (cached != null) {
                return cached;
            }

            PDImageXObject rendered = renderIcon(document, icon.getSvgMarkup());
            docCache.put(icon, rendered);
            return rendered;
        }
    }

    private static PDImageXObject renderIcon(PDDocument document, String svgMarkup) throws IOException {
        BufferedImage image = transcodeSvg(svgMarkup);
        return LosslessFactory.createFromImage(document, image);
    }

    private static BufferedImage transcodeSvg(String svgMarkup) throws IOException {
        try {
            // Looking up the Batik classes by name means Batik is needed only at runtime, and
            // missing classes surface as an IOException below.
            Class<?> transcoderInputClass = Class.forName("org.apache.batik.transcoder.TranscoderInput");
            Class<?> transcoderOutputClass = Class.forName("org.apache.batik.transcoder.TranscoderOutput");
            Class<?> pngTranscoderClass = Class.forName("org.apache.batik.transcoder.image.PNGTranscoder");

            byte[] svgBytes = svgMarkup.getBytes(StandardCharsets.UTF_8);
            InputStream svgStream = new ByteArrayInputStream(svgBytes);
            Object transcoderInput = transcoderInputClass.getConstructor(InputStream.class).newInstance(svgStream);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Object transcoderOutput = transcoderOutputClass.getConstructor(OutputStream.class).newInstance(outputStream);

            Object transcoder = pngTranscoderClass.getConstructor().newInstance();
            pngTranscoderClass
                    .getMethod("transcode", transcoderInputClass, transcoderOutputClass)
                    .invoke(transcoder, transcoderInput, transcoderOutput);

            byte[] pngBytes = outputStream.toByteArray();
            // The transcoder writes PNG bytes, which ImageIO decodes back into a BufferedImage for
            // LosslessFactory. ImageIO returns null when no reader recognizes the data.
            BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(pngBytes));
            if (bufferedImage == null) {
                throw new IOException("Apache Batik did not return a valid image stream.");
            }
            return bufferedImage;
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException ex) {
            throw new IOException("Apache Batik classes are unavailable. Add batik-all-1.19.jar to the runtime classpath.", ex);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof IOException io) {
                throw io;
            }
            throw new IOException("Unable to transcode SVG icon", cause != null ? cause : ex);
        }
    }
}
