/*
 * Static helpers shared by the PDF sections: they turn hex color strings into PDFBox colors, check
 * dates, fit image sizes into a box, wrap or cut text to a width, adapt text to the font, paint
 * page backgrounds and derive output file names. Widths are measured as fontSize * getStringWidth
 * / 1000, since PDFBox reports string widths in thousandths of the font size. wrapMultiLineText
 * splits text into tokens and passes each one to appendWord, which calls breakLongWord for words
 * wider than a line.
 */
package pdf;

import MainMenu.Logging;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.text.BreakIterator;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;

public class PdfUtils {
    /**
     * Strict resolving rejects dates that do not exist, such as the 31st of a 30-day month,
     * instead of moving them to a valid day.
     */
    private static final DateTimeFormatter VALID_DATE_FORMATTER = DateTimeFormatter.ofPattern(CreatePdf.validDate)
            .withResolverStyle(ResolverStyle.STRICT);

    /**
     * Accepts only "#RRGGBB", and each hex pair becomes a 0..1 component, so "#FF8000" gives 1.0,
     * about 0.502 and 0. Null, a wrong length, a missing '#' or non-hex digits are logged and give
     * black rather than an exception.
     */
    public static PDColor parseHexColor(String hex) {
        try {
            if (hex == null || !hex.startsWith("#") || hex.length() != 7) {
                throw new IllegalArgumentException("Hex color must start with '#' and be 7 characters long: " + hex);
            }
            int r = Integer.parseInt(hex.substring(1, 3), 16);
            int g = Integer.parseInt(hex.substring(3, 5), 16);
            int b = Integer.parseInt(hex.substring(5, 7), 16);
            return new PDColor(new float[] { r / 255f, g / 255f, b / 255f }, PDDeviceRGB.INSTANCE);
        } catch (Exception ex) {
            // fallback to black if parsing fails
            Logging.main("Invalid hex color '" + hex + "'. Defaulting to black. " + ex.getMessage());
            return new PDColor(new float[] { 0, 0, 0 }, PDDeviceRGB.INSTANCE);
        }
    }

    /**
     * Any parse failure gives false, and the pattern comes from CreatePdf.validDate.
     */
    public static boolean isValidDate (String date) {
        try {
            LocalDate.parse(date, VALID_DATE_FORMATTER);
            return true;
        } catch (DateTimeParseException ex) {
            return false;
        }
    }

    /**
     * Shrinks a size to fit the boundary, keeping its aspect ratio and never enlarging it. Width
     * is fitted first, then height if it still overflows, and integer division truncates. 800x600
     * into 400x400 gives 400x300, while 600x1200 first becomes 400x800 and then 200x400.
     */
    public static Dimension getScaledDimension(Dimension imgSize, Dimension boundary) {
        int original_width = imgSize.width;
        int original_height = imgSize.height;
        int bound_width = boundary.width;
        int bound_height = boundary.height;
        int new_width = original_width;
        int new_height = original_height;
    
        // first check if we need to scale width
        if (original_width > bound_width) {
            // scale width to fit
            new_width = bound_width;
            // scale height to maintain aspect ratio
            new_height = (new_width * original_height) / original_width;
        }
    
        // then check if we need to scale even with the new height
        if (new_height > bound_height) {
            // scale height to fit instead
            new_height = bound_height;
            // scale width to maintain aspect ratio
            new_width = (new_height * original_width) / original_height;
        }
    
        return new Dimension(new_width, new_height);
    }

    /**
     * Splits text into trimmed lines no wider than the media box width minus both side margins.
     * Break-iterator segments are joined into tokens that end at a segment containing whitespace,
     * so each token carries its trailing spaces or line break. A token holding a line break closes
     * the current line, and a token made only of a break adds the pending line, which is empty if
     * nothing was pending.
     */
    public static List<String> wrapMultiLineText(PDPage page, String textLine, PDFont fontUsed, int fontSize, int marginSide) throws IOException {
        Logging.main("PdfUtils::wrapMultiLineText() called!");

        List<String> lines = new ArrayList<>();
        float maxWidth = page.getMediaBox().getWidth() - 2 * marginSide;

        BreakIterator iterator = BreakIterator.getLineInstance(Locale.getDefault());
        iterator.setText(textLine);
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();

        int start = iterator.first();
        for (int end = iterator.next(); end != BreakIterator.DONE; end = iterator.next()) {
            String part = textLine.substring(start, end);
            token.append(part);
            if (part.chars().anyMatch(Character::isWhitespace)) {
                tokens.add(token.toString());
                token.setLength(0);
            }
            start = end;
        }
        // The last token may lack trailing whitespace, and without this step it would be lost.
        if (token.length() > 0) {
            tokens.add(token.toString());
        }

        StringBuilder currentLine = new StringBuilder();
        for (String word : tokens) {
            if (word.contains("\n") || word.contains("\r")) {
                String cleaned = word.replaceAll("\\R", "");
                if (!cleaned.isEmpty()) {
                    appendWord(cleaned, lines, currentLine, fontUsed, fontSize, maxWidth);
                }
                lines.add(currentLine.toString().trim());
                currentLine.setLength(0);
            } else {
                appendWord(word, lines, currentLine, fontUsed, fontSize, maxWidth);
            }
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString().trim());
        }

