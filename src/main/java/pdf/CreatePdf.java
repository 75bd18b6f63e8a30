/*
 * Turns the loaded test into a PDF report. main formats CreateGraph's hourly rows into strings,
 * copies the settings, text areas and LoadSavedFile fields into a PdfReportData, and has
 * PdfRenderer write it to the reports folder. The weather summary and gauges are not in that data:
 * PdfRenderer calls the two helpers while it draws, and they read LoadSavedFile's cached points
 * and buffers at that moment. The test must already be loaded and its graph built, since every
 * input comes from those static fields.
 */
package pdf;

import MainMenu.AppUI;
import MainMenu.CreateGraph;
import MainMenu.InitDirs;
import MainMenu.LoadSavedFile;
import MainMenu.MainMenuUI;
import MainMenu.WeatherService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds the report of the loaded test from LoadSavedFile, the settings and the graph's charts and
 * hourly rows, and renders it into the reports folder.
 */
public class CreatePdf {

    // The pattern of calibration dates; uuuu, since PdfUtils parses it strictly
    public static final String validDate = "MM/dd/uuuu";

    /** Renders the loaded test's report and returns the file it was saved to. */
    public static File main() throws IOException {
        // Tamper devices are labelled "Tamper Monitor" in the report, the exact text PdfRenderer
        // checks to leave out the hourly table.
        boolean tamper = AppUI.isTamperFamily();
        List<List<String>> hourly = new ArrayList<>();
        DecimalFormat oneDecimal = new DecimalFormat("0.0");
        DecimalFormat twoDecimals = new DecimalFormat("0.00");
        // Each row becomes strings: Double cells get a fixed number of decimals, and anything else
        // goes through String.valueOf, so a null cell prints as "null".
        for (Object[] row : CreateGraph.hourlyRows) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < row.length; i++) {
                // Radon is column 2, plus column 3 with two chambers, and pressure is the last
                // column. In SI, radon is whole (148.37 gives "148"). In US units, pressure takes
                // two decimals (29.918 gives "29.92"). Every other Double takes one (4.04 gives
                // "4.0").
                boolean radon = i == 2 || (i == 3 && AppUI.boolUseTwoChambers);
                boolean pressure = i == row.length - 1 && AppUI.unitType.equals("US");
                cells.add(row[i] instanceof Double
                        ? (radon && AppUI.unitType.equals("SI") ? new DecimalFormat("0") : pressure ? twoDecimals : oneDecimal).format(row[i])
                        : String.valueOf(row[i]));
            }
            hourly.add(cells);
        }
        // Customer and site text are split into lines on LF or CRLF. Blank image paths become null
        // so the renderer skips them. Air-quality data is shown only for the RECONPLUS device
        // type.
        PdfReportData data = PdfReportData.builder()
                .hourlyData(hourly)
                .deviceSerial(LoadSavedFile.strInstrumentSerial)
                .calibrationDate(LoadSavedFile.strCalDate)
                .unitSystem(AppUI.unitType)
                .softwareVersion(AppUI.version)
                .reportDateFormat(AppUI.strReportDateFormat)
                .reportHourFormat(AppUI.strReportHourFormat)
                .companyName(AppUI.strCompanyName)
                .companyAddress1(AppUI.strCompanyAddress1)
                .companyAddress2(AppUI.strCompanyAddress2)
                .companyAddress3(AppUI.strCompanyAddress3)
                .deviceType(tamper ? "Tamper Monitor" : AppUI.deviceType.displayName())
                .customerInformation(AppUI.txtCustomerInfo.getText().split("\\r?\\n"))
                .testSiteInformation(AppUI.txtTestSiteInfo.getText().split("\\r?\\n"))
                .deviceLocation(AppUI.txtLocation.getText())
                .testStartDateTime(LoadSavedFile.strStartDate)
                .testEndDateTime(LoadSavedFile.strEndDate)
                .overallAvgRnC(CreateGraph.finalAverage1)
                .technicianDeploymentName(LoadSavedFile.strDeployedBy)
                .technicianRetrievalName(LoadSavedFile.strRetrievedBy)
                .technicianAnalystName(LoadSavedFile.strAnalyzedBy)
                .customReportText(AppUI.strCustomReportText)
                .protocolText(LoadSavedFile.strReportProtocol)
                .tamperingText(LoadSavedFile.strReportTampering)
                .mitigationText(LoadSavedFile.strReportMitigation)
                .weatherText(LoadSavedFile.strReportWeather)
                .weatherLocation(LoadSavedFile.strReportWeatherFormattedLocation)
                .comment(LoadSavedFile.strReportComment)
                .loadedFileName(MainMenuUI.strLoadedFileName)
                .useTwoChambers(AppUI.boolUseTwoChambers)
                .photodiodeFailureCh1(CreateGraph.photodiodeFailure_Ch1)
                .photodiodeFailureCh2(CreateGraph.photodiodeFailure_Ch2)
                .charts(CreateGraph.charts)
                .airQualityCharts(CreateGraph.airQualityCharts)
                .chartGrouping(AppUI.strChartGrouping)
                .chartWidth(AppUI.intChartWidth)
                .chartHeight(AppUI.intChartHeight)
                .displayAirQualityData(AppUI.deviceType == AppUI.RDevice.RECONPLUS)
                .signatureImagePath(AppUI.strSignatureImagePath.isBlank() ? null : Path.of(AppUI.strSignatureImagePath))
                .logoImagePath(AppUI.strLogoImagePath.isBlank() ? null : Path.of(AppUI.strLogoImagePath))
                .build();
        // The file name is derived from the loaded file's name; an IOException from rendering
        // reaches the caller, and no path is returned.
        File output = new File(InitDirs.reportsDir, PdfUtils.generatePDFName(MainMenuUI.strLoadedFileName));
        new PdfRenderer(data).render(output);
        return output;
    }

    /** Name and average of each cached weather reading, in the units set. */
    static List<List<String>> weatherSummary() {
        List<List<String>> summary = new ArrayList<>();
        boolean si = AppUI.unitType.equals("SI");
        List<WeatherService.WeatherPoint> points = WeatherService.convertStoredSiWeatherPoints(LoadSavedFile.getWeatherPoints(), si);
        if (points.isEmpty()) {
            return summary;
        }
        // Slots 0 to 4 are temperature, humidity, pressure, wind speed and precipitation. This is
        // the order of the names and units below and of the icons PdfRenderer draws.
        double[] sums = new double[5];
        int[] counts = new int[5];
        for (WeatherService.WeatherPoint point : points) {
            double[] values = {point.temperature, point.humidity, point.pressure, point.windSpeed, point.precipitation};
            for (int i = 0; i < values.length; i++) {
                // NaN readings are skipped, so each slot divides only by its own count. For
                // example, temperatures 20, NaN and 22 give 42 over 2, printed as "21.0 C".
                if (!Double.isNaN(values[i])) {
                    // precipitation is a total, the rest are averages
                    sums[i] += values[i];
                    counts[i]++;
                }
            }
        }
        String[] names = {"Average temperature", "Average humidity", "Average pressure", "Average wind speed", "Total precipitation"};
        String[] units = si ? new String[] {" C", " %", " hPa", " km/h", " mm"} : new String[] {" F", " %", " inHg", " mph", " in"};
        DecimalFormat format = new DecimalFormat("0.0#");
        for (int i = 0; i < names.length; i++) {
            // Slot 4 keeps its sum and the others take the mean. A slot with no readings prints
            // "n/a" in place of its 0/0 NaN. The 0.0# pattern keeps one or two decimals, so 21
            // prints as "21.0" and 21.456 as "21.46".
            double value = i == 4 ? sums[i] : sums[i] / counts[i];
            summary.add(List.of(names[i], counts[i] == 0 ? "n/a" : format.format(value) + units[i]));
        }
        return summary;
    }

    /** Gauges of the average CO2 and humidity a CRM+ measured. */
    static List<AirQualityGaugeRenderer.GaugeConfiguration> airQualityGauges() {
        // When a data range is chosen, only its lines are averaged; otherwise the whole file is.
        LinkedList<String> buffer = LoadSavedFile.dataRangePresent ? LoadSavedFile.rangeBuffer : LoadSavedFile.fileBuffer;
        double co2 = 0;
        double humidity = 0;
        int count = 0;
        for (String line : buffer) {
            String[] parsed = line.split(",");
            if (parsed.length > 28 && (parsed[2].trim().equals("I") || parsed[2].trim().equals("E"))) {
                co2 += Double.parseDouble(parsed[26].trim());
                humidity += Double.parseDouble(parsed[27].trim());
                count++;
            }
        }
        List<AirQualityGaugeRenderer.GaugeConfiguration> gauges = new ArrayList<>();
        // Without any such record no gauges are made, so neither average divides by zero.
        if (count > 0) {
            gauges.add(new AirQualityGaugeRenderer.GaugeConfiguration("Carbon Dioxide", "ppm", co2 / count, new float[] {600, 1000, 1500, 2500}));
            gauges.add(new AirQualityGaugeRenderer.GaugeConfiguration("Humidity", "%", humidity / count, new float[] {30, 50, 60, 100}));
        }
        return gauges;
    }
}
