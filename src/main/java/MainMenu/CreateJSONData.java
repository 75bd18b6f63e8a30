/*
 * Builds the session's data JSON file from one of three sources: a live device session, an
 * imported text export, or an update of an already loaded file. The main method fills up to three
 * JSON arrays (data samples, test details, weather snapshots) from the data set and from static
 * state in AppUI, MainMenuUI, ReconProtocol, TMProtocol and LoadSavedFile. Each array goes under
 * its own key in a separate object, and the objects are written as one bracketed JSON array. In
 * live mode it also requests weather from WeatherService for the session window, deriving that
 * window from record timestamps when the device supplied none. The chosen weather locations are
 * written back to AppUI statics, so later readers see the values that went into the file.
 */
package MainMenu;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;

/**
 * json-simple's JSONArray is a raw ArrayList subtype, so every add and addAll below raises an
 * unchecked warning; the annotation silences them for the whole class.
 */
@SuppressWarnings("unchecked")
public class CreateJSONData {
	/**
	 * Renders derived LocalDateTime values as year-month-dayThour:minute:second with no zone or
	 * offset, the form passed to the weather request in place of device-supplied timestamps.
	 */
	private static final DateTimeFormatter WEATHER_REQUEST_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    /**
     * Despite its name, this is an ordinary static method: its parameter list is not the JVM entry
     * signature. The isTxtImport flag takes precedence, so when both flags are true the
     * text-import details are written. Any exception anywhere in the body is caught at the end and
     * logged with its stack trace. If that happens before the writer is opened, no file is
     * written.
     */
    public static void main(LinkedList<String[]> dataSet, String outputFileName, boolean isTxtImport, boolean isFileUpdate) {
        LinkedList<String> jsonStrings = new LinkedList<>();

        MyJSONObject objDataSamples = new MyJSONObject();
        MyJSONObject objTestDetails = new MyJSONObject();
        MyJSONObject objWeatherData = new MyJSONObject();
        JSONArray arrDataSamples = new JSONArray();
        JSONArray arrTestDetails = new JSONArray();
        JSONArray arrWeatherData = new JSONArray();
        // Formats a calibration factor scaled by 1000 as at least four integer digits, e.g. 5.1
        // becomes 5100 and is written as "5100", and 0.5 becomes 500 and is written as "0500".
        DecimalFormat cfDf = new DecimalFormat("0000");

        // Track whether each chamber factor was taken from the session row, so the
        // connected-device fallback is added only for the chamber that failed the check.
        boolean cf1good = false;
        boolean cf2good = false;

        try {
            // Live mode. Each row of the data set becomes one sample keyed by its index as a
            // string, with its fields joined by colons, e.g. row 0 holding {"a","b"} becomes key
            // "0" with value "a:b".
            if (!isTxtImport && !isFileUpdate) { //This is an active data session from a real RDT device
                for (int sessionCounter = 0; sessionCounter < dataSet.size(); sessionCounter++) {
                    arrDataSamples.add(new MyJSONObject (Integer.toString(sessionCounter),
                                                          String.join(":", dataSet.get(sessionCounter))));
                }

                arrTestDetails.add(new MyJSONObject("RDTVersion", MainMenuUI.appUI.version.trim()));

                // The raw inputs are kept only for the skip message at the end. The detail objects
                // are kept by reference so a derived window can later overwrite the values already
                // placed in the test-details array.
                String startDateTime = null;
                String endDateTime = null;
                String originalStartInput = null;
                String originalEndInput = null;
                MyJSONObject startDateDetail = null;
                MyJSONObject endDateDetail = null;

                // RECON, RECONPLUS and RPM read from ReconProtocol, CWLM adds no instrument or
                // timestamp entries, and every other device type reads from TMProtocol.
                switch (AppUI.deviceType) {
                    case RECON:
                    case RECONPLUS:
                    case RPM:
                        arrTestDetails.add(new MyJSONObject("InstrumentSerial", ReconProtocol.instrumentSerial.trim()));
                        arrTestDetails.add(new MyJSONObject("CalDate", ReconProtocol.calibrationDate.trim()));
                        arrTestDetails.add(new MyJSONObject("FirmwareVersion", ReconProtocol.firmwareVersion.trim()));

                        // The calibration factors are read only when the first session row has
                        // more than 16 fields and its third field contains "H"; otherwise both
                        // fall back to the connected-device values below.
                        if((ReconProtocol.reconSession.getFirst().length > 16) && (ReconProtocol.reconSession.getFirst()[2].contains("H"))) {
                            // The raw field must lie strictly between 3.0 and 9.0 after dividing
                            // by 1000, e.g. "5100" gives 5.1 and is written as is, while "9000"
                            // gives 9.0 and is rejected. A non-numeric field makes parseDouble
                            // throw, which ends the whole method through the outer catch.
                            if (((Double.parseDouble(ReconProtocol.reconSession.getFirst()[15]))/1000.0 > 3.0) && ((Double.parseDouble(ReconProtocol.reconSession.getFirst()[15]))/1000.0 < 9.0)) {
                                arrTestDetails.add(new MyJSONObject("Chamber1CF", ReconProtocol.reconSession.getFirst()[15].trim()));
                                cf1good = true;
                            }

                            if (((Double.parseDouble(ReconProtocol.reconSession.getFirst()[16]))/1000.0 > 3.0) && ((Double.parseDouble(ReconProtocol.reconSession.getFirst()[16]))/1000.0 < 9.0)) {
                                arrTestDetails.add(new MyJSONObject("Chamber2CF", ReconProtocol.reconSession.getFirst()[16].trim()));
                                cf2good = true;
                            }
                        }

                        // A chamber factor that failed the check falls back to the connected
                        // device's value.
                        if(!cf1good) {
                            arrTestDetails.add(new MyJSONObject("Chamber1CF", ReconProtocol.strConnectedReconCF1.trim()));
                        }
                        if(!cf2good) {
                            arrTestDetails.add(new MyJSONObject("Chamber2CF", ReconProtocol.strConnectedReconCF2.trim()));
                        }

                        originalStartInput = ReconProtocol.strStartDateTime;
                        originalEndInput = ReconProtocol.strEndDateTime;
                        // A null device timestamp is stored as an empty string in the details.
                        // sanitizeTimestamp then turns empty, "not set" or "null" into null, which
                        // marks the value as missing for the weather step.
                        String reconStart = ReconProtocol.strStartDateTime != null ? ReconProtocol.strStartDateTime.trim() : "";
                        String reconEnd = ReconProtocol.strEndDateTime != null ? ReconProtocol.strEndDateTime.trim() : "";
                        startDateDetail = new MyJSONObject("StartDateTime", reconStart);
                        endDateDetail = new MyJSONObject("EndDateTime", reconEnd);
                        arrTestDetails.add(startDateDetail);
                        arrTestDetails.add(endDateDetail);
                        startDateTime = sanitizeTimestamp(reconStart);
                        endDateTime = sanitizeTimestamp(reconEnd);
                        break;
                    case CWLM:
                        // Both timestamps stay null for CWLM, so the weather request can only use
                        // a window derived from the data records. Since no detail objects exist
                        // for this type, the derived times are not written into the test details.
                        startDateTime = null;
                        endDateTime = null;
                        break;
                    default:
                        arrTestDetails.add(new MyJSONObject("InstrumentSerial", TMProtocol.instrumentSerial.trim()));
                        arrTestDetails.add(new MyJSONObject("FirmwareVersion", TMProtocol.firmwareVersion.trim()));

                        originalStartInput = TMProtocol.strStartDateTime;
                        originalEndInput = TMProtocol.strEndDateTime;
                        String tmStart = TMProtocol.strStartDateTime != null ? TMProtocol.strStartDateTime.trim() : "";
                        String tmEnd = TMProtocol.strEndDateTime != null ? TMProtocol.strEndDateTime.trim() : "";
                        startDateDetail = new MyJSONObject("StartDateTime", tmStart);
                        endDateDetail = new MyJSONObject("EndDateTime", tmEnd);
                        arrTestDetails.add(startDateDetail);
                        arrTestDetails.add(endDateDetail);
                        startDateTime = sanitizeTimestamp(tmStart);
                        endDateTime = sanitizeTimestamp(tmEnd);
                        break;
                }

                // Report fields come straight from the current UI text fields. A null appUI or
                // field would throw and abort the file through the outer catch.
                arrTestDetails.add(new MyJSONObject("CustomerInformation", MainMenuUI.appUI.txtCustomerInfo.getText().trim()));
                arrTestDetails.add(new MyJSONObject("TestSiteInformation", MainMenuUI.appUI.txtTestSiteInfo.getText().trim()));
                arrTestDetails.add(new MyJSONObject("Protocol", MainMenuUI.appUI.txtMainProtocol.getText().trim()));
                arrTestDetails.add(new MyJSONObject("Tampering", MainMenuUI.appUI.txtMainTampering.getText().trim()));
                arrTestDetails.add(new MyJSONObject("Weather", MainMenuUI.appUI.txtMainWeather.getText().trim()));
                // The text field, when present, overrides the location stored in AppUI, and the
                // stored value is only the fallback used when that field is null.
                String weatherReportLocation = AppUI.strWeatherReportLocation;
                if (MainMenuUI.appUI.txtWeatherReportLocation != null) {
                    weatherReportLocation = MainMenuUI.appUI.txtWeatherReportLocation.getText();
                }
                String normalizedWeatherReportLocation = weatherReportLocation != null ? weatherReportLocation.trim() : "";
                String parsedWeatherReportLocation = normalizedWeatherReportLocation;
                if (!normalizedWeatherReportLocation.isEmpty()) {
                    try {
                        // The display form replaces the typed location only when the service
                        // returns non-blank text. On a service exception the typed text is kept,
                        // so the formatted field never ends up empty while a location was given.
                        String formatted = WeatherService.formatLocationForDisplay(normalizedWeatherReportLocation);
                        if (formatted != null && !formatted.isBlank()) {
                            parsedWeatherReportLocation = formatted.trim();
                        }
                    } catch (WeatherService.WeatherServiceException ex) {
                        Logging.main("Unable to format weather location '" + normalizedWeatherReportLocation + "': " + ex.getMessage());
                        parsedWeatherReportLocation = normalizedWeatherReportLocation;
                    }
                }
                // Both values are written back to AppUI before the file is written, so they
                // persist even if the weather request later fails.
                AppUI.strWeatherReportLocation = normalizedWeatherReportLocation;
                AppUI.strWeatherReportFormattedLocation = parsedWeatherReportLocation;
                logWeatherLocationPersistence(normalizedWeatherReportLocation, parsedWeatherReportLocation);
                arrTestDetails.add(new MyJSONObject("WeatherReportLocation", normalizedWeatherReportLocation));
                arrTestDetails.add(new MyJSONObject("WeatherReportFormattedLocation", parsedWeatherReportLocation));
                arrTestDetails.add(new MyJSONObject("Mitigation", MainMenuUI.appUI.txtMainMitigation.getText().trim()));
                arrTestDetails.add(new MyJSONObject("Comment", MainMenuUI.appUI.txtMainComment.getText().trim()));
                arrTestDetails.add(new MyJSONObject("Location", MainMenuUI.appUI.txtLocation.getText().trim()));
                arrTestDetails.add(new MyJSONObject("DeployedBy", MainMenuUI.appUI.txtMainDeployedBy.getText().trim()));
                arrTestDetails.add(new MyJSONObject("RetrievedBy", MainMenuUI.appUI.txtMainRetrievedBy.getText().trim()));
                arrTestDetails.add(new MyJSONObject("AnalyzedBy", MainMenuUI.appUI.txtMainAnalyzedBy.getText().trim()));

                // A placeholder is a timestamp that sanitizeTimestamp rejected or that the device
                // type never supplied.
                boolean startPlaceholder = startDateTime == null;
                boolean endPlaceholder = endDateTime == null;
                boolean usedDerivedWindow = false;

                // When either end is missing, both start and end are replaced by the derived
                // window, not just the missing one, so the two times always come from the same
                // source.
                if ((startPlaceholder || endPlaceholder) && dataSet != null && !dataSet.isEmpty()) {
                    SessionWindow derivedWindow = deriveSessionWindowFromData(dataSet, AppUI.deviceType);
                    if (derivedWindow != null && derivedWindow.isComplete()) {
                        startDateTime = formatDateTimeForWeather(derivedWindow.getStart());
                        endDateTime = formatDateTimeForWeather(derivedWindow.getEnd());
                        // The detail objects are the same instances already added to the
                        // test-details array, so putting into them changes the values that will be
                        // written.
                        if (startDateDetail != null) {
                            startDateDetail.put("StartDateTime", startDateTime);
                        }
                        if (endDateDetail != null) {
                            endDateDetail.put("EndDateTime", endDateTime);
                        }
                        Logging.main("Derived monitoring window from session data: start='" +
                                startDateTime + "', end='" + endDateTime + "'.");
                        usedDerivedWindow = true;
                    } else if (startPlaceholder || endPlaceholder) {
                        Logging.main("Unable to derive monitoring window from session data. " +
                                "Weather download will be skipped unless timestamps are provided manually.");
                    }
                }

                // Weather is requested only with both timestamps present, whether they came from
                // the device or from the derived window.
                if (startDateTime != null && endDateTime != null) {
                    // A blank typed location becomes null here. The request still proceeds when
                    // only the current zip code is available, and in that case the null location
                    // is passed on to the weather service unchanged.
                    String locationForFetch = trimToNull(normalizedWeatherReportLocation);
                    String fallbackLocation = LegacyUI.getCurrentZipCode();

                    if (isNullOrBlank(locationForFetch) && isNullOrBlank(fallbackLocation)) {
                        Logging.main("Skipping weather download because no location was provided");
                    } else {
                        // The resolved location is used only in log messages. It prefers the typed
                        // location, then the current zip code, then the "<unavailable>" marker.
                        String resolvedLocationForLog = resolveWeatherLocationForLogging(locationForFetch);
                        if (isNullOrBlank(resolvedLocationForLog)) {
                            resolvedLocationForLog = "<unavailable>";
                        }
                        try {
                            String locationLog = !isNullOrBlank(locationForFetch) ? locationForFetch : "<unspecified>";
                            // Appended to the request and success log lines so the logs show when
                            // the window came from the records rather than from the device.
                            String fallbackSuffix = usedDerivedWindow ? " (timestamps derived from data records)" : "";
                            Logging.main("Requesting weather data for location '" + locationLog + "' between " +
                                    startDateTime + " and " + endDateTime + "." + fallbackSuffix);
                            // The final true argument is passed through to WeatherService
                            // unchanged. Each returned point becomes one object in the weather
                            // array, in the order the service returns them.
                            List<WeatherService.WeatherPoint> weatherPoints =
                                    WeatherService.fetchWeatherForPlace(locationForFetch, startDateTime, endDateTime, true);

                            int snapshotsWritten = 0;
                            for (WeatherService.WeatherPoint point : weatherPoints) {
                                arrWeatherData.add(toWeatherJSONObject(point));
                                snapshotsWritten++;
                            }

                            // An empty result is only logged. The weather array stays empty, so
                            // the weather section is left out of the file below.
                            if (snapshotsWritten == 0) {
                                Logging.main("WEATHER: Weather service returned no data (resolvedLocation='" +
                                        resolvedLocationForLog + "', requestedStart='" + startDateTime +
                                        "', requestedEnd='" + endDateTime + "').");
                            } else {
                                Logging.main("Weather section populated with " + snapshotsWritten +
                                        " snapshots for location '" + resolvedLocationForLog + "' -> " +
                                        outputFileName + "." + fallbackSuffix);
                            }
                        } catch (DateTimeParseException parseEx) {
                            // A parse failure is logged with the text that failed when the
                            // exception carries it, otherwise with both requested timestamps
                            // joined by a slash. File writing continues without weather either
                            // way.
                            String parsedValue = parseEx.getParsedString() != null ?
                                    parseEx.getParsedString().toString() : (startDateTime + "/" + endDateTime);
                            Logging.main("Skipping weather download due to invalid timestamps: " + parsedValue);
                        } catch (WeatherService.WeatherServiceException weatherEx) {
                            Logging.main("WEATHER: Weather data unavailable: " + weatherEx.getMessage());
                        }
                    }
                } else {
                    // The raw device inputs are logged instead of the sanitized ones, so a value
                    // such as "not set" shows up as typed; "<null>" marks a missing input, e.g.
                    // for CWLM.
                    String rawStart = originalStartInput != null ? originalStartInput : "<null>";
                    String rawEnd = originalEndInput != null ? originalEndInput : "<null>";
                    Logging.main("Skipping weather download because start or end timestamps are missing. " +
                        "rawStart='" + rawStart + "', rawEnd='" + rawEnd + "'.");
                }

            }
            else if (isTxtImport || isFileUpdate){ //Importing data from a .txt file or updating an existing .json file, extract samples and details separately
                // Import and update mode. Rows are taken in order up to and including the first
                // one whose joined text contains "Z", or up to the end of the data set, e.g. if
                // row 1 is the first to contain it, only keys "0" and "1" are written. Square
                // brackets are stripped from each sample before it is stored.
                int sessionCounter = 0;
                String dataSample = "";
                //Collect samples up to and including the first one containing "Z", or to the end of the data set
                while(!dataSample.contains("Z") && sessionCounter < dataSet.size()) {
                    dataSample = String.join(":",dataSet.get(sessionCounter));
                    dataSample = dataSample.replace("[", "").replace("]", "");
                    arrDataSamples.add(new MyJSONObject(Integer.toString(sessionCounter), dataSample));
                    sessionCounter++;
                }

                if(isTxtImport) {
                    arrTestDetails.add(new MyJSONObject("RDTVersion", MainMenuUI.appUI.version.trim()));
                    arrTestDetails.add(new MyJSONObject("InstrumentSerial", LoadSavedFile.strInstrumentSerial.trim()));
                    arrTestDetails.add(new MyJSONObject("CalDate", LoadSavedFile.strCalDate.trim()));
                    arrTestDetails.add(new MyJSONObject("FirmwareVersion", LoadSavedFile.strFirmwareVersion.trim()));
                    // Loaded factors are stored as fractions and are scaled by 1000 to match the
                    // integer form written in live mode.
                    arrTestDetails.add(new MyJSONObject("Chamber1CF", cfDf.format(LoadSavedFile.LoadedReconCF1 * 1000.0).trim()));
                    arrTestDetails.add(new MyJSONObject("Chamber2CF", cfDf.format(LoadSavedFile.LoadedReconCF2 * 1000.0).trim()));
                    arrTestDetails.add(new MyJSONObject("CustomerInformation", LoadSavedFile.strCustomerInfo.trim()));
                    arrTestDetails.add(new MyJSONObject("TestSiteInformation", LoadSavedFile.strTestSiteInfo.trim()));
                    arrTestDetails.add(new MyJSONObject("StartDateTime", LoadSavedFile.strStartDate.trim()));
                    arrTestDetails.add(new MyJSONObject("EndDateTime", LoadSavedFile.strEndDate.trim()));
                    arrTestDetails.add(new MyJSONObject("Protocol", LoadSavedFile.strReportProtocol.trim()));
                    arrTestDetails.add(new MyJSONObject("Tampering", LoadSavedFile.strReportTampering.trim()));
                    arrTestDetails.add(new MyJSONObject("Weather", LoadSavedFile.strReportWeather.trim()));
                    // In import mode, only what LoadSavedFile holds is used: the typed location,
                    // or empty when null, plus its stored formatted form through
                    // resolveFormattedWeatherLocation. No weather service call is made.
                    String importedWeatherLocation = LoadSavedFile.strReportWeatherLocation != null ?
                            LoadSavedFile.strReportWeatherLocation.trim() : "";
                    String importedFormattedLocation =
                            resolveFormattedWeatherLocation(importedWeatherLocation,
                                    LoadSavedFile.strReportWeatherFormattedLocation);
                    logWeatherLocationPersistence(importedWeatherLocation, importedFormattedLocation);
                    arrTestDetails.add(new MyJSONObject("WeatherReportLocation", importedWeatherLocation));
                    arrTestDetails.add(new MyJSONObject("WeatherReportFormattedLocation", importedFormattedLocation));
                    arrTestDetails.add(new MyJSONObject("Mitigation", LoadSavedFile.strReportMitigation.trim()));
                    arrTestDetails.add(new MyJSONObject("Comment", LoadSavedFile.strReportComment.trim()));
                    arrTestDetails.add(new MyJSONObject("Location", LoadSavedFile.strLocation.trim()));
                    arrTestDetails.add(new MyJSONObject("DeployedBy", LoadSavedFile.strDeployedBy.trim()));
                    arrTestDetails.add(new MyJSONObject("RetrievedBy", LoadSavedFile.strRetrievedBy.trim()));
                    arrTestDetails.add(new MyJSONObject("AnalyzedBy", LoadSavedFile.strAnalyzedBy.trim()));
                }else if(isFileUpdate){
                    // In update mode, device identity, calibration factors and the monitoring
                    // window always come from the loaded file, while customer, test site and
                    // location always come from the current UI.
                    arrTestDetails.add(new MyJSONObject("RDTVersion", MainMenuUI.appUI.version.trim()));
                    arrTestDetails.add(new MyJSONObject("InstrumentSerial", LoadSavedFile.strInstrumentSerial.trim()));
                    arrTestDetails.add(new MyJSONObject("CalDate", LoadSavedFile.strCalDate.trim()));
                    arrTestDetails.add(new MyJSONObject("FirmwareVersion", LoadSavedFile.strFirmwareVersion.trim()));
                    arrTestDetails.add(new MyJSONObject("Chamber1CF", cfDf.format(LoadSavedFile.LoadedReconCF1 * 1000.0).trim()));
                    arrTestDetails.add(new MyJSONObject("Chamber2CF", cfDf.format(LoadSavedFile.LoadedReconCF2 * 1000.0).trim()));
                    arrTestDetails.add(new MyJSONObject("CustomerInformation", MainMenuUI.appUI.txtCustomerInfo.getText().toString().trim()));
                    arrTestDetails.add(new MyJSONObject("TestSiteInformation", MainMenuUI.appUI.txtTestSiteInfo.getText().toString().trim()));
                    arrTestDetails.add(new MyJSONObject("StartDateTime", LoadSavedFile.strStartDate.trim()));
                    arrTestDetails.add(new MyJSONObject("EndDateTime", LoadSavedFile.strEndDate.trim()));

                    //If current instance of main menu is the launching UI, get the updated info from there not from the load file
                    if (MainMenuUI.appUI instanceof MainMenuUI) {
                        arrTestDetails.add(new MyJSONObject("Protocol", MainMenuUI.txtMainProtocol.getText().toString().trim()));
                    }else{
                        arrTestDetails.add(new MyJSONObject("Protocol", LoadSavedFile.strReportProtocol.trim()));
                    }

                    if (MainMenuUI.appUI instanceof MainMenuUI) {
                        arrTestDetails.add(new MyJSONObject("Tampering", MainMenuUI.txtMainTampering.getText().toString().trim()));
                    }else{
                        arrTestDetails.add(new MyJSONObject("Tampering", LoadSavedFile.strReportTampering.trim()));
                    }

                    if (MainMenuUI.appUI instanceof MainMenuUI) {
                        arrTestDetails.add(new MyJSONObject("Weather", MainMenuUI.txtMainWeather.getText().toString().trim()));
                        // The location is always taken from the live field here. Only the
                        // formatted form may come from the loaded file's cache.
                        String liveWeatherLocation = MainMenuUI.txtWeatherReportLocation.getText();
                        String normalizedLiveLocation = liveWeatherLocation != null ? liveWeatherLocation.trim() : "";
                        String cachedFormattedLocation = LoadSavedFile.strReportWeatherFormattedLocation;
                        boolean formattedCacheMissing = cachedFormattedLocation == null || cachedFormattedLocation.trim().isEmpty();
                        // The weather service is called only when the loaded file has no formatted
                        // location and a live one was typed. A successful result is cached in both
                        // LoadSavedFile and AppUI so later saves reuse it.
                        if (formattedCacheMissing && !normalizedLiveLocation.isEmpty()) {
                            try {
                                String formattedLocation = WeatherService.formatLocationForDisplay(normalizedLiveLocation);
                                if (formattedLocation != null && !formattedLocation.isBlank()) {
                                    String trimmedFormatted = formattedLocation.trim();
                                    LoadSavedFile.strReportWeatherFormattedLocation = trimmedFormatted;
                                    AppUI.strWeatherReportFormattedLocation = trimmedFormatted;
                                    cachedFormattedLocation = trimmedFormatted;
                                }
                            } catch (WeatherService.WeatherServiceException formatEx) {
                                Logging.main("Unable to format weather location '" + normalizedLiveLocation +
                                    "': " + formatEx.getMessage());
                            }
                        }
                        // The untrimmed live text is passed in; resolveFormattedWeatherLocation
                        // trims it. An empty live location gives an empty formatted value even
                        // when a cached one exists.
                        String liveFormattedLocation =
                            resolveFormattedWeatherLocation(liveWeatherLocation, cachedFormattedLocation);
                        logWeatherLocationPersistence(normalizedLiveLocation, liveFormattedLocation);
                        arrTestDetails.add(new MyJSONObject("WeatherReportLocation", normalizedLiveLocation));
                        arrTestDetails.add(new MyJSONObject("WeatherReportFormattedLocation", liveFormattedLocation));
                    }else{
                        arrTestDetails.add(new MyJSONObject("Weather", LoadSavedFile.strReportWeather.trim()));
                        String loadedWeatherLocation = LoadSavedFile.strReportWeatherLocation != null ?
                                LoadSavedFile.strReportWeatherLocation.trim() : "";
                        String loadedFormattedLocation =
                                resolveFormattedWeatherLocation(loadedWeatherLocation,
                                        LoadSavedFile.strReportWeatherFormattedLocation);
                        logWeatherLocationPersistence(loadedWeatherLocation, loadedFormattedLocation);
                        arrTestDetails.add(new MyJSONObject("WeatherReportLocation", loadedWeatherLocation));
                        arrTestDetails.add(new MyJSONObject("WeatherReportFormattedLocation", loadedFormattedLocation));
                    }

                    if (MainMenuUI.appUI instanceof MainMenuUI) {
                        arrTestDetails.add(new MyJSONObject("Mitigation", MainMenuUI.txtMainMitigation.getText().toString().trim()));
                    }else{
                        arrTestDetails.add(new MyJSONObject("Mitigation", LoadSavedFile.strReportMitigation.trim()));
                    }

                    if (MainMenuUI.appUI instanceof MainMenuUI) {
                        arrTestDetails.add(new MyJSONObject("Comment", MainMenuUI.txtMainComment.getText().toString().trim()));
                    }else{
                        arrTestDetails.add(new MyJSONObject("Comment", LoadSavedFile.strReportComment.trim()));
                    }

                    arrTestDetails.add(new MyJSONObject("Location", MainMenuUI.appUI.txtLocation.getText().toString().trim()));

                    if (MainMenuUI.appUI instanceof MainMenuUI) {
                        arrTestDetails.add(new MyJSONObject("DeployedBy", MainMenuUI.txtMainDeployedBy.getText().toString().trim()));
                    }else{
                        arrTestDetails.add(new MyJSONObject("DeployedBy", LoadSavedFile.strDeployedBy.trim()));
                    }

                    if (MainMenuUI.appUI instanceof MainMenuUI) {
                        arrTestDetails.add(new MyJSONObject("RetrievedBy", MainMenuUI.txtMainRetrievedBy.getText().toString().trim()));
                    }else{
                        arrTestDetails.add(new MyJSONObject("RetrievedBy", LoadSavedFile.strRetrievedBy.trim()));
                    }

                    if (MainMenuUI.appUI instanceof MainMenuUI) {
                        arrTestDetails.add(new MyJSONObject("AnalyzedBy", MainMenuUI.txtMainAnalyzedBy.getText().toString().trim()));
                    }else{
                        arrTestDetails.add(new MyJSONObject("AnalyzedBy", LoadSavedFile.strAnalyzedBy.trim()));
                    }

                    // Update mode copies the weather snapshots loaded from the file rather than
                    // requesting new ones, so an updated file keeps its original weather section.
                    if (LoadSavedFile.loadedWeatherData != null && !LoadSavedFile.loadedWeatherData.isEmpty()) {
                        arrWeatherData.addAll(LoadSavedFile.loadedWeatherData);
                    }
                }

            }

            //Pack JSONArray objects into corresponding JSONObjects
            objDataSamples.put("DataSamples", arrDataSamples);
            // The weather object gets its key only when snapshots exist, so an empty weather array
            // is never written.
            objTestDetails.put("TestDetails", arrTestDetails);
            boolean hasWeatherData = !arrWeatherData.isEmpty();
            if (hasWeatherData) {
                objWeatherData.put("WeatherData", arrWeatherData);
            } else {
                Logging.main("No weather data will be written to '" + outputFileName + "' (not requested or unavailable).");
            }

            //Add the JSONObjects to the JSONObject Linked List
            jsonStrings.add("[\n\n");

            // Sections are collected first so the comma rule below can tell which section is last.
            // The order is samples, details, then weather, e.g. with no weather the file reads
            // "[", samples object, comma, details object, "]", separated by blank lines.
            LinkedList<String> sectionPayloads = new LinkedList<>();
            sectionPayloads.add(objDataSamples.toJSONString());
            sectionPayloads.add(objTestDetails.toJSONString());
            if (hasWeatherData) {
                sectionPayloads.add(objWeatherData.toJSONString());
            }

            for (int i = 0; i < sectionPayloads.size(); i++) {
                String payload = sectionPayloads.get(i);
                // Only the last section omits the trailing comma, so the output stays a valid JSON
                // array with either two or three sections.
                boolean isLastSection = (i == sectionPayloads.size() - 1);
                if (isLastSection) {
                    jsonStrings.add(payload + "\n\n");
                } else {
                    jsonStrings.add(payload + ",\n\n");
                }
            }

            jsonStrings.add("]");

            //Write strings to .json file
            PrintWriter pw = new PrintWriter(outputFileName);
            // PrintWriter(String) creates the file or truncates an existing one, so the whole file
            // is replaced with the new content.
            for(int i =0; i < jsonStrings.size(); i++) {
                pw.write(jsonStrings.get(i));
            }
            pw.close();

        } catch (Exception anyEx) {
            // The stack trace is printed into a string buffer so it goes to the application log
            // rather than to standard error.
            StringWriter sw = new StringWriter();
            PrintWriter tempPW = new PrintWriter(sw);
            Logging.main("ERROR: Unable to create data json file!");
            anyEx.printStackTrace(tempPW);
            Logging.main(sw.toString());
        }
    }

