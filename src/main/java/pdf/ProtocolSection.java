/*
 * Draws five label rows (Protocol, Tampering, Weather, Mitigation, Comment) at the side margin and
 * their values in one column to the right, then returns the new vertical position for the next
 * section. The labels are drawn first with a separate cursor, pdfYTemp, while the widest label
 * width is tracked, and the values follow on pdfY. Both cursors reach the same first baseline and
 * step down by the same multiples of the primary font size, so each value lands on its label's
 * row. Changing one step without the other misaligns the rows.
 */
package pdf;

import MainMenu.Logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

public class ProtocolSection implements PdfSectionRenderer {

    @Override
    public float render(PDDocument document, PDPage page, PDPageContentStream contents, PdfReportData data, PdfLayoutConfig layout, float pdfY) {
        try {

            // Protocol & Weather & Mitigation
            pdfY -= 1.0f * layout.getFontsizePrimary();
            // pdfYTemp starts 1.5 font sizes below pdfY, the same offset pdfY takes before the
            // first value, and pdfY stays at the section top until the labels are done.
            float pdfYTemp = pdfY - 1.5f * layout.getFontsizePrimary();
            float textWidth;

            String textLine = "Protocol:  ";
            // Each label is measured in the font it is drawn in, bold here and default below, and
            // the two trailing spaces are included so that they become the gap before the value. A
            // width of 4500 font units at size 10 gives 45 points.
            textWidth = layout.getFontBold().getStringWidth(textLine) / 1000 * layout.getFontsizePrimary();
            PdfRenderer.drawText(contents, layout.getFontBold(), layout.getFontsizePrimary(), layout.getMarginSide(), pdfYTemp, textLine);
            
            pdfYTemp -= 1.1f * layout.getFontsizePrimary();
            textLine = "Tampering:  ";
            PdfRenderer.drawText(contents, layout.getFontDefault(), layout.getFontsizePrimary(), layout.getMarginSide(), pdfYTemp, textLine);
            textWidth = Math.max(textWidth, layout.getFontDefault().getStringWidth(textLine) / 1000 * layout.getFontsizePrimary());

            pdfYTemp -= 1.1f * layout.getFontsizePrimary();
            textLine = "Weather:  ";
            PdfRenderer.drawText(contents, layout.getFontDefault(), layout.getFontsizePrimary(), layout.getMarginSide(), pdfYTemp, textLine);
            textWidth = Math.max(textWidth, layout.getFontDefault().getStringWidth(textLine) / 1000 * layout.getFontsizePrimary());

            pdfYTemp -= 1.1f * layout.getFontsizePrimary();
            textLine = "Mitigation:  ";
            PdfRenderer.drawText(contents, layout.getFontDefault(), layout.getFontsizePrimary(), layout.getMarginSide(), pdfYTemp, textLine);
            textWidth = Math.max(textWidth, layout.getFontDefault().getStringWidth(textLine) / 1000 * layout.getFontsizePrimary());

            pdfYTemp -= 1.1f * layout.getFontsizePrimary();
            textLine = "Comment:  ";
            PdfRenderer.drawText(contents, layout.getFontDefault(), layout.getFontsizePrimary(), layout.getMarginSide(), pdfYTemp, textLine);
            textWidth = Math.max(textWidth, layout.getFontDefault().getStringWidth(textLine) / 1000 * layout.getFontsizePrimary());

            // Write all values in the default font, shifted by the widest label
            pdfY -= 1.5f * layout.getFontsizePrimary();
            // Every value starts at marginSide plus the widest label width, so all values share
            // one left edge whichever label is longest.
            PdfRenderer.drawText(contents, layout.getFontDefault(), layout.getFontsizePrimary(), layout.getMarginSide() + textWidth, pdfY, data.getProtocolText());

            pdfY -= 1.1f * layout.getFontsizePrimary();
            PdfRenderer.drawText(contents, layout.getFontDefault(), layout.getFontsizePrimary(), layout.getMarginSide() + textWidth, pdfY, data.getTamperingText());
            
            pdfY -= 1.1f * layout.getFontsizePrimary();
            PdfRenderer.drawText(contents, layout.getFontDefault(), layout.getFontsizePrimary(), layout.getMarginSide() + textWidth, pdfY, data.getWeatherText());

            pdfY -= 1.1f * layout.getFontsizePrimary();
            PdfRenderer.drawText(contents, layout.getFontDefault(), layout.getFontsizePrimary(), layout.getMarginSide() + textWidth, pdfY, data.getMitigationText());

            pdfY -= 1.1f * layout.getFontsizePrimary();
            PdfRenderer.drawText(contents, layout.getFontDefault(), layout.getFontsizePrimary(), layout.getMarginSide() + textWidth, pdfY, data.getComment());
        } catch (IOException ioEx) {
            StringWriter swEx = new StringWriter();
            ioEx.printStackTrace(new PrintWriter(swEx));
            Logging.main(swEx.toString());
        }
        // Returns the baseline of the last value row; on an IOException, which is logged, it
        // returns the position reached so far, so the next section starts there.
        return pdfY;
    }
}
