package pdf;

import MainMenu.AppUI;
import MainMenu.Logging;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

public class TestSummarySection implements PdfSectionRenderer {
    @Override
    public float render(PDDocument document, PDPage page, PDPageContentStream cos, PdfReportData data, PdfLayoutConfig layout, float pdfY) {
        try {
            // Convert start and end dateTimes from the summary table to nice, pretty standard format.
            Date startEndTime = AppUI.dateFormatStartEndTime.parse(data.getTestStartDateTime());
            String strStartTimeFormatted = AppUI.dateTimeFormat.format(startEndTime);
            // A ParseException on either date skips the whole section. The error is only logged.
            startEndTime = AppUI.dateFormatStartEndTime.parse(data.getTestEndDateTime());
            String strEndTimeFormatted = AppUI.dateTimeFormat.format(startEndTime);

            // Text for section above table
            boolean isTamper = "Tamper Monitor".equals(data.getDeviceType());
            String textLine;
            if (isTamper) {
                textLine = "A Tamper Monitor was used for screening measurements that were conducted at the above referenced test site by: " + data.getCompanyName();
            } else {
                textLine = "A Rad Elec Recon" + '\u00AE' + " CRM (NRPP Device Code #8304 / NRSB Device Code #31823) was used for radon screening measurements "
                        + "that were conducted at the above referenced test site by: " + data.getCompanyName();
            }
            // PDF y grows upward, so subtracting from pdfY moves content down the page.
            pdfY -= (float) 20.0; // Add space from previous section
            // Wrap the long text so it fits within the page margins
            List<String> lines = PdfUtils.wrapMultiLineText(page, textLine, layout.getFontDefault(), layout.getFontsizePrimary(), layout.getMarginSide());
            // Draw the wrapped text lines
            cos.beginText();
            cos.newLineAtOffset(layout.getMarginSide(), pdfY);
            for (String line : lines) {
                cos.showText(line);
                cos.newLineAtOffset(0, (float) -1.1 * layout.getFontsizePrimary());
                // pdfY is kept in step with the text cursor so the following sections start below
                // the wrapped paragraph.
                pdfY -= 1.1f * layout.getFontsizePrimary();
            }
            cos.endText();

            // Add section header above table
            pdfY -= 0.5f * layout.getFontsizeHeader();
            textLine = "The results are as follows:";
            PdfRenderer.drawText(cos, layout.getFontBold(), layout.getFontsizeHeader(), layout.getMarginSide(), pdfY, textLine);

            // Draw top lines of table
            pdfY -= 1.0f * layout.getFontsizeHeader();
            cos.moveTo(layout.getMarginSide(), pdfY); // Left side of page
            cos.lineTo(page.getMediaBox().getWidth() - layout.getMarginSide(), pdfY); // Right side of page
            cos.stroke();

            // This must equal the number of header and data entries, because it sets each column's
            // width.
            int columns = isTamper ? 5 : 6;

            // Draw the table header
            pdfY -= 1.0f * layout.getFontsizePrimary();
            cos.beginText();
            cos.setFont(layout.getFontBold(), layout.getFontsizePrimary());
            cos.setNonStrokingColor(Color.decode(layout.getFontColorPrimary())); // Primary text color
            // The text cursor starts one column width left of the margin, because each loop pass
            // advances by one column before drawing. For a 612-point page with 50-point margins
            // and 6 columns, the width is 512 / 6 ≈ 85.3, so the start is about -35.3 and the
            // first header lands at 50.
            cos.newLineAtOffset((page.getMediaBox().getWidth() - layout.getMarginSide() * 2) / -columns + layout.getMarginSide(),
                    pdfY);
            String[] strColumnHeaders;
            if (isTamper) {
                strColumnHeaders = new String[]{"Serial#", "Instrument", "Location", "Start Date/Time", "End Date/Time"};
            } else {
                String resultsHeader = "Results ";
                // Only the exact string "SI" selects Bq/m³. Any other value is labelled pCi/L.
                if (data.getUnitSystem().equals("SI")) {
                    resultsHeader += "(Bq/m\u00B3)"; // Bq/m^3 with superscript 3
                } else {
                    resultsHeader += "(pCi/L)";
                }
                strColumnHeaders = new String[]{"Serial#", "Instrument", "Location", "Start Date/Time", "End Date/Time", resultsHeader};
            }

            // Cases fall through so the column offsets accumulate
            for (int i = 0; i < strColumnHeaders.length; i++) {
                cos.newLineAtOffset((page.getMediaBox().getWidth() - layout.getMarginSide() * 2) / columns, 0);
                // Fall-through is deliberate. Column 1 gets -40+15+10 = -15, column 4 gets +25,
                // and column 5 gets +10. Each newLineAtOffset is relative to the previous line
                // start, so every shift carries into all later columns.
                switch (i) {
                    case 1: // Instrument (need longer column)
                        cos.newLineAtOffset(-40, 0);
                    case 4: // End Date/Time (need longer column)
                        cos.newLineAtOffset(15, 0);
                    case 5: // Results (need longer column)
                        cos.newLineAtOffset(10, 0);
                        break;
                    default:
                        break;
                }
                cos.showText(strColumnHeaders[i]);
            }
            cos.endText();

            // Draw bottom lines of table
            pdfY -= 0.5f * layout.getFontsizePrimary();
            cos.moveTo(layout.getMarginSide(), pdfY); // Left side of page
            cos.lineTo(page.getMediaBox().getWidth() - layout.getMarginSide(), pdfY); // Right side of page
            cos.stroke();

            // Place a variable to be used for formatting. Displays one decimal point if Standard Units and zero if SI Units.
            String strOverallAvgRnC = "";
            // A Tamper Monitor has no results column, so this string stays empty.
            if (!isTamper) {
                if (data.getUnitSystem().equals("SI")) {
                    // SI values are shown as whole numbers and pCi/L values with one decimal.
                    // DecimalFormat rounds half-even, so 2.25 becomes "2.2".
                    strOverallAvgRnC = new DecimalFormat("0").format(data.getOverallAvgRnC());
                } else {
                    strOverallAvgRnC = new DecimalFormat("0.0").format(data.getOverallAvgRnC());
                }
            }


            // Draw the table data
            cos.setFont(layout.getFontDefault(), layout.getFontsizePrimary());
            pdfY -= 1.0f * layout.getFontsizePrimary();
            cos.beginText();
            cos.newLineAtOffset((page.getMediaBox().getWidth() - layout.getMarginSide() * 2) / -columns + layout.getMarginSide(),
                    pdfY);
            String[] combinedDataArray;
            if (isTamper) {
                combinedDataArray = new String[]{data.getDeviceSerial(), data.getDeviceType(), data.getDeviceLocation(), strStartTimeFormatted, strEndTimeFormatted};
            } else {
                combinedDataArray = new String[]{data.getDeviceSerial(), data.getDeviceType(), data.getDeviceLocation(), strStartTimeFormatted, strEndTimeFormatted, strOverallAvgRnC};
            }

            for (int i = 0; i < combinedDataArray.length; i++) {
                cos.newLineAtOffset((page.getMediaBox().getWidth() - layout.getMarginSide() * 2) / columns, 0);
                // This must use the same offsets as the header switch, or the data will not line
                // up under its headers.
                switch (i) {
                    case 1: // Instrument (need longer column)
                        cos.newLineAtOffset(-40, 0);
                    case 4: // End Date/Time (need longer column)
                        cos.newLineAtOffset(15, 0);
                    case 5: // Results Concentration (need longer column)
                        cos.newLineAtOffset(10, 0);
                        break;
                    default:
                        break;
                }
                if (!isTamper && i == combinedDataArray.length - 1) // If on last column (i.e., "Results (Bq/m^3)" or "Results (pCi/L)"), format this column to centered
                    cos.newLineAtOffset(30 - (strOverallAvgRnC.length() / 2f), 0);
                cos.showText(combinedDataArray[i]);
            }
            cos.endText();

            Logging.main("Successful TestSummarySection render()!");
        } catch (IOException | NumberFormatException | ParseException ex) {
            StringWriter swEx = new StringWriter();
            ex.printStackTrace(new PrintWriter(swEx));
            String strEx = swEx.toString();
            Logging.main(strEx);
        }
        // On success this is the y just below the data row. After a caught error it is wherever
        // drawing stopped.
        return pdfY;
    }
}
