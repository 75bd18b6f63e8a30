/*
 * Loads one saved test into static state that the graph, exports and report read. main converts
 * any non-JSON file through ImportTextFile. It reads the JSON with ReadJSON into fileBuffer and
 * the detail fields, records the file name in MainMenuUI, and shows the test on the event thread,
 * which also draws the graph. Later, LoadRangeBuffer cuts the records between the two user
 * addresses into rangeBuffer. refreshWeatherCacheIfLocationChanged replaces the stored weather
 * from a background thread.
 */
package MainMenu;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Opens a saved test: a .json file as CreateJSONData writes it, or a .txt or .csv file, which
 * RecoverFile repairs and which is then converted to .json. The loaded records and details stay
 * in the static fields below for the graph, the exports and the report.
 */
public class LoadSavedFile {

    // Records of the loaded test, one comma-separated line each
    public static LinkedList<String> fileBuffer = new LinkedList<>();
    // H, the records of the chosen range (first marked S, last marked E), and Z
    public static LinkedList<String> rangeBuffer = new LinkedList<>();
    /**
     * Reset to false by every JSON read.
     */
    public static boolean dataRangePresent = false;
    /**
     * Record addresses, the second field of a record, that LoadRangeBuffer compares after trimming
     * to find the first and last records of the range.
     */
    public static String userRangeStartAddress;
    public static String userRangeEndAddress;
    public static boolean rangeAverageFirstFourHours = false;

    /**
     * Absolute path of the .json actually read; for an imported .txt or .csv this is the converted
     * file. It stays null until a test loads, and refreshWeatherCacheIfLocationChanged uses that
     * to tell whether a test is open.
     */
    public static String strOpenFileName;
    /**
     * The file as the caller named it, before any conversion.
     */
    public static File inputFile;
    public static String strInstrumentSerial = "";
    public static String strCalDate = "";
    public static String strFirmwareVersion = "";
    /**
     * Chamber correction factors. JSON stores them multiplied by 1000, so a stored 6000 reads as
     * 6.0, which is also the default.
     */
    public static double LoadedReconCF1 = 6.0;
    public static double LoadedReconCF2 = 6.0;
    public static String strCustomerInfo = "";
    public static String strTestSiteInfo = "";
    public static String strLocation = "";
    public static String strStartDate = "";
    public static String strEndDate = "";
    public static String strReportProtocol = "";
    public static String strReportTampering = "";
    public static String strReportWeather = "";
    public static String strReportMitigation = "";
    public static String strReportComment = "";
    public static String strDeployedBy = "";
    public static String strRetrievedBy = "";
    public static String strAnalyzedBy = "";
    public static String strReportWeatherLocation = "";
    public static String strReportWeatherFormattedLocation = "";
    // Weather snapshots kept in the file, in SI units
    public static JSONArray loadedWeatherData = new JSONArray();
    // The unit setting when the file was loaded
    public static String strUnitSystem;
    // Records 30 minutes apart instead of 10
    public static boolean longTermMode = false;

    /**
     * May run off the event thread (DownloadSession calls it from its worker); only the display
     * step is moved onto the event thread.
     */
    public static void main(String path) {
        try {
            inputFile = new File(path);
            File jsonFile = inputFile;
            // The extension check ignores case, so .JSON is read directly; every other extension
            // goes through the text import.
            if (!path.toLowerCase().endsWith(".json")) {
                jsonFile = ImportTextFile(inputFile);
                if (jsonFile == null) {
                    MainMenuUI.appUI.displayProgressLabel("No test was loaded from " + inputFile.getName());
                    return;
                }
            }
            // ReadJSON parses before it touches any state, so a file that fails to parse leaves
            // the previous test's path and name in place.
            ReadJSON(jsonFile);
            strOpenFileName = jsonFile.getAbsolutePath();
            String name = jsonFile.getName();
            // Drops the last extension, so Recon_1234.json is shown as Recon_1234.
            MainMenuUI.strLoadedFileName = name.substring(0, name.lastIndexOf('.'));
            MainMenuUI.strLoadedFilePath = strOpenFileName;
            // Off the event thread this waits for the window update and graph to finish, so the
            // log line follows them.
            runOnEventThread(LoadSavedFile::ShowLoadedFile);
            Logging.main("Loaded " + strOpenFileName + " with " + fileBuffer.size() + " records.");
        } catch (Exception ex) {
            // The full stack trace goes to the log; the user sees only the file name.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Logging.main("ERROR: Unable to load " + path + ": " + sw);
            MainMenuUI.appUI.displayProgressLabel("Unable to open " + new File(path).getName());
        }
    }

