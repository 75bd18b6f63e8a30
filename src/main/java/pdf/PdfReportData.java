/*
 * Carries everything a report page needs: hourly rows, device, calibration and company details,
 * customer and site text, overall averages, technician names, free-text sections, chamber and
 * photodiode flags, charts and image paths. The report fields are set once through the nested
 * Builder and read back through getters. The only state that changes afterwards is the user-image
 * part. loadUserImages looks in a folder named after the loaded file under the images directory
 * and turns each readable file into an image object inside the given document. It then records how
 * many images loaded and how many four-per-page image pages they need. Until it runs, the image
 * getters report an empty list, zeros and false.
 */
package pdf;

import MainMenu.InitDirs;
import MainMenu.Logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jfree.chart.JFreeChart;

//Class to hold the data and loaded properties for making the PDF reports
public class PdfReportData {

    //Data objects
    private final List<List<String>> hourlyData;

    //Report information
    private final String deviceSerial;
    /**
     * Dates, formats and version are kept as the strings passed in; nothing in this class parses
     * or checks them.
     */
    private final String calibrationDate;
    private final String unitSystem;
    private final String softwareVersion;
    private final String reportDateFormat;
    private final String reportHourFormat;

    //Company information
    private final String companyName;
    private final String companyAddress1;
    private final String companyAddress2;
    private final String companyAddress3;

    //Customer information
    private final String deviceType;
    /**
     * These arrays arrive from the builder by reference, not copied, so writes to them by the
     * caller after build show up in the report.
     */
    private final String[] customerInformation;
    private final String[] testSiteInformation;
    private final String deviceLocation;
    private final String testStartDateTime;
    private final String testEndDateTime;

    //Summary information
    private final double overallAvgRnC;
    /**
     * A double the builder never set stays 0.0, which looks the same as a real zero average.
     */
    private final double overallAvgWL;
    private final double overallAvgEF;
    private final String technicianDeploymentName;
    private final String technicianRetrievalName;
    private final String technicianAnalystName;
    private final String customReportText;
    private final String protocolText;
    private final String tamperingText;
    private final String mitigationText;
    private final String weatherText;
    private final String weatherLocation;
    private final String comment;

    //Info about loaded file and chambers
    private final String loadedFileName;
    private final boolean useTwoChambers;
    private final boolean photodiodeFailureCh1;
    private final boolean photodiodeFailureCh2;

    //Any charts that we made
    private final List<JFreeChart> charts;
    /**
     * Chart lists are shared with whoever passed them to the builder; an unset list is null, not
     * empty.
     */
    private final List<JFreeChart> airQualityCharts;
    private final String chartGrouping;
    private final int chartWidth;
    private final int chartHeight;
    private final boolean displayAirQualityData;

    //All images and file handlers we loaded from the report images folder
    private final LinkedList<PDImageXObject> imageReportImages = new LinkedList<>();
    private final Path signatureImagePath;
    private final Path logoImagePath;
    /**
     * Set by loadUserImages; both stay null if it never runs, and reportImageFiles also stays null
     * when the folder does not exist.
     */
    private File reportImagesDir;
    private File[] reportImageFiles;

    //Misc
    private boolean drawingUserImages = false;
    private int numImages = 0;
    private int numImagePages = 0;  // numImages / 4, ceiling'd.

    //Constructed from the Builder
    private PdfReportData(Builder builder) {
        this.hourlyData = builder.hourlyData;
        this.deviceSerial = builder.deviceSerial;
        this.calibrationDate = builder.calibrationDate;
        this.unitSystem = builder.unitSystem;
        this.softwareVersion = builder.softwareVersion;
        this.reportDateFormat = builder.reportDateFormat;
        this.reportHourFormat = builder.reportHourFormat;
        this.companyName = builder.companyName;
        this.companyAddress1 = builder.companyAddress1;
        this.companyAddress2 = builder.companyAddress2;
        this.companyAddress3 = builder.companyAddress3;
        this.deviceType = builder.deviceType;
        this.customerInformation = builder.customerInformation;
        this.testSiteInformation = builder.testSiteInformation;
        this.deviceLocation = builder.deviceLocation;
        this.testStartDateTime = builder.testStartDateTime;
        this.testEndDateTime = builder.testEndDateTime;
        this.overallAvgRnC = builder.overallAvgRnC;
        this.overallAvgWL = builder.overallAvgWL;
        this.overallAvgEF = builder.overallAvgEF;
        this.technicianDeploymentName = builder.technicianDeploymentName;
        this.technicianRetrievalName = builder.technicianRetrievalName;
        this.technicianAnalystName = builder.technicianAnalystName;
        this.customReportText = builder.customReportText;
        this.protocolText = builder.protocolText;
        this.tamperingText = builder.tamperingText;
        this.mitigationText = builder.mitigationText;
        this.weatherText = builder.weatherText;
        this.weatherLocation = builder.weatherLocation;
        this.comment = builder.comment;

        this.loadedFileName = builder.loadedFileName;
        this.useTwoChambers = builder.useTwoChambers;
        this.photodiodeFailureCh1 = builder.photodiodeFailureCh1;
        this.photodiodeFailureCh2 = builder.photodiodeFailureCh2;
        this.charts = builder.charts;
        this.airQualityCharts = builder.airQualityCharts;
        this.chartGrouping = builder.chartGrouping;
        this.chartWidth = builder.chartWidth;
        this.chartHeight = builder.chartHeight;
        this.displayAirQualityData = builder.displayAirQualityData;
        this.signatureImagePath = builder.signatureImagePath;
        this.logoImagePath = builder.logoImagePath;
    }

