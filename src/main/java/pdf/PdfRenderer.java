/*
 * Draws the report into one PDDocument using a cursor. page and cs are the current page and its
 * single open content stream, and y is the next baseline, counted up from the page bottom as PDF
 * coordinates are. Each draw step calls ensureRoom and lowers y. On a short page, newPage closes
 * cs, adds a page and resets y to the top margin; the section classes take y and return the new
 * one. Footers come last, once the page count is known.
 */
package pdf;

import MainMenu.AppUI;
import MainMenu.Logging;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jfree.chart.JFreeChart;

/**
 * Lays out the report from PdfReportData: the header with the company lines and logo, the
 * customer and test site, test summary and protocol sections, the charts, the hourly table, the
 * technicians and signature, the custom text, the weather summary, the air-quality charts and
 * gauges of a CRM+, the user's images, and a footer on every page. Colours, fonts and margins
 * come from PdfLayoutConfig.
 */
public class PdfRenderer {

    private final PdfReportData data;
    private final PdfLayoutConfig layout = new PdfLayoutConfig();
    /**
     * These fields are valid only during render, and every draw call writes through cs at height
     * y.
     */
    private PDDocument doc;
    private PDPage page;
    private PDPageContentStream cs;
    private float y;

    public PdfRenderer(PdfReportData data) {
        this.data = data;
    }

    /**
     * Null draws as empty text. Tabs and line breaks become spaces, since showText cannot draw
     * control characters, and normalizeForPdf then adapts the text to the font. The method is
     * static so drawFooters can use it on its own streams.
     */
    public static void drawText(PDPageContentStream contents, PDFont font, float fontSize, float x, float y, String text) throws IOException {
        contents.beginText();
        contents.setFont(font, fontSize);
        contents.newLineAtOffset(x, y);
        contents.showText(PdfUtils.normalizeForPdf(font, text == null ? "" : text.replaceAll("[\\t\\r\\n]", " ")));
        contents.endText();
    }

    /** Renders the report and saves it to output. */
    public void render(File output) throws IOException {
        try (PDDocument document = new PDDocument()) {
            doc = document;
            // Fonts and user images are loaded into this document before any page, because PDFBox
            // binds them to the document that writes them.
            layout.initializeFonts(doc);
            data.loadUserImages(doc);
            newPage();
            drawHeader();
            y = new CustomerTestSiteSection().render(doc, page, cs, data, layout, y);
            y = new TestSummarySection().render(doc, page, cs, data, layout, y);
            y = new ProtocolSection().render(doc, page, cs, data, layout, y);
            drawCharts(data.getCharts());
            // CreatePdf gives the tamper family this exact label, and their reports have no hourly
            // table.
            if (!"Tamper Monitor".equals(data.getDeviceType())) {
                drawHourlyTable();
            }
            drawTechnicians();
            drawParagraph(data.getCustomReportText());
            drawWeatherSummary();
            if (data.getDisplayAirQualityData()) {
                drawAirQuality();
            }
            drawUserImages();
            // The last stream must be closed before drawFooters opens append streams and before
            // save; newPage closed the earlier ones.
            cs.close();
            drawFooters();
            doc.save(output);
        }
    }

    private void newPage() throws IOException {
        // The previous page's stream is closed first, so only one stream is ever open at a time.
        if (cs != null) {
            cs.close();
        }
        page = new PDPage(layout.getPageSize());
        doc.addPage(page);
        cs = new PDPageContentStream(doc, page);
        PdfUtils.setPageBackgroundFill(page, cs, layout);
        PdfUtils.setStandardColors(cs, layout);
        cs.setFont(layout.getFontDefault(), layout.getFontsizePrimary());
        cs.setLeading(1.2f * layout.getFontsizePrimary());
        y = page.getMediaBox().getHeight() - layout.getMarginTop();
    }

    /** Starts a new page when less than height is left above the bottom margin. */
    private void ensureRoom(float height) throws IOException {
        // Two footer lines of space are kept above the bottom margin. With a margin of 40 and
        // footer size 8, the page breaks once y - height falls below 56.
        if (y - height < layout.getMarginBottom() + layout.getFontsizeFooter() * 2) {
            newPage();
        }
    }

    private float width() {
        return page.getMediaBox().getWidth() - 2 * layout.getMarginSide();
    }

    private void line(float x, String text, boolean bold) throws IOException {
        drawText(cs, bold ? layout.getFontBold() : layout.getFontDefault(), layout.getFontsizePrimary(), x, y, text);
    }