    /**
     * Returns null for null, blank, or either of the "not set" and "null" markers in any letter
     * case, otherwise the trimmed text, e.g. " Not Set " gives null and " abc " gives "abc".
     */
    private static String sanitizeTimestamp(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if ("not set".equalsIgnoreCase(trimmed) || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    /**
     * Null passes through as null, so an incomplete window leads to a missing timestamp rather
     * than an exception.
     */
    private static String formatDateTimeForWeather(LocalDateTime dateTime) {
        return dateTime != null ? WEATHER_REQUEST_FORMATTER.format(dateTime) : null;
    }

    /**
     * Returns the earliest and latest valid timestamps among the data records parsed from the
     * rows, or null when the input, the device type or every usable record is missing. The result
     * is independent of row order because each timestamp is compared against the current minimum
     * and maximum.
     */
    private static SessionWindow deriveSessionWindowFromData(LinkedList<String[]> dataSet, AppUI.RDevice deviceType) {
        if (dataSet == null || dataSet.isEmpty() || deviceType == null) {
            return null;
        }

        // Each row is re-serialized as comma-separated trimmed fields, with null fields left
        // empty, for RecordStructFactory.parseRecords, e.g. {" 1", null, "x"} becomes "1,,x".
        ArrayList<String> serializedRecords = new ArrayList<>(dataSet.size());
        for (String[] sample : dataSet) {
            // Null and zero-length rows are skipped, and so are rows that serialize to an empty
            // string.
            if (sample == null || sample.length == 0) {
                continue;
            }

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < sample.length; i++) {
                if (i > 0) {
                    builder.append(',');
                }
                if (sample[i] != null) {
                    builder.append(sample[i].trim());
                }
            }
            if (builder.length() > 0) {
                serializedRecords.add(builder.toString());
            }
        }

        if (serializedRecords.isEmpty()) {
            return null;
        }

        // The device type is passed along to the factory, and an empty result ends the derivation
        // with null.
        ArrayList<?> parsedRecords = RecordStructFactory.parseRecords(serializedRecords, deviceType);
        if (parsedRecords.isEmpty()) {
            return null;
        }

        LocalDateTime sessionStart = null;
        LocalDateTime sessionEnd = null;

        for (Object record : parsedRecords) {
            // Records whose type is unrecognized, whose flag is outside the accepted set, or whose
            // date fields do not form a valid date are skipped rather than failing the derivation.
            String flag = extractTypeFlag(record);
            if (flag == null || !isDataRecordFlag(flag)) {
                continue;
            }

            LocalDateTime timestamp = extractRecordTimestamp(record);
            if (timestamp == null) {
                continue;
            }

            if (sessionStart == null || timestamp.isBefore(sessionStart)) {
                sessionStart = timestamp;
            }
            if (sessionEnd == null || timestamp.isAfter(sessionEnd)) {
                sessionEnd = timestamp;
            }
        }

        // Both ends are set by the same record, so checking them together only guards the case
        // where no record was accepted.
        if (sessionStart == null || sessionEnd == null) {
            return null;
        }

        return new SessionWindow(sessionStart, sessionEnd);
    }

    /**
     * Handles the two record types the factory may return; the TM flag is numeric and is turned
     * into text, e.g. 2 becomes "2", so isDataRecordFlag can compare both types as strings.
     */
    private static String extractTypeFlag(Object record) {
        if (record instanceof RecordStructBaseRecon) {
            return ((RecordStructBaseRecon) record).getTypeFlag();
        }
        if (record instanceof RecordStructTM) {
            return Integer.toString(((RecordStructTM) record).getTypeFlag());
        }
        return null;
    }

    /**
     * Both record types expose the same six date and time getters, and any other object yields
     * null so its record is skipped.
     */
    private static LocalDateTime extractRecordTimestamp(Object record) {
        if (record instanceof RecordStructBaseRecon baseRecord) {
            return buildRecordTimestamp(
                    baseRecord.getYear(),
                    baseRecord.getMonth(),
                    baseRecord.getDay(),
                    baseRecord.getHour(),
                    baseRecord.getMinute(),
                    baseRecord.getSecond()
            );
        }
        if (record instanceof RecordStructTM tmRecord) {
            return buildRecordTimestamp(
                    tmRecord.getYear(),
                    tmRecord.getMonth(),
                    tmRecord.getDay(),
                    tmRecord.getHour(),
                    tmRecord.getMinute(),
                    tmRecord.getSecond()
            );
        }
        return null;
    }

    /**
     * Years below 100 are read as two-digit years of the 2000s, e.g. 24 becomes 2024. Out-of-range
     * fields such as month 13 or hour 25 make LocalDateTime.of throw, and the record is then
     * skipped by returning null.
     */
    private static LocalDateTime buildRecordTimestamp(int year, int month, int day, int hour, int minute, int second) {
        int resolvedYear = year;
        if (resolvedYear < 100) {
            resolvedYear += 2000;
        }

        try {
            return LocalDateTime.of(resolvedYear, month, day, hour, minute, second);
        } catch (DateTimeException exception) {
            return null;
        }
    }

    /**
     * Accepts the letter flags used by RECON-style records and the numeric flags 0 to 2 from TM
     * records. Comparisons are exact and case-sensitive.
     */
    private static boolean isDataRecordFlag(String flag) {
        if (flag == null) {
            return false;
        }
        return flag.equals("S")
                || flag.equals("I")
                || flag.equals("E")
                || flag.equals("0")
                || flag.equals("1")
                || flag.equals("2");
    }

    /**
     * Immutable pair of the earliest and latest accepted record timestamps.
     */
    private static final class SessionWindow {
        private final LocalDateTime start;
        private final LocalDateTime end;

        private SessionWindow(LocalDateTime start, LocalDateTime end) {
            this.start = start;
            this.end = end;
        }

        LocalDateTime getStart() {
            return start;
        }

        LocalDateTime getEnd() {
            return end;
        }

        /**
         * Always true for windows built by deriveSessionWindowFromData, because it returns null
         * before creating a window with a missing end.
         */
        boolean isComplete() {
            return start != null && end != null;
        }
    }

    /**
     * Mirrors the location choice made for the weather request so the logs name the place actually
     * used: the typed location first, then the current zip code, otherwise null.
     */
    private static String resolveWeatherLocationForLogging(String primaryLocation) {
        if (!isNullOrBlank(primaryLocation)) {
            return primaryLocation.trim();
        }
        String fallback = LegacyUI.getCurrentZipCode();
        if (!isNullOrBlank(fallback)) {
            return fallback.trim();
        }
        return null;
    }

    /**
     * Whitespace-only strings count as blank, matching the trimming done everywhere else in this
     * class.
     */
    private static boolean isNullOrBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * An empty raw location always gives an empty formatted value, even when a candidate exists.
     * Otherwise the trimmed candidate wins, and the trimmed raw text is the fallback, e.g. (" abc
     * ", null) gives "abc" and ("abc", " Abc Town ") gives "Abc Town".
     */
    private static String resolveFormattedWeatherLocation(String rawLocation, String formattedCandidate) {
        String normalizedRaw = rawLocation != null ? rawLocation.trim() : "";
        if (normalizedRaw.isEmpty()) {
            return "";
        }

        String normalizedFormatted = formattedCandidate != null ? formattedCandidate.trim() : "";
        if (!normalizedFormatted.isEmpty()) {
            return normalizedFormatted;
        }
        
        return normalizedRaw;
    }

    /**
     * Null values are logged as empty strings so the message shape stays the same whatever was
     * resolved.
     */
    private static void logWeatherLocationPersistence(String rawLocation, String formattedLocation) {
        String loggedRaw = rawLocation != null ? rawLocation : "";
        String loggedParsed = formattedLocation != null ? formattedLocation : "";
        Logging.main("Persisting WeatherReportLocation='" + loggedRaw +
                "', WeatherReportFormattedLocation='" + loggedParsed + "'.");
    }

    /**
     * Converts one weather point into a flat object whose key names carry the units. A missing
     * time or a NaN reading is written as JSON null rather than left out, so every snapshot has
     * the same six keys.
     */
    static MyJSONObject toWeatherJSONObject(WeatherService.WeatherPoint point) {
        MyJSONObject weatherObj = new MyJSONObject();
        weatherObj.put("DateTime", point.time != null ? point.time.toString() : null);
        putNumberOrNull(weatherObj, "TemperatureC", point.temperature);
        putNumberOrNull(weatherObj, "PressureMb", point.pressure);
        putNumberOrNull(weatherObj, "HumidityPct", point.humidity);
        putNumberOrNull(weatherObj, "WindSpeedKmh", point.windSpeed);
        putNumberOrNull(weatherObj, "PrecipitationMm", point.precipitation);
        return weatherObj;
    }

    /**
     * NaN is not valid JSON, so it is stored as null; any other value is stored as a boxed Double.
     */
    private static void putNumberOrNull(MyJSONObject target, String key, double value) {
        if (Double.isNaN(value)) {
            target.put(key, null);
            
        } else {
            target.put(key, value);
        }
    }

}