    /**
     * Returns a fresh builder so a report can be written as one chain of setters ending in
     * build().
     */
    public static Builder builder() {
        return new Builder();
    }

    //Builder
    public static class Builder {

        /**
         * Each setter below overwrites one of these and returns the builder, so calling a setter
         * twice keeps the last value.
         */
        private List<List<String>> hourlyData;
        private String deviceSerial;
        private String calibrationDate;
        private String unitSystem;
        private String softwareVersion;
        private String reportDateFormat;
        private String reportHourFormat;
        private String companyName;
        private String companyAddress1;
        private String companyAddress2;
        private String companyAddress3;
        private String deviceType;
        private String[] customerInformation;
        private String[] testSiteInformation;
        private String deviceLocation;
        private String testStartDateTime;
        private String testEndDateTime;
        private double overallAvgRnC;
        private double overallAvgWL;
        private double overallAvgEF;
        private String technicianDeploymentName;
        private String technicianRetrievalName;
        private String technicianAnalystName;
        private String customReportText;
        private String protocolText;
        private String tamperingText;
        private String mitigationText;
        private String weatherText;
        private String weatherLocation;
        private String comment;

        private String loadedFileName;
        private Path signatureImagePath;
        private Path logoImagePath;
        private boolean useTwoChambers;
        private boolean photodiodeFailureCh1;
        private boolean photodiodeFailureCh2;
        private List<JFreeChart> charts;
        private List<JFreeChart> airQualityCharts;
        private String chartGrouping;
        private int chartWidth;
        private int chartHeight;
        private boolean displayAirQualityData;

        //Default constructor
        public Builder() {
        }

        /**
         * Copies the outer list into a new ArrayList, so rows later added to or removed from the
         * caller's list do not reach the report, but each row list is still shared. The wildcard
         * accepts, for example, a List of ArrayList rows. A null argument makes the ArrayList
         * constructor throw NullPointerException.
         */
        public Builder hourlyData(List<? extends List<String>> hourlyData) {
            this.hourlyData = new ArrayList<>(hourlyData);
            return this;
        }

        //Info about deployments, weather, tampering, etc.
        public Builder deviceSerial(String deviceSerial) {
            this.deviceSerial = deviceSerial;
            return this;
        }

        public Builder calibrationDate(String calibrationDate) {
            this.calibrationDate = calibrationDate;
            return this;
        }

        public Builder unitSystem(String unitSystem) {
            this.unitSystem = unitSystem;
            return this;
        }

        public Builder softwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
            return this;
        }

        public Builder reportDateFormat(String reportDateFormat) {
            this.reportDateFormat = reportDateFormat;
            return this;
        }

        public Builder reportHourFormat(String reportHourFormat) {
            this.reportHourFormat = reportHourFormat;
            return this;
        }

        public Builder companyName(String companyName) {
            this.companyName = companyName;
            return this;
        }

        public Builder companyAddress1(String companyAddress1) {
            this.companyAddress1 = companyAddress1;
            return this;
        }

        public Builder companyAddress2(String companyAddress2) {
            this.companyAddress2 = companyAddress2;
            return this;
        }

        public Builder companyAddress3(String companyAddress3) {
            this.companyAddress3 = companyAddress3;
            return this;
        }

