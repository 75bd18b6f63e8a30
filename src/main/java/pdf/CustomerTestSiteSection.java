/*
 * Renders a block below currentY framed by double horizontal rules. It holds a customer
 * information column at the left margin and a test site column starting just right of the page
 * middle. Each column has a bold heading followed by its lines. Both boxes take the height of the
 * longer list, so they line up. The method returns the y just below the closing rules. On an
 * IOException it logs the stack trace and returns the y reached so far.
 */
package pdf;

import MainMenu.Logging;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

/**
 * Section responsible for rendering the customer information and test site
 * blocks side by side.
 */
public class CustomerTestSiteSection implements PdfSectionRenderer {

    @Override
    public float render(PDDocument document, PDPage page, PDPageContentStream contentStream, PdfReportData data,
            PdfLayoutConfig layout, float currentY) {
        float pdfY = currentY;
        try {
            // Two rules 3pt apart form a double line across the usable width.
            pdfY = pdfY - 35f;
            contentStream.moveTo(layout.getMarginSide(), pdfY);
            contentStream.lineTo(page.getMediaBox().getWidth() - layout.getMarginSide(), pdfY);
            contentStream.stroke();
            pdfY = pdfY - 3f;
            contentStream.moveTo(layout.getMarginSide(), pdfY);
            contentStream.lineTo(page.getMediaBox().getWidth() - layout.getMarginSide(), pdfY);
            contentStream.stroke();
            //customer info

            String textLine = "Customer Information:";
            // labelDistance is the full font bounding-box height scaled to points, used as the
            // per-line step for the box height.
            float maxLength = (layout.getFontBold().getStringWidth(textLine) / 1000) * layout.getFontsizePrimary();  // width of longest line
            float labelDistance = (layout.getFontBold().getFontDescriptor().getFontBoundingBox().getHeight() / 1000) * layout.getFontsizePrimary();   // distance between text lines
            pdfY = pdfY - 17f; //white space before content
            PdfRenderer.drawText(contentStream, layout.getFontBold(), layout.getFontsizePrimary(), layout.getMarginSide() + 5, pdfY, textLine);
            contentStream.beginText();
            contentStream.setFont(layout.getFontDefault(), layout.getFontsizePrimary());
            contentStream.setNonStrokingColor(Color.decode(layout.getFontColorPrimary()));
            contentStream.newLineAtOffset(layout.getMarginSide() + 5, pdfY);
            // The body lines start one line below the heading baseline. Their spacing comes from
            // newLine, so it depends on the leading already in effect on the stream.
            contentStream.newLine();

            for (String customerInformation : data.getCustomerInformation()) {
                // Tabs become spaces and the ends are trimmed before each line is drawn.
                textLine = customerInformation.replaceAll("\\t", " ").trim();
                if (((layout.getFontDefault().getStringWidth(textLine) / 1000) * layout.getFontsizePrimary()) > maxLength) {
                    maxLength = ((layout.getFontDefault().getStringWidth(textLine) / 1000) * layout.getFontsizePrimary());
                }
                contentStream.showText(textLine);
                contentStream.newLine();
            }
            contentStream.newLine();
            contentStream.endText();
            // site info
            textLine = "Test Site:";
            // The right column starts 30pt past half of (page width − side margin), so it begins
            // 5pt inside the right box, which starts 25pt past that point.
            PdfRenderer.drawText(contentStream, layout.getFontBold(), layout.getFontsizePrimary(), (page.getMediaBox().getWidth() - layout.getMarginSide()) / 2 + 30, pdfY, textLine);
            contentStream.beginText();
            contentStream.setFont(layout.getFontDefault(), layout.getFontsizePrimary());
            contentStream.newLineAtOffset((page.getMediaBox().getWidth() - layout.getMarginSide()) / 2 + 30, pdfY);
            contentStream.newLine();

            for (String testSiteInformation : data.getTestSiteInformation()) {
                textLine = testSiteInformation.replaceAll("\\t", " ").trim();
                if (((layout.getFontDefault().getStringWidth(textLine) / 1000) * layout.getFontsizePrimary()) > maxLength) {
                    maxLength = ((layout.getFontDefault().getStringWidth(textLine) / 1000) * layout.getFontsizePrimary());
                }
                contentStream.showText(textLine);
                contentStream.newLine();
            }
            // Moves up by one font size so the box tops sit above the heading baselines.
            pdfY = pdfY + 1 * layout.getFontsizePrimary();
            contentStream.endText();
            //draw surrounding boxes
            int loopLength;
            if (data.getCustomerInformation().length > data.getTestSiteInformation().length) {
                loopLength = data.getCustomerInformation().length;
            } else {
                loopLength = data.getTestSiteInformation().length;
            }
            // Box height covers the longer list plus two extra lines. With 4 customer lines and 3
            // site lines, it is 6 × labelDistance.
            pdfY = pdfY - (labelDistance * (loopLength + 2));
            // On a 612pt page with 36pt margins, the left box spans 36 to 263. The right box, on
            // the next line, spans 313 to 576, ending at the right margin.
            contentStream.addRect(layout.getMarginSide(), pdfY, ((page.getMediaBox().getWidth() - layout.getMarginSide()) / 2) - 25 - layout.getMarginSide(), labelDistance * (loopLength + 2));
            contentStream.stroke();
            contentStream.addRect(((page.getMediaBox().getWidth() - layout.getMarginSide()) / 2) + 25, pdfY, (page.getMediaBox().getWidth() - layout.getMarginSide()) / 2 - 25, labelDistance * (loopLength + 2));
            contentStream.stroke();
            // The closing double rule sits 3pt and 6pt below the boxes, and the lower rule's y is
            // returned.
            pdfY = pdfY - 3f;
            contentStream.moveTo(layout.getMarginSide(), pdfY);
            contentStream.lineTo(page.getMediaBox().getWidth() - layout.getMarginSide(), pdfY);
            contentStream.stroke();
            pdfY = pdfY - 3f;
            contentStream.moveTo(layout.getMarginSide(), pdfY);
            contentStream.lineTo(page.getMediaBox().getWidth() - layout.getMarginSide(), pdfY);
            contentStream.stroke();
        } catch (IOException ex) {
            StringWriter swEx = new StringWriter();
            ex.printStackTrace(new PrintWriter(swEx));
            Logging.main(swEx.toString());
        }
        return pdfY;
    }
}