        return lines;
    }

    /**
     * Cuts a word wider than maxWidth into fitting pieces by adding characters until the piece
     * overflows. With 8-point characters and maxWidth 20, "abcd" grows to "abc" at 24 points, so
     * "ab" is emitted and i -= 1 makes 'c' start the next piece, giving "ab" and "cd". A character
     * that alone is wider than maxWidth is emitted by itself, so the loop always advances.
     */
    private static List<String> breakLongWord(String word, PDFont fontUsed, int fontSize, float maxWidth) throws IOException {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();

        for (int i = 0; i < word.length(); i++) {
            part.append(word.charAt(i));
            float width = fontSize * fontUsed.getStringWidth(part.toString()) / 1000;
            
            if (width > maxWidth){
                if (part.length() > 1){
                    parts.add(part.substring(0, part.length() - 1));
                    part.setLength(0);
                    i -= 1;
                } else {
                    parts.add(part.toString());
                    part.setLength(0);
                }
            }
        }

        if (part.length() > 0) {
            parts.add(part.toString());
        }

        return parts;
    }

    /**
     * Places one token by measuring the current line plus the word and its trailing whitespace
     * against maxWidth. A whitespace-only token never opens a line. A word that does not fit
     * flushes the current line first, and a word wider than a whole line is cut by breakLongWord:
     * every piece except the last becomes a line of its own, and the last starts the new current
     * line.
     */
    private static void appendWord(String word, List<String> lines, StringBuilder currentLine, PDFont fontUsed, int fontSize, float maxWidth) throws IOException {
        int end = word.length();
        while (end > 0 && Character.isWhitespace(word.charAt(end - 1))) {
            end--;
        }
        String core = word.substring(0, end);
        String trailing = word.substring(end);

        if (currentLine.length() == 0 && core.isEmpty()) {
            return;
        }

        String candidate = currentLine.toString() + core + trailing;
        float width = fontSize * fontUsed.getStringWidth(candidate) / 1000;
        if (width <= maxWidth) {
            currentLine.append(core).append(trailing);
            return;
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString().trim());
            currentLine.setLength(0);
        }

        if (core.isEmpty()) {
            return;
        }

        width = fontSize * fontUsed.getStringWidth(core) / 1000;
        if (width > maxWidth) {
            List<String> parts = breakLongWord(core, fontUsed, fontSize, maxWidth);
            for (int i = 0; i < parts.size() - 1; i++) {
                lines.add(parts.get(i));
            }
            if (!parts.isEmpty()) {
                currentLine.append(parts.get(parts.size() - 1));
                currentLine.append(trailing);
            }
        } else {
            currentLine.append(core).append(trailing);
        }
    }

    /**
     * Fills the whole media box, so it must run before anything else is drawn on the page or it
     * will cover that content. If Color.decode cannot parse the color or the stream fails, the
     * error is only logged and the page stays unfilled.
     */
    public static void setPageBackgroundFill(PDPage page, PDPageContentStream contents, PdfLayoutConfig layoutConfig) {
        try {
            Logging.main("Setting PDF Page Background fill to " + layoutConfig.getBackgroundColor());
            contents.setNonStrokingColor(Color.decode(layoutConfig.getBackgroundColor()));
            contents.addRect(0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
            contents.fill();
        } catch (IOException | NumberFormatException anyEx) {
            Logging.main ("Exception caught in PdfUtils::setPageBackgroundFill(...)!");
        }
    }

    // Update color & fill settings using decoded hex colors
    public static void setStandardColors(PDPageContentStream contents, PdfLayoutConfig layoutConfig) throws IOException {
        // An invalid color string is not caught here, and Color.decode throws
        // NumberFormatException to the caller.
        contents.setNonStrokingColor(Color.decode(layoutConfig.getFontColorPrimary())); // Color used for text
        contents.setStrokingColor(Color.decode(layoutConfig.getFontColorLine())); // Color used for lines
    }

    /**
     * Null text or a null font is returned unchanged, and font types other than Type 0 and Type 1
     * also pass through as they are.
     */
    public static String normalizeForPdf(PDFont font, String text) {
        if (text == null || font == null) {
            return text;
        }

        if (font instanceof PDType0Font) {
            // Unicode font: text is passed through unchanged
            return text;
        }

        if (font instanceof PDType1Font) {
            // Standard PDF fonts: replace the Unicode subscript in CO₂ with a plain digit
            return text.replace("CO₂", "CO2");
        }

        return text;
    }

    /**
     * Text that fits is returned as it is; otherwise characters are dropped from the end until the
     * prefix plus "..." fits. With size 10, maxWidth 50 and a 15-point ellipsis, the prefix may be
     * at most 35 points wide. If no prefix fits, "..." alone is returned, even when it exceeds
     * maxWidth.
     */
    public static String truncateTextToWidth(String text, PDFont font, int fontSize, float maxWidth) throws IOException {
        float textWidth = fontSize * font.getStringWidth(text) / 1000;
        if (textWidth <= maxWidth) {
            return text;
        } else {
            String ellipsis = "...";
            float ellipsisWidth = fontSize * font.getStringWidth(ellipsis) / 1000;
            for (int end = text.length(); end > 0; end--) {
                String candidate = text.substring(0, end);
                textWidth = fontSize * font.getStringWidth(candidate) / 1000;
                if (textWidth + ellipsisWidth <= maxWidth) {
                    return candidate + ellipsis;
                }
            }
            return ellipsis; // fallback fully shortened
        }
    }

    /**
     * Replaces everything after the last dot with "pdf", or appends ".pdf" when there is no dot:
     * "report.csv" becomes "report.pdf", "data.tar.gz" becomes "data.tar.pdf", and "notes" becomes
     * "notes.pdf".
     */
    public static String generatePDFName(String loadedFileName) {
        int extensionIndex = loadedFileName.lastIndexOf('.');
        if (extensionIndex == -1) {
            return loadedFileName + ".pdf";
        } else {
            return loadedFileName.substring(0, extensionIndex) + ".pdf";
        }
    }
}