    private void drawHeader() throws IOException {
        // The banner is 2.2 times the banner font size tall and spans the text width. The company
        // name sits 65 percent of the way down it.
        float bannerHeight = layout.getFontsizeBanner() * 2.2f;
        cs.setNonStrokingColor(java.awt.Color.decode(layout.getFontColorLine()));
        cs.addRect(layout.getMarginSide(), y - bannerHeight, width(), bannerHeight);
        cs.fill();
        cs.setNonStrokingColor(java.awt.Color.decode(layout.getFontColorBanner()));
        drawText(cs, layout.getFontBold(), layout.getFontsizeBanner(), layout.getMarginSide() + 8, y - bannerHeight * 0.65f, data.getCompanyName());
        Path logo = data.getLogoImagePath();
        if (layout.isDisplayLogo() && logo != null && Files.isRegularFile(logo)) {
            PDImageXObject image = PDImageXObject.createFromFile(logo.toString(), doc);
            // The logo is scaled to fit 160 wide and 4 less than the banner height. It is then
            // right-aligned with a 4-point inset, 2 points above the banner's bottom.
            Dimension size = PdfUtils.getScaledDimension(new Dimension(image.getWidth(), image.getHeight()), new Dimension(160, (int) bannerHeight - 4));
            cs.drawImage(image, page.getMediaBox().getWidth() - layout.getMarginSide() - size.width - 4, y - bannerHeight + 2, size.width, size.height);
        }
        PdfUtils.setStandardColors(cs, layout);
        y -= bannerHeight + layout.getFontsizePrimary() * 1.4f;
        // Blank address lines are skipped, so they leave no gaps.
        for (String address : new String[] {data.getCompanyAddress1(), data.getCompanyAddress2(), data.getCompanyAddress3()}) {
            if (address != null && !address.isBlank()) {
                line(layout.getMarginSide(), address, false);
                y -= layout.getFontsizePrimary() * 1.2f;
            }
        }
        String reportDate = "Report date: " + new SimpleDateFormat(data.getReportDateFormat()).format(new Date());
        line(layout.getMarginSide(), reportDate, false);
        y -= layout.getFontsizePrimary();
    }

    private void drawCharts(List<JFreeChart> charts) throws IOException {
        if (charts == null) {
            return;
        }
        // In Combined grouping each chart is half size and pairs share a row. The scale only ever
        // shrinks charts to fit the text width. For example, chartWidth 1000 gives 500 per chart;
        // with 500 points of width the scale is 0.5 and each is drawn 250 wide.
        boolean combined = "Combined".equals(data.getChartGrouping());
        int width = combined ? data.getChartWidth() / 2 : data.getChartWidth();
        int height = combined ? data.getChartHeight() / 2 : data.getChartHeight();
        float scale = Math.min(1f, width() / (combined ? 2 * width : width));
        float drawWidth = width * scale;
        float drawHeight = height * scale;
        for (int i = 0; i < charts.size(); i++) {
            // Only the first of a pair moves y down; the second reuses that row, shifted right by
            // one drawn width.
            boolean second = combined && i % 2 == 1;
            if (!second) {
                ensureRoom(drawHeight + 10);
                // y drops by the image height first, because drawImage places the image's
                // lower-left corner at y.
                y -= drawHeight + 10;
            }
            PDImageXObject image = LosslessFactory.createFromImage(doc, charts.get(i).createBufferedImage(width * 2, height * 2));
            cs.drawImage(image, layout.getMarginSide() + (second ? drawWidth : 0), y, drawWidth, drawHeight);
        }
    }

