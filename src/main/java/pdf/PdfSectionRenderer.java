package pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

//Class to be implemented for each section of the PDF (header, footer, content, etc.) for a PDF page
public interface PdfSectionRenderer {

    /**
     * Draws one section into cs and returns the new y position for the next section, in PDF
     * coordinates where y counts up from the bottom of the page.
     */
    float render(PDDocument doc, PDPage page, PDPageContentStream cs, PdfReportData data, PdfLayoutConfig layout, float y);

}