    /**
     * Repairs a .txt or .csv file with RecoverFile (which asks for what it lacks, or splits an
     * all-data file into one file per session) and converts it to a .json beside it. Returns
     * null when no single test came out of it.
     */
    private static File ImportTextFile(File file) throws Exception {
        // ISO-8859-1 maps every byte to one character, so the read never fails on bytes that are
        // not valid in another charset.
        LinkedList<String> recovered = RecoverFile.main(new LinkedList<>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)));
        // RecoverFile marks a file with nothing in it by this first line.
        if (recovered.isEmpty() || recovered.getFirst().equals("THIS IS AN EMPTY FILE")) {
            return null;
        }
        // Clears fields that RecoverFile does not supply, such as the weather location, so they do
        // not carry over from the previous test.
        ClearDetails();
        strInstrumentSerial = RecoverFile.strSerialNumber;
        strCalDate = RecoverFile.strCalibrationDate;
        strFirmwareVersion = RecoverFile.strFirmwareVersion;
        // Taken as the plain factor, not divided by 1000 as the JSON values are. A non-numeric
        // value throws NumberFormatException, which main reports as a failed open.
        LoadedReconCF1 = Double.parseDouble(RecoverFile.strCF1);
        LoadedReconCF2 = Double.parseDouble(RecoverFile.strCF2);
        strCustomerInfo = unknownToEmpty(RecoverFile.strCustomerInfo);
        strTestSiteInfo = unknownToEmpty(RecoverFile.strTestSiteInfo);
        // Each label is looked up across every recovered line, and the last non-empty value wins.
        strStartDate = summaryValue(recovered, "Start Date/Time:");
        strEndDate = summaryValue(recovered, "End Date/Time:");
        strReportProtocol = summaryValue(recovered, "Protocol:");
        strReportTampering = summaryValue(recovered, "Tampering:");
        strReportWeather = summaryValue(recovered, "Weather:");
        strReportMitigation = summaryValue(recovered, "Mitigation:");
        strReportComment = summaryValue(recovered, "Comment:");
        strLocation = summaryValue(recovered, "Location:");
        strAnalyzedBy = summaryValue(recovered, "Analyzed By:");
        strDeployedBy = summaryValue(recovered, "Deployed By:");
        strRetrievedBy = summaryValue(recovered, "Retrieved By:");

        LinkedList<String[]> records = new LinkedList<>();
        for (String line : recovered) {
            // Any line holding a =DB or =DN marker counts as a record. Brackets are removed before
            // the split, so "[=DB,12,I]" becomes the fields =DB, 12 and I; spaces inside fields
            // are kept.
            if (line.contains("=DB") || line.contains("=DN")) {
                records.add(line.replace("[", "").replace("]", "").trim().split(","));
            }
        }
        String name = file.getName();
        // Written beside the source with the same base name, so data/test.txt becomes
        // data/test.json.
        File jsonFile = new File(file.getParentFile(), name.substring(0, name.lastIndexOf('.')) + ".json");
        CreateJSONData.main(records, jsonFile.getPath(), true, false);
        return jsonFile;
    }

    private static String unknownToEmpty(String value) {
        // Both null and the literal Unknown become empty; any other value is trimmed.
        return value == null || value.equals("Unknown") ? "" : value.trim();
    }

    /** The last non-empty value of a "Label: value" summary line; recovered summaries come last. */
    private static String summaryValue(List<String> lines, String label) {
        // For the lines "Comment: first", "Comment:" and "Comment: null" the result is "first",
        // since empty and "null" values never replace an earlier one.
        String value = "";
        for (String line : lines) {
            if (line.startsWith(label)) {
                String candidate = line.substring(label.length()).trim();
                if (!candidate.isEmpty() && !candidate.equals("null")) {
                    value = candidate;
                }
            }
        }
        return value;
    }

    /**
     * Resets only the text details and the two factors; the buffers, weather data, unit system and
     * longTermMode are left alone.
     */
    private static void ClearDetails() {
        strInstrumentSerial = strCalDate = strFirmwareVersion = "";
        strCustomerInfo = strTestSiteInfo = strLocation = strStartDate = strEndDate = "";
        strReportProtocol = strReportTampering = strReportWeather = strReportMitigation = strReportComment = "";
        strDeployedBy = strRetrievedBy = strAnalyzedBy = "";
        strReportWeatherLocation = strReportWeatherFormattedLocation = "";
        LoadedReconCF1 = LoadedReconCF2 = 6.0;
    }

    /** Reads the DataSamples, TestDetails and WeatherData of a .json test. */
    private static void ReadJSON(File file) throws Exception {
        JSONArray sections;
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            // The top level must be an array of objects; any other shape throws
            // ClassCastException, which main reports as a failed open.
            sections = (JSONArray) new JSONParser().parse(reader);
        }
        // New lists rather than clear(), so a list handed out earlier keeps the previous test's
        // records.
        fileBuffer = new LinkedList<>();
        rangeBuffer = new LinkedList<>();
        dataRangePresent = false;
        rangeAverageFirstFourHours = false;
        loadedWeatherData = new JSONArray();
        Map<String, String> details = new HashMap<>();
        for (Object section : sections) {
            JSONObject object = (JSONObject) section;
            if (object.containsKey("DataSamples")) {
                for (Object sample : (JSONArray) object.get("DataSamples")) {
                    // Takes the first value the sample object's map yields, which is the sample
                    // line when the object has one key. Colons become commas, so "=DB:12:I" is
                    // stored as "=DB,12,I".
                    fileBuffer.add(String.valueOf(((JSONObject) sample).values().iterator().next()).replace(":", ","));
                }
            }
            if (object.containsKey("TestDetails")) {
                for (Object detail : (JSONArray) object.get("TestDetails")) {
                    for (Object entry : ((JSONObject) detail).entrySet()) {
                        Map.Entry<?, ?> pair = (Map.Entry<?, ?>) entry;
                        // A repeated key (a second Chamber1CF) never replaces the first
                        details.putIfAbsent(String.valueOf(pair.getKey()), pair.getValue() == null ? "" : String.valueOf(pair.getValue()));
                    }
                }
            }
            if (object.containsKey("WeatherData")) {
                loadedWeatherData.addAll((JSONArray) object.get("WeatherData"));
            }
        }
        // Cleared first so that any key missing from this file reads as empty rather than as the
        // previous test's value.
        ClearDetails();
        strInstrumentSerial = details.getOrDefault("InstrumentSerial", "");
        strCalDate = details.getOrDefault("CalDate", "");
        strFirmwareVersion = details.getOrDefault("FirmwareVersion", "");
        // A stored "6250" gives 6.25 and a missing key gives 6.0; a non-numeric value throws.
        LoadedReconCF1 = Double.parseDouble(details.getOrDefault("Chamber1CF", "6000")) / 1000.0;
        LoadedReconCF2 = Double.parseDouble(details.getOrDefault("Chamber2CF", "6000")) / 1000.0;
        strCustomerInfo = details.getOrDefault("CustomerInformation", "");
        strTestSiteInfo = details.getOrDefault("TestSiteInformation", "");
        strStartDate = details.getOrDefault("StartDateTime", "");
        strEndDate = details.getOrDefault("EndDateTime", "");
        strReportProtocol = details.getOrDefault("Protocol", "");
        strReportTampering = details.getOrDefault("Tampering", "");
        strReportWeather = details.getOrDefault("Weather", "");
        strReportWeatherLocation = details.getOrDefault("WeatherReportLocation", "");
        strReportWeatherFormattedLocation = details.getOrDefault("WeatherReportFormattedLocation", "");
        strReportMitigation = details.getOrDefault("Mitigation", "");
        strReportComment = details.getOrDefault("Comment", "");
        strLocation = details.getOrDefault("Location", "");
        strDeployedBy = details.getOrDefault("DeployedBy", "");
        strRetrievedBy = details.getOrDefault("RetrievedBy", "");
        strAnalyzedBy = details.getOrDefault("AnalyzedBy", "");
        // Records which unit setting was active when this file was read.
        strUnitSystem = AppUI.unitType;

        // The first record decides the device. A =DN record passes the model "TM"; otherwise its
        // fourth field is used, and an empty buffer passes an empty model.
        String first = fileBuffer.isEmpty() ? "" : fileBuffer.getFirst();
        String[] firstParsed = first.split(",");
        AppUI.deviceType = ScanComm.deviceFromModel(first.startsWith("=DN") ? "TM" : (firstParsed.length > 3 ? firstParsed[3].trim() : ""), strFirmwareVersion);
        // A =DN file that deviceFromModel cannot place falls back to MTM2.
        if (first.startsWith("=DN") && AppUI.deviceType == AppUI.RDevice.NONE) {
            AppUI.deviceType = AppUI.RDevice.MTM2;
        }
        longTermMode = DetectLongTermMode(fileBuffer);
    }

    /** True when the first two interval records lie 30 minutes or more apart. */
    private static boolean DetectLongTermMode(LinkedList<String> buffer) {
        LocalDateTime previous = null;
        for (String line : buffer) {
            String[] parsed = line.split(",");
            // Only =DB interval records with more than eight fields count, so a =DN file always
            // gives false. Fields 3 to 7 are the two-digit year, month, day, hour and minute.
            if (parsed.length > 8 && parsed[0].equals("=DB") && parsed[2].trim().equals("I")) {
                LocalDateTime time = LocalDateTime.of(2000 + Integer.parseInt(parsed[3].trim()), Integer.parseInt(parsed[4].trim()),
                        Integer.parseInt(parsed[5].trim()), Integer.parseInt(parsed[6].trim()), Integer.parseInt(parsed[7].trim()));
                if (previous != null) {
                    // Only the first pair is compared: 12:00 and 12:30 give 30 minutes and true,
                    // while 12:00 and 12:10 give false. With fewer than two interval records the
                    // result is false.
                    return Duration.between(previous, time).toMinutes() >= 30;
                }
                previous = time;
            }
        }
        return false;
    }

    /** Shows the loaded test in the main window and opens its graph. */
    private static void ShowLoadedFile() {
        AppUI ui = MainMenuUI.appUI;
        ui.lblLoadedFile.setVisible(true);
        ui.lblLoadedFileName.setText(new File(strOpenFileName).getName());
        ui.lblLoadedFileName.setVisible(true);
        AppUI.txtCustomerInfo.setText(strCustomerInfo);
        AppUI.txtTestSiteInfo.setText(strTestSiteInfo);
        AppUI.txtLocation.setText(strLocation);
        ui.applyWeatherLocation(strReportWeatherLocation, strReportWeatherFormattedLocation);
        ui.btnGeneratePDF.setVisible(true);
        ui.btnExport.setVisible(true);
        ui.btnMainImages.setVisible(true);
        ui.btnDisplaySettings.setVisible(true);
        // Cleared on each load; refreshWeatherCacheIfLocationChanged sets it again after it
        // replaces the weather.
        AppUI.rewriteDataFile = false;
        CreateGraph.main(new String[] {"Radon Concentration", strOpenFileName});
    }

    /** Fills the range buffer: H, the records from the start address to the end address, Z. */
    public static void LoadRangeBuffer() {
        // The same list is cleared and refilled, unlike ReadJSON, which replaces it.
        rangeBuffer.clear();
        LinkedList<String[]> range = new LinkedList<>();
        String header = null;
        String trailer = null;
        boolean inRange = false;
        for (String line : fileBuffer) {
            String[] parsed = line.split(",");
            String flag = parsed.length > 2 ? parsed[2].trim() : "";
            // If H or Z appears more than once, the last one is kept; records with any other flag
            // are dropped.
            if (flag.equals("H")) {
                header = line;
            } else if (flag.equals("Z")) {
                trailer = line;
            } else if (flag.equals("S") || flag.equals("I") || flag.equals("E")) {
                // Turns on at the record whose address equals the start and then stays on. If the
                // start address never appears, the range stays empty.
                inRange |= parsed[1].trim().equals(userRangeStartAddress);
                if (inRange) {
                    range.add(parsed);
                }
                // Turns off only after the end record has been added, so both endpoints are
                // included. An end address that never appears lets the range run to the last
                // record.
                inRange &= !parsed[1].trim().equals(userRangeEndAddress);
            }
        }
        if (header != null) {
            rangeBuffer.add(header);
        }
        for (String[] record : range) {
            record[2] = record == range.getLast() ? "E" : record == range.getFirst() ? "S" : "I";
            rangeBuffer.add(String.join(",", record));
        }
        if (trailer != null) {
            rangeBuffer.add(trailer);
        }
    }

    /** Takes a new data set (the range) as the one the graph and the report draw. */
    public static void ProcessBuffer(LinkedList<String> buffer) {
        // Only the long-term flag is recomputed, from the given buffer; the buffer itself is not
        // kept here.
        longTermMode = DetectLongTermMode(buffer);
        Logging.main("LoadSavedFile: processing " + buffer.size() + " records.");
    }

    /** The stored weather snapshots as points, in SI units. */
    public static List<WeatherService.WeatherPoint> getWeatherPoints() {
        List<WeatherService.WeatherPoint> points = new LinkedList<>();
        for (Object entry : loadedWeatherData) {
            JSONObject point = (JSONObject) entry;
            // Snapshots without a DateTime are skipped. The value must be in ISO local form, such
            // as yyyy-MM-ddTHH:mm, or parse throws.
            if (point.get("DateTime") == null) {
                continue;
            }
            points.add(new WeatherService.WeatherPoint(LocalDateTime.parse((String) point.get("DateTime")),
                    number(point, "TemperatureC"), number(point, "HumidityPct"), number(point, "PressureMb"),
                    number(point, "WindSpeedKmh"), number(point, "PrecipitationMm")));
        }
        return points;
    }

    private static double number(JSONObject point, String key) {
        Object value = point.get(key);
        // The JSON parser gives Long or Double, and both are Numbers. A missing or non-numeric
        // reading becomes NaN, so one absent value does not drop the whole point.
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    /** The serial in a name such as Recon_1234_030524.json, or "Unknown". */
    public static String getReconSerialFromFileName(String fileName) {
        String[] parts = fileName.split("_");
        // Recon_1234.json gives 1234, because everything from the first dot in the second part is
        // removed. A name with no underscore gives Unknown.
        return parts.length > 1 && !parts[1].isBlank() ? parts[1].replaceAll("\\..*$", "").trim() : "Unknown";
    }

    /**
     * With a test loaded, fetches the weather of its window for a new location (kept in SI, as
     * the download does), keeps it for the file and redraws the graph; an unknown place leaves
     * the cache as it was. Without a test, only the location is kept.
     */
    public static void refreshWeatherCacheIfLocationChanged(String location) {
        String trimmed = location == null ? "" : location.trim();
        // strOpenFileName is null only before any test has loaded; in that case the place is kept
        // in AppUI as both the raw and the formatted location.
        if (strOpenFileName == null) {
            AppUI.strWeatherReportLocation = trimmed;
            AppUI.strWeatherReportFormattedLocation = trimmed;
            return;
        }
        // The fetch runs on its own thread, and its results go back to the event thread through
        // runOnEventThread.
        new Thread(() -> {
            try {
                JSONArray weather = new JSONArray();
                String formatted = "";
                // An empty location stores an empty weather list and an empty formatted name,
                // which clears the weather.
                if (!trimmed.isEmpty()) {
                    for (WeatherService.WeatherPoint point : WeatherService.fetchWeatherForPlace(trimmed, strStartDate, strEndDate, true)) {
                        weather.add(CreateJSONData.toWeatherJSONObject(point));
                    }
                    formatted = WeatherService.formatLocationForDisplay(trimmed);
                }
                // The three fields change only after the whole fetch has succeeded; an exception
                // leaves them as they were.
                loadedWeatherData = weather;
                strReportWeatherLocation = trimmed;
                strReportWeatherFormattedLocation = formatted;
                // A copy that is effectively final, since formatted is reassigned and cannot be
                // captured by the lambda.
                String shown = formatted;
                runOnEventThread(() -> {
                    MainMenuUI.appUI.applyWeatherLocation(trimmed, shown);
                    AppUI.rewriteDataFile = true;
                    MainMenuUI.appUI.displayProgressLabel(trimmed.isEmpty() ? "Weather location cleared." : "Weather loaded for " + shown + ".");
                    CreateGraph.main(new String[] {"Radon Concentration", strOpenFileName});
                });
            } catch (Exception ex) {
                Logging.main("WEATHER: unable to refresh weather for '" + trimmed + "': " + ex.getMessage());
                MainMenuUI.appUI.displayProgressLabel("No weather found for '" + trimmed + "'.");
            }
        }, "WeatherRefresh").start();
    }

    static void runOnEventThread(Runnable task) {
        // Runs the task directly on the event thread, because invokeAndWait throws an Error when
        // called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (Exception ex) {
            // Wraps the checked interruption or invocation failure in an unchecked exception; both
            // callers here catch Exception around the call.
            throw new IllegalStateException(ex);
        }
    }
}