    private void drawHourlyTable() throws IOException {
        List<List<String>> rows = data.getHourlyData();
        if (rows == null || rows.isEmpty()) {
            return;
        }
        String unit = "SI".equals(data.getUnitSystem()) ? "Bq/m\u00B3" : "pCi/L";
        boolean us = !"SI".equals(data.getUnitSystem());
        // The header sets the column count, and every column gets an equal share of the width. Row
        // cells are placed by the same index.
        String[] header = data.isUseTwoChambers()
                ? new String[] {"Hour", "Date/Time", "Ch. 1 (" + unit + ")", "Ch. 2 (" + unit + ")", "Tilts", us ? "Temp. (F)" : "Temp. (C)", "Humidity", us ? "Pres. (inHg)" : "Pres. (mBar)"}
                : new String[] {"Hour", "Date/Time", "Radon (" + unit + ")", "Tilts", us ? "Temp. (F)" : "Temp. (C)", "Humidity", us ? "Pres. (inHg)" : "Pres. (mBar)"};
        float column = width() / header.length;
        float step = layout.getFontsizePrimary() * 1.3f;
        ensureRoom(step * 4);
        y -= step * 1.5f;
        drawText(cs, layout.getFontBold(), layout.getFontsizeHeader(), layout.getMarginSide(), y, "Hourly Results");
        y -= step;
        drawRow(header, column, true);
        SimpleDateFormat hourFormat = new SimpleDateFormat(data.getReportHourFormat());
        // Only colour marks the first four rows as excluded; the average printed below is taken as
        // given from the data.
        int excluded = layout.isExcludeFirst4Hours() ? 4 : 0;
        for (int i = 0; i < rows.size(); i++) {
            ensureRoom(step);
            String[] cells = rows.get(i).toArray(new String[0]);
            try {
                // The stored timestamp is re-formatted with the report's hour pattern, and text
                // that does not parse is shown as stored.
                cells[1] = hourFormat.format(AppUI.dateTimeFormat.parse(cells[1]));
            } catch (java.text.ParseException ex) {
                // keep the text as stored
            }
            cs.setNonStrokingColor(java.awt.Color.decode(i < excluded ? layout.getFontColorHourlyExcluded() : layout.getFontColorHourlyDetailed()));
            y -= step;
            drawRow(cells, column, false);
        }
        y -= step;
        ensureRoom(step * 2);
        // The average uses the same decimals as the radon cells: 4.04 prints as 4.0 pCi/L, and
        // 148.4 as 148 Bq/m³.
        String average = "Average: " + new DecimalFormat(us ? "0.0" : "0").format(data.getOverallAvgRnC()) + " " + unit
                + (excluded > 0 ? " (first four hours excluded)" : "");
        if (layout.isHighlightAverage()) {
            cs.setNonStrokingColor(java.awt.Color.decode(layout.getColorHighlight()));
            cs.addRect(layout.getMarginSide(), y - 3, width(), step);
            cs.fill();
        }
        PdfUtils.setStandardColors(cs, layout);
        line(layout.getMarginSide() + 2, average, true);
        y -= step;
    }

    private void drawRow(String[] cells, float column, boolean bold) throws IOException {
        for (int c = 0; c < cells.length; c++) {
            // Each cell is cut to its column width less 4 points, measured with the default font.
            // The bold header row is underlined 3 points below its baseline.
            String text = PdfUtils.truncateTextToWidth(cells[c], layout.getFontDefault(), layout.getFontsizePrimary(), column - 4);
            drawText(cs, bold ? layout.getFontBold() : layout.getFontDefault(), layout.getFontsizePrimary(), layout.getMarginSide() + c * column, y, text);
        }
        if (bold) {
            cs.moveTo(layout.getMarginSide(), y - 3);
            cs.lineTo(layout.getMarginSide() + width(), y - 3);
            cs.stroke();
        }
    }

    private void drawTechnicians() throws IOException {
        float step = layout.getFontsizePrimary() * 1.3f;
        ensureRoom(step * 6 + 60);
        y -= step * 1.5f;
        String[][] technicians = {
            {"Deployed by: ", data.getTechnicianDeploymentName()},
            {"Retrieved by: ", data.getTechnicianRetrievalName()},
            {"Analyzed by: ", data.getTechnicianAnalystName()}};
        for (String[] technician : technicians) {
            line(layout.getMarginSide(), technician[0] + technician[1], false);
            y -= step;
        }
        Path signature = data.getSignatureImagePath();
        // The signature appears only when the layout enables it and the file exists. It is scaled
        // into 180 by 50, and y is lowered by its height first because drawImage anchors the
        // lower-left corner.
        if (layout.getDisplaySignature() != 0 && signature != null && Files.isRegularFile(signature)) {
            PDImageXObject image = PDImageXObject.createFromFile(signature.toString(), doc);
            Dimension size = PdfUtils.getScaledDimension(new Dimension(image.getWidth(), image.getHeight()), new Dimension(180, 50));
            y -= size.height;
            cs.drawImage(image, layout.getMarginSide(), y, size.width, size.height);
            y -= step;
            line(layout.getMarginSide(), "Signature", false);
            y -= step;
        }
    }

    private void drawParagraph(String text) throws IOException {
        if (text == null || text.isBlank()) {
            return;
        }
        // Each line of the text is wrapped by PdfUtils, and each wrapped line checks for room, so
        // long text continues on the next page.
        for (String paragraph : text.split("\\r?\\n")) {
            for (String wrapped : PdfUtils.wrapMultiLineText(page, paragraph, layout.getFontDefault(), layout.getFontsizePrimary(), layout.getMarginSide())) {
                ensureRoom(layout.getFontsizePrimary() * 1.3f);
                y -= layout.getFontsizePrimary() * 1.3f;
                line(layout.getMarginSide(), wrapped, false);
            }
        }
    }