        public Builder deviceType(String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        /**
         * Stores the caller's array itself, with no copy.
         */
        public Builder customerInformation(String[] customerInformation) {
            this.customerInformation = customerInformation;
            return this;
        }

        public Builder testSiteInformation(String[] testSiteInformation) {
            this.testSiteInformation = testSiteInformation;
            return this;
        }

        public Builder deviceLocation(String deviceLocation) {
            this.deviceLocation = deviceLocation;
            return this;
        }

        public Builder testStartDateTime(String testStartDateTime) {
            this.testStartDateTime = testStartDateTime;
            return this;
        }

        public Builder testEndDateTime(String testEndDateTime) {
            this.testEndDateTime = testEndDateTime;
            return this;
        }

        public Builder overallAvgRnC(double overallAvgRnC) {
            this.overallAvgRnC = overallAvgRnC;
            return this;
        }

        public Builder overallAvgWL(double overallAvgWL) {
            this.overallAvgWL = overallAvgWL;
            return this;
        }

        public Builder overallAvgEF(double overallAvgEF) {
            this.overallAvgEF = overallAvgEF;
            return this;
        }

        public Builder technicianDeploymentName(String technicianDeploymentName) {
            this.technicianDeploymentName = technicianDeploymentName;
            return this;
        }

        public Builder technicianRetrievalName(String technicianRetrievalName) {
            this.technicianRetrievalName = technicianRetrievalName;
            return this;
        }

        public Builder technicianAnalystName(String technicianAnalystName) {
            this.technicianAnalystName = technicianAnalystName;
            return this;
        }

        public Builder customReportText(String customReportText) {
            this.customReportText = customReportText;
            return this;
        }

        public Builder protocolText(String protocolText) {
            this.protocolText = protocolText;
            return this;
        }

        public Builder tamperingText(String tamperingText) {
            this.tamperingText = tamperingText;
            return this;
        }

        public Builder mitigationText(String mitigationText) {
            this.mitigationText = mitigationText;
            return this;
        }

        public Builder weatherText(String weatherText) {
            this.weatherText = weatherText;
            return this;
        }

        public Builder weatherLocation(String weatherLocation) {
            this.weatherLocation = weatherLocation;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder loadedFileName(String loadedFileName) {
            this.loadedFileName = loadedFileName;
            return this;
        }

        public Builder signatureImagePath(Path signatureImagePath) {
            this.signatureImagePath = signatureImagePath;
            return this;
        }

        public Builder logoImagePath(Path logoImagePath) {
            this.logoImagePath = logoImagePath;
            return this;
        }

        public Builder useTwoChambers(boolean useTwoChambers) {
            this.useTwoChambers = useTwoChambers;
            return this;
        }

        public Builder photodiodeFailureCh1(boolean value) {
            this.photodiodeFailureCh1 = value;
            return this;
        }

        public Builder photodiodeFailureCh2(boolean value) {
            this.photodiodeFailureCh2 = value;
            return this;
        }

        /**
         * Stores the caller's list itself; later changes to it are seen by any report built from
         * this builder.
         */
        public Builder charts(List<JFreeChart> charts) {
            this.charts = charts;
            return this;
        }

        public Builder airQualityCharts(List<JFreeChart> airQualityCharts) {
            this.airQualityCharts = airQualityCharts;
            return this;
        }

        public Builder chartGrouping(String chartGrouping) {
            this.chartGrouping = chartGrouping;
            return this;
        }

        public Builder chartWidth(int chartWidth) {
            this.chartWidth = chartWidth;
            return this;
        }

        public Builder chartHeight(int chartHeight) {
            this.chartHeight = chartHeight;
            return this;
        }

        public Builder displayAirQualityData(boolean displayAirQualityData) {
            this.displayAirQualityData = displayAirQualityData;
            return this;
        }

        //Run the builder
        public PdfReportData build() {
            // Can be called more than once; each call makes a new report from the builder's
            // current values, and reports built this way share the same hourly list, arrays and
            // chart lists.
            return new PdfReportData(this);
        }

    }

    //Getters
    public List<List<String>> getHourlyData() {
        // Returns the report's own list rather than a copy, so changes made through it alter the
        // report.
        return hourlyData;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getCalibrationDate() {
        return calibrationDate;
    }

    public String getUnitSystem() {
        return unitSystem;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getReportDateFormat() {
        return reportDateFormat;
    }

    public String getReportHourFormat() {
        return reportHourFormat;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyAddress1() {
        return companyAddress1;
    }

    public String getCompanyAddress2() {
        return companyAddress2;
    }

    public String getCompanyAddress3() {
        return companyAddress3;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String[] getCustomerInformation() {
        return customerInformation;
    }

    public String[] getTestSiteInformation() {
        return testSiteInformation;
    }

    public String getDeviceLocation() {
        return deviceLocation;
    }

    public String getTestStartDateTime() {
        return testStartDateTime;
    }

    public String getTestEndDateTime() {
        return testEndDateTime;
    }

    public double getOverallAvgRnC() {
        return overallAvgRnC;
    }

    public double getOverallAvgWL() {
        return overallAvgWL;
    }

    public double getOverallAvgEF() {
        return overallAvgEF;
    }

    public String getTechnicianDeploymentName() {
        return technicianDeploymentName;
    }

    public String getTechnicianRetrievalName() {
        return technicianRetrievalName;
    }

    public String getTechnicianAnalystName() {
        return technicianAnalystName;
    }

    public String getCustomReportText() {
        return customReportText;
    }

    public String getProtocolText() {
        return protocolText;
    }

    public String getTamperingText() {
        return tamperingText;
    }

    public String getMitigationText() {
        return mitigationText;
    }

    public String getWeatherText() {
        return weatherText;
    }

    public String getWeatherLocation() {
        return weatherLocation;
    }

    public String getComment() {
        return comment;
    }

    public String getLoadedFileName() {
        return loadedFileName;
    }

    public boolean isUseTwoChambers() {
        return useTwoChambers;
    }

    public boolean isPhotodiodeFailureCh1() {
        return photodiodeFailureCh1;
    }

    public boolean isPhotodiodeFailureCh2() {
        return photodiodeFailureCh2;
    }

    public List<JFreeChart> getCharts() {
        return charts;
    }

    public List<JFreeChart> getAirQualityCharts() {
        return airQualityCharts;
    }

    public String getChartGrouping() {
        return chartGrouping;
    }

    public int getChartWidth() {
        return chartWidth;
    }

    public int getChartHeight() {
        return chartHeight;
    }

    public boolean getDisplayAirQualityData() {
        return displayAirQualityData;
    }

    public Path getSignatureImagePath() {
        return signatureImagePath;
    }

    public Path getLogoImagePath() {
        return logoImagePath;
    }

    //User images after we opened each PDImageXObject
    public LinkedList<PDImageXObject> getImageReportImages() {
        // Returns the live list, which loadUserImages fills; callers see images it adds
        // afterwards.
        return imageReportImages;
    }

    //Misc
    public boolean isDrawingUserImages() {
        return drawingUserImages;
    }

    public int getNumImages() {
        return numImages;
    }

    public int getNumImagePages() {
        return numImagePages;
    }

    //Load any user images
    public PDDocument loadUserImages(PDDocument doc) {
        // Each image is created inside doc, so this should be given the document the report is
        // drawn into and saved from. The list and both counts add to whatever an earlier call
        // left, since nothing here resets them.
        Logging.main("PdfReportData::loadUserImages() called.");

        //Get images (if any user images were dropped in the folder named after the loaded file)
        this.reportImagesDir = new File(InitDirs.imagesDir + File.separator + getLoadedFileName());
        Logging.main("Report Images Directory = " + reportImagesDir);

        //Skip if images directory doesn't exist
        if (!reportImagesDir.exists()) {
            Logging.main("No images found.");
            return doc;
        }

        //Otherwise, we'll have a list of all user images
        this.reportImageFiles = reportImagesDir.listFiles();
        for (File eachFile : reportImageFiles) {
            try {
                Logging.main("PDF generation found the file " + eachFile + " in " + reportImagesDir);
                // createFromFile reads the file and builds the image inside doc; a file it cannot
                // read as an image ends in IOException or IllegalArgumentException, is logged and
                // skipped, and the loop goes on with the next file.
                imageReportImages.add(PDImageXObject.createFromFile(eachFile.getAbsolutePath(), doc));
                // Counted only after the add succeeds, so numImages grows in step with
                // imageReportImages and skipped files are never counted.
                numImages++;
            } catch (IOException | IllegalArgumentException anyEx) {
                Logging.main("Error loading image " + eachFile + ": " + anyEx.getMessage());
            }
        }
        Logging.main("PDF generation: total images to add = " + Integer.toString(numImages));

        //Work out the number of new pages to add, if any (4 images per page, remainder/ceiling)
        numImagePages = (int) Math.ceil(numImages / 4.0);
        // True exactly when at least one image loaded, because any count from 1 upward gives one
        // or more pages.
        drawingUserImages = (numImagePages > 0) ? true : false;
        Logging.main("DEBUG: PDF generation: Total number of images pages is " + numImagePages);

        //Pass doc back to the caller
        return doc;
    }

}
