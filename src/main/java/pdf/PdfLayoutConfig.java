/*
 * Holds the page geometry, font sizes, colour strings and report switches that PDF drawing code
 * reads, copying each value once from AppUI's static settings when an instance is constructed. The
 * two fonts start as PDFBox's standard regular and bold Type 1 fonts. initializeFonts replaces
 * each with a TrueType font from the fonts directory, loaded into the document passed in. A loaded
 * font belongs to that document, so initializeFonts should run for the document being built before
 * any text is drawn with getFontDefault or getFontBold.
 */
package pdf;

import MainMenu.AppUI;
import MainMenu.InitDirs;
import MainMenu.Logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

//Class to configure the layout of the PDF
public class PdfLayoutConfig {

    //Constants/misc and AppUI.properties settings
    private final int displaySignature;
    private final boolean displayLogo;
    private final boolean highlightAverage;
    private final boolean excludeFirst4Hours;
    private final boolean photodiodeFailureRecovery;

    //Constants/layout-related init values from AppUI.properties
    private final PDRectangle pageSize;
    private final int marginTop;
    private final int marginBottom;
    private final int marginSide;
    /**
     * Not final because initializeFonts may swap each of these for a TrueType font; until that
     * call, or when a font file is absent, the getters return these standard fonts, which need no
     * file.
     */
    private PDFont fontDefault = PDType1Font.HELVETICA;
    private PDFont fontBold = PDType1Font.HELVETICA_BOLD;
    private final int fontsizeHeader;
    private final int fontsizeFooter;
    private final int fontsizeBanner;
    private final int fontsizePrimary;
    private final String fontcolorBanner;
    private final String fontcolorPrimary;
    private final String fontcolorHourlyDetailed;
    private final String fontcolorHourlyExcluded;
    private final String colorHighlight;
    private final String fontcolorLine;
    private final String backgroundColor;
    private final float lineSpacing;

    /**
     * Reads each AppUI static exactly once, so settings changed after construction are not seen by
     * this instance; a new instance is needed to pick them up.
     */
    public PdfLayoutConfig() {
        //Values taken from AppUI settings
        this.displaySignature = AppUI.displaySig;
        this.displayLogo = AppUI.displayLogo;
        this.highlightAverage = AppUI.highlightAverage;
        this.excludeFirst4Hours = AppUI.excludeFirst4Hours;
        this.photodiodeFailureRecovery = AppUI.photodiodeFailureRecovery;
        this.pageSize = AppUI.pageSizePDF;
        this.marginTop = AppUI.intPDFMarginTop;
        this.marginBottom = AppUI.intPDFMarginBottom;
        this.marginSide = AppUI.intPDFMarginSide;
        this.fontsizeHeader = AppUI.intPDFHeadingFontSize;
        this.fontsizeFooter = AppUI.intPDFFooterFontSize;
        this.fontsizeBanner = AppUI.intPDFBannerFontSize;
        this.fontsizePrimary = AppUI.intPDFPrimaryFontSize;
        this.fontcolorBanner = AppUI.strPDFBannerFontColor;
        this.fontcolorPrimary = AppUI.strPDFPrimaryFontColor;
        this.fontcolorHourlyDetailed = AppUI.strPDFHourlyDetailedFontColor;
        this.fontcolorHourlyExcluded = AppUI.strPDFHourlyExcludedFontColor;
        this.colorHighlight = AppUI.strPDFHighlightColor;
        this.fontcolorLine = AppUI.strPDFLineColor;
        this.backgroundColor = AppUI.strPDFBackgroundColor;
        // Line spacing is the only layout value here that is not read from AppUI settings.
        this.lineSpacing = 1.2f;
    }

    public int getDisplaySignature() {
        return displaySignature;
    }

    public boolean isDisplayLogo() {
        return displayLogo;
    }

    public boolean isHighlightAverage() {
        return highlightAverage;
    }

    public boolean isExcludeFirst4Hours() {
        return excludeFirst4Hours;
    }

    public boolean isPhotodiodeFailureRecovery() {
        return photodiodeFailureRecovery;
    }

    public PDRectangle getPageSize() {
        return pageSize;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public int getMarginSide() {
        return marginSide;
    }

    public PDFont getFontDefault() {
        return fontDefault;
    }

    public PDFont getFontBold() {
        return fontBold;
    }

    public int getFontsizeHeader() {
        return fontsizeHeader;
    }

    public int getFontsizeFooter() {
        return fontsizeFooter;
    }

    public int getFontsizeBanner() {
        return fontsizeBanner;
    }

    public int getFontsizePrimary() {
        return fontsizePrimary;
    }

    public String getFontColorBanner() {
        return fontcolorBanner;
    }

    public String getFontColorPrimary() {
        return fontcolorPrimary;
    }

    public String getFontColorHourlyDetailed() {
        return fontcolorHourlyDetailed;
    }

    public String getFontColorHourlyExcluded() {
        return fontcolorHourlyExcluded;
    }

    public String getColorHighlight() {
        return colorHighlight;
    }

    public String getFontColorLine() {
        return fontcolorLine;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    //Register Calibri fonts from fontsDir into doc... use Helvetica if Calibri not found
    public PDDocument initializeFonts(PDDocument doc) {
        Logging.main("PdfLayoutConfig::initializeFonts() called.");
        //Set default font to Calibri
        File fontCalibri = new File(InitDirs.fontsDir + File.separator + "calibri.ttf");
        if (fontCalibri.exists()) {
            Logging.main("Calibri font found!");
        } else {
            Logging.main("ERROR: Calibri font NOT found... switching to embedded Helvetica.");
            Logging.main("ERROR: Calibri font attempted path = " + fontCalibri);
        }
        File fontCalibriBold = new File(InitDirs.fontsDir + File.separator + "calibri_bold.ttf");
        if (fontCalibriBold.exists()) {
            Logging.main("Calibri Bold font found!");
        } else {
            Logging.main("ERROR: Calibri Bold font NOT found... switching to embedded Helvetica.");
            Logging.main("ERROR: Calibri Bold font attempted path = " + fontCalibriBold);
        }
        // Each font is chosen on its own, so a missing bold file still allows a TrueType regular
        // font. If the regular load throws, the bold load is skipped and both fields keep their
        // earlier fonts; if only the bold load throws, the regular font has already been replaced.
        // Either way the error is logged and the document is still returned.
        try {
            this.fontDefault = loadFont(doc, fontCalibri, PDType1Font.HELVETICA);
            this.fontBold = loadFont(doc, fontCalibriBold, PDType1Font.HELVETICA_BOLD);
        } catch (IOException ex) {
            Logger.getLogger(PdfLayoutConfig.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Returns the same document it was given so the call can be chained.
        return doc;
    }

    /**
     * Returns the fallback only when the file is absent; otherwise PDType0Font.load parses the
     * file into a font tied to doc. A file that exists but cannot be parsed throws IOException
     * instead of falling back.
     */
    private PDFont loadFont(PDDocument doc, File file, PDFont fallback) throws IOException {
        return file.exists() ? PDType0Font.load(doc, file) : fallback;
    }

}