    /** Averages of the cached weather, each with its icon. */
    private void drawWeatherSummary() throws IOException {
        List<List<String>> summary = CreatePdf.weatherSummary();
        if (summary.isEmpty()) {
            return;
        }
        // A fixed 22-point step leaves room for the 16-point icons, which are drawn 4 points below
        // the baseline to line up with the text.
        float step = 22f;
        ensureRoom(step * (summary.size() + 2));
        y -= step;
        drawText(cs, layout.getFontBold(), layout.getFontsizeHeader(), layout.getMarginSide(), y,
                "Outdoor Weather" + (data.getWeatherLocation() == null || data.getWeatherLocation().isBlank() ? "" : " - " + data.getWeatherLocation()));
        // The icons follow the order of weatherSummary's rows, which always come as all five or
        // none.
        SvgIcons[] icons = {SvgIcons.TEMPERATURE, SvgIcons.HUMIDITY, SvgIcons.PRESSURE, SvgIcons.WIND_SPEED, SvgIcons.PRECIPITATION};
        for (int i = 0; i < summary.size(); i++) {
            y -= step;
            cs.drawImage(SvgIconRenderer.getIcon(doc, icons[i]), layout.getMarginSide(), y - 4, 16, 16);
            line(layout.getMarginSide() + 24, summary.get(i).get(0) + ": " + summary.get(i).get(1), false);
        }
    }

    /** The CRM+ air-quality charts, then a gauge for each of their averages. */
    private void drawAirQuality() throws IOException {
        // The air-quality charts use the main charts' layout. Each gauge then takes a 150-point
        // band from y down to y - 150.
        drawCharts(data.getAirQualityCharts());
        AirQualityGaugeRenderer gauges = new AirQualityGaugeRenderer();
        for (AirQualityGaugeRenderer.GaugeConfiguration gauge : CreatePdf.airQualityGauges()) {
            ensureRoom(150);
            gauges.drawGauge(cs, page, layout.getFontBold(), layout.getFontDefault(), gauge, y, y - 150, layout.getMarginSide());
            y -= 150;
        }
    }

    /** Four images a page, two by two. */
    private void drawUserImages() throws IOException {
        List<PDImageXObject> images = data.getImageReportImages();
        for (int i = 0; i < images.size(); i++) {
            // Every fourth image starts a new page, so images never share a page with text. Image
            // i goes to column i % 2 and row (i % 4) / 2, so image 5 sits top right on the second
            // image page.
            if (i % 4 == 0) {
                newPage();
            }
            float cellWidth = width() / 2;
            float cellHeight = (page.getMediaBox().getHeight() - layout.getMarginTop() - layout.getMarginBottom() - 40) / 2;
            PDImageXObject image = images.get(i);
            // Each image is scaled to its cell less 10 points and hangs from the cell's top edge.
            Dimension size = PdfUtils.getScaledDimension(new Dimension(image.getWidth(), image.getHeight()),
                    new Dimension((int) cellWidth - 10, (int) cellHeight - 10));
            float x = layout.getMarginSide() + (i % 2) * cellWidth;
            float top = page.getMediaBox().getHeight() - layout.getMarginTop() - (i % 4 / 2) * cellHeight;
            cs.drawImage(image, x, top - size.height, size.width, size.height);
        }
    }

    private void drawFooters() throws IOException {
        // Footers are drawn only now, because "Page i of n" needs the final count. APPEND mode
        // keeps each page's content and adds the footer over it.
        int count = doc.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            PDPage footerPage = doc.getPage(i);
            try (PDPageContentStream footer = new PDPageContentStream(doc, footerPage, PDPageContentStream.AppendMode.APPEND, true)) {
                PdfUtils.setStandardColors(footer, layout);
                float footerY = layout.getMarginBottom();
                drawText(footer, layout.getFontDefault(), layout.getFontsizeFooter(), layout.getMarginSide(), footerY, "RDT " + data.getSoftwareVersion());
                String number = "Page " + (i + 1) + " of " + count;
                // Font widths are in thousandths of the font size, so a width of 2500 at size 8 is
                // 20 points. This right-aligns the number at the side margin.
                float numberWidth = layout.getFontDefault().getStringWidth(number) / 1000 * layout.getFontsizeFooter();
                drawText(footer, layout.getFontDefault(), layout.getFontsizeFooter(),
                        footerPage.getMediaBox().getWidth() - layout.getMarginSide() - numberWidth, footerY, number);
            }
        }
        Logging.main("PdfRenderer: rendered " + count + " pages.");
    }
}
