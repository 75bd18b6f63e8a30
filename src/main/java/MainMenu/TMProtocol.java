/*
 * Talks to a serial instrument with colon-prefixed text commands and splits each comma-separated
 * reply into fields, keeping results in shared static fields. Every read goes through
 * readAndParseResponse and sendAndAwait, which turn a failed or missing reply into an empty
 * ResponseData instead of a failed future, so callers test the field count rather than catching
 * errors. SetTMID sets hasCN, and that flag decides how SetDefaultFilename and selectInitialRecord
 * find a session. GetPointerTable fills sessionAddresses, which the download indexes with
 * currentSession. A download chains one asynchronous read per record into tmSession until a type
 * "2" record arrives or the device stops answering. DetermineFileName builds the JSON path from UI
 * text and falls back to defaultFilename.
 */
package MainMenu;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TMProtocol {
    
    // Instrument metadata
    public static String instrumentSerial = "not set";
    /**
     * Stays "not set" until an :RV reply has a third field, and that text fails to parse as a
     * number in SetTMID, so hasCN is false.
     */
    public static String firmwareVersion = "not set";
    /**
     * Full path under InitDirs.dataDir ending in ".json", written only by DetermineFileName.
     */
    public static String filenameJSON;
    /**
     * Built by setDefaultFilenameFromResponse and null until then, so a DetermineFileName fallback
     * before that point produces a name ending in "null.json".
     */
    public static String defaultFilename;
    
    // Base communications variables
    public static String DeviceResponse;
    /**
     * Every successful read overwrites both fields, and emptyResponse sets them to null and an
     * empty array, so they always reflect the most recent command.
     */
    public static String DeviceResponse_parsed[];
    /**
     * One parsed field array per record of the current download, in read order; cleared or created
     * at the start of each download.
     */
    public static LinkedList<String[]> tmSession;
    /**
     * Record addresses from the pointer table, oldest session first; when hasCN is set, a download
     * starts at the address at index currentSession.
     */
    public static LinkedList<Integer> sessionAddresses = new LinkedList<>();
    public static String strStartDateTime = "not set";
    public static String strEndDateTime = "not set";
    /**
     * Sixteen pointer fields copied from the :CN reply; a short reply leaves the remaining slots
     * null.
     */
    public static String[] pointerTable_raw;
    /**
     * With hasCN this is an index into sessionAddresses; without it, it is a record address taken
     * from the :RB reply in SetDefaultFilename.
     */
    public static int currentSession;
    /**
     * True when the firmware version parses to 4.08 or higher, which is what selects the
     * pointer-table path for Mini TM-II units.
     */
    public static boolean hasCN;
    // Blank replies in a row during a download
    private static int blankReads;

    /**
     * Pairs the cleaned reply text with its comma-split fields; an empty response has a null raw
     * and a zero-length parsed array.
     */
    private static final class ResponseData {
        private final String raw;
        private final String[] parsed;

        private ResponseData(String raw, String[] parsed) {
            this.raw = raw;
            this.parsed = parsed;
        }

        /**
         * Returns field 1 as an int, or -1 when it is missing or not numeric; -1 later disables
         * the sequence check because computeNextRecordNumber passes it on and
         * ensureSequentialRecord accepts any record then.
         */
        private int getRecordNumber() {
            if (parsed.length > 1) {
                try {
                    return Integer.parseInt(parsed[1].trim());
                } catch (NumberFormatException ex) {
                    Logging.main("Unable to parse record number from response: " + raw);
                }
            }
            return -1;
        }

        /**
         * Field 2 is the record type; the value "2" marks the last record of a session and ends a
         * download.
         */
        private String getRecordType() {
            if (parsed.length > 2) {
                return parsed[2];
            }
            return "";
        }
    }
    
    /**
     * :RB reads the first record; LoadNextRecord sends a bare :RN for whatever record follows.
     */
    public static CompletableFuture<ResponseData> LoadFirstRecord() {
        return readAndParseResponse(":RB\n");
    }
    
    public static CompletableFuture<ResponseData> LoadNextRecord() {
        return readAndParseResponse(":RN\n");
    }
    
    /**
     * The number is appended directly after :RN, so record 42 becomes ":RN42\n".
     */
    public static CompletableFuture<ResponseData> LoadSpecifiedRecord(String number) {
        return readAndParseResponse(":RN" + number + "\n");
    }

    public static CompletableFuture<ResponseData> LoadSpecifiedRecord(int number) {
        return LoadSpecifiedRecord(Integer.toString(number));
    }
    
    // Set the instrument's TMID and firmware version
    public static CompletableFuture<Void> SetTMID() {
        // Reads the serial from field 1 of the :RS reply and then the firmware from field 2 of the
        // :RV reply; because reads never fail, :RV is still sent when :RS returned nothing.
        return readAndParseResponse(":RS\n").thenCompose(response -> {
            if (response.parsed.length > 1) {
                instrumentSerial = response.parsed[1].trim();
            }
            return readAndParseResponse(":RV\n");
        }).thenAccept(response -> {
            if (response.parsed.length > 2) {
                firmwareVersion = response.parsed[2].trim();
            }

            try {
                // Numeric comparison, so "4.1" counts as newer than 4.08 and "4.07" does not; a
                // non-numeric version such as "not set" leaves hasCN false.
                hasCN = Double.parseDouble(firmwareVersion) >= 4.08;
            } catch (NumberFormatException ex) {
                hasCN = false;
            }
        }).whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                logCommandFailure(":RS/:RV", throwable);
            }
        });
    }

    // Sets the instrument's date and time using the system time of the PC
    public static CompletableFuture<Void> SetTMTimeFromPC() {
        // Writes the PC's local time as two-digit year, month, day, hour, minute and second,
        // separated by commas, right after :WT.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yy,MM,dd,HH,mm,ss");
        LocalDateTime currentTime = LocalDateTime.now();
        String strCurrentTime = currentTime.format(formatter);
        Logging.main("Issuing :WT instruction to write time...");
        // Goes through WriteComm rather than the parsed read path, and the device's reply is
        // ignored; only a failure is logged.
        return WriteComm.send(ScanComm.scannedPort, ":WT" + strCurrentTime + "\n")
                .thenAccept(response -> {
                })
                .whenComplete((ignored, throwable) -> {
                    if (throwable != null) {
                        logCommandFailure(":WT", throwable);
                    }
                });
    }

    // Retrieve the pointer table for all data sessions
    public static CompletableFuture<Void> GetPointerTable() {
        // A fresh array and an empty list on every call, so a malformed reply leaves no addresses
        // from an earlier table behind.
        pointerTable_raw = new String[16];
        sessionAddresses.clear();

        // In the :CN reply, field 1 is the index of the oldest session and fields from 3 onward
        // are the stored pointers.
        return readAndParseResponse(":CN\n").thenAccept(response -> {
            if (response.parsed.length < 4) {
                Logging.main("Pointer table response not in expected format.");
                return;
            }

            // A non-numeric field here throws inside thenAccept, which fails the returned future;
            // whenComplete then logs it under ":CN".
            int oldestSession = Integer.parseInt(response.parsed[1].trim());

            // The number of sessions to collect comes from the UI, not from the reply.
            int numSessions = MainMenuUI.appUI.getDataSessions();

            // copy pointer fields into the backing array used by callers
            int rawAddressIndex = 0;
            // Copies at most 16 pointers even if the reply carries more fields.
            for (int i = 3; i < response.parsed.length && rawAddressIndex < pointerTable_raw.length; i++, rawAddressIndex++) {
                pointerTable_raw[rawAddressIndex] = response.parsed[i];
            }

            // walk the table from the oldest session, wrapping around at the end
            int currentSessionAddress = oldestSession;
            for (int j = 0; j < numSessions; j++) {
                if (currentSessionAddress == pointerTable_raw.length) {
                    currentSessionAddress = 0;
                }

                String entry = pointerTable_raw[currentSessionAddress];
                // A reply with fewer than 16 pointers leaves null slots, and the walk stops there,
                // so the list can hold fewer entries than the UI asked for.
                if (entry == null) {
                    Logging.main("Pointer table missing entry for index " + currentSessionAddress + ".");
                    break;
                }

                int storedSessionAddress = Integer.parseInt(entry.trim());
                sessionAddresses.add(storedSessionAddress);
                currentSessionAddress++;
            }
        }).whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                logCommandFailure(":CN", throwable);
            }
        });
    }

    // Fetches the arm date of a session as a description string
    public static CompletableFuture<String> GetSessionDescription(int sessionStartPoint) {
        // Start points below 6143 are read directly; any larger value reads record 0 instead.
        int numDataRecords = 6143;

        CompletableFuture<ResponseData> responseFuture;
        if (sessionStartPoint < numDataRecords) {
            responseFuture = LoadSpecifiedRecord(sessionStartPoint);
        } else {
            responseFuture = LoadSpecifiedRecord(0);
        }

        return responseFuture.thenApply(response -> {
            // At least nine fields are needed because the description uses fields 4 through 8.
            if (response.parsed.length > 8) {
                // The date layout is field 5/field 6/field 4 @ field 7:field 8, so a reply with
                // fields 4..8 = 24,03,05,14,07 gives "03/05/24 @ 14:07".
                if (response.parsed[2].contains("1")) {
                    // Only a reply whose type field contains "1" is accepted as an arm record.
                    String strDate = response.parsed[5] + "/"
                            + response.parsed[6] + "/"
                            + response.parsed[4] + " @ "
                            + response.parsed[7] + ":"
                            + response.parsed[8];
                    return strDate;
                } else {
                    Logging.main("Read bad value when attempting to get session description string (arm date). Skipping...");
                }
            } else {
                Logging.main("Read bad value when attempting to get session description string (arm date). Skipping...");
            }
            // On a bad reply this returns the four-letter text "null", not a null reference, so
            // callers always get a string.
            return "null";
        }).whenComplete((description, throwable) -> {
            if (throwable != null) {
                logCommandFailure(":RN", throwable);
            }
        });
    }

    // Procedure to re-enable the arming mechanism after a download. Works with :CM (Tamper Monitor) and :CD (Mini TM II) commands.
    public static CompletableFuture<Void> ClearDownloadFlag() {
        CompletableFuture<Void> future;
        // TM and MTM both send :CM, MTM2 sends :CD, and any other device type completes at once
        // without sending anything.
        switch (AppUI.deviceType) {
            case TM:
                future = WriteComm.send(ScanComm.scannedPort, ":CM\n").thenRun(() -> {
                    Logging.main("Tamper Monitor can now be rearmed!");
                });
                break;
            case MTM:
                future = WriteComm.send(ScanComm.scannedPort, ":CM\n").thenRun(() -> {
                    Logging.main("Tamper Monitor can now be rearmed!");
                });
                break;
            case MTM2:
                future = WriteComm.send(ScanComm.scannedPort, ":CD\n").thenRun(() -> {
                    Logging.main("Mini TM II session cleared!");
                });
                break;
            default:
                future = CompletableFuture.completedFuture(null);
                break;
        }

        return future.whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                String command = ":CM";
                // Names the failed command with the same device mapping as the switch above, so
                // MTM2 failures are logged as :CD.
                if (MainMenuUI.appUI != null && AppUI.deviceType == AppUI.RDevice.MTM2) {
                    command = ":CD";
                }
                logCommandFailure(command, throwable);
            }
        });
    }

    /**
     * Reads the session's first record and names the default file from its fields; for MTM2
     * without CN it first asks :RB for the start address.
     */
    public static CompletableFuture<Void> SetDefaultFilename(int sessionIndex) {
        CompletableFuture<Void> future;
        switch (AppUI.deviceType) {
            case TM:
                future = LoadSpecifiedRecord(sessionIndex)
                        .thenAccept(response -> setDefaultFilenameFromResponse("TM_", response));
                break;
            case MTM:
                future = LoadSpecifiedRecord(sessionIndex)
                        .thenAccept(response -> setDefaultFilenameFromResponse("MiniTM_", response));
                break;
            case MTM2:
                if (!hasCN) {
                    future = readAndParseResponse(":RB\n").thenCompose(response -> {
                        // Only a reply containing "=DN" with at least two fields is taken as
                        // carrying the start address in field 1.
                        if (response.raw != null && response.raw.contains("=DN") && response.parsed.length > 1) {
                            try {
                                // Stored as a side effect, because a later download without CN
                                // starts from this address through selectInitialRecord.
                                currentSession = Integer.parseInt(response.parsed[1]);
                            } catch (NumberFormatException ex) {
                                Logging.main("Unable to parse Mini TM-II start address: " + response.raw);
                                // An empty response makes setDefaultFilenameFromResponse log the
                                // reply and leave defaultFilename unchanged.
                                return CompletableFuture.completedFuture(emptyResponse());
                            }
                            return LoadSpecifiedRecord(response.parsed[1]);
                        }
                        Logging.main("Error getting Mini TM-II start address!");
                        return CompletableFuture.completedFuture(emptyResponse());
                    }).thenAccept(response -> setDefaultFilenameFromResponse("MiniTM-II_", response));
                } else {
                    future = LoadSpecifiedRecord(sessionIndex)
                            .thenAccept(response -> setDefaultFilenameFromResponse("MiniTM-II_", response));
                }
                break;
            default:
                future = CompletableFuture.completedFuture(null);
                break;
        }

        return future.whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                logCommandFailure("SetDefaultFilename", throwable);
            }
        });
    }

    // Builds the JSON filename from the test site address or a custom name, flagging names with illegal characters
    public static void DetermineFileName() {
        String JSON_name = null;
        String testSite = null;
        // Letters, digits, hyphen, underscore, period, whitespace and comma are allowed; an empty
        // string also matches because of the star.
        Pattern acceptableFilenameChars = Pattern.compile("[a-zA-Z0-9\\-\\_\\.\\s\\,]*");

        // first line of the test site info
        String testSiteArray[] = AppUI.txtTestSiteInfo.getText().split("\\r?\\n");
        // Splitting always yields at least one element, so index 0 exists even when the text box
        // is empty.
        testSite = testSiteArray[0];
        // Strips newline, carriage return and plus characters before the name is checked.
        testSite = testSite.replaceAll("[\\n\\r+]", ""); // remove \n, \r and + from testSite string

        // determine if file name is street address or custom string:
        if (MainMenuUI.appUI.chkUseStreetAddressForFilename.isSelected() && AppUI.txtTestSiteInfo.getText().length() > 0) {
            // The test-site branch runs only when the checkbox is ticked and the text is not
            // empty; otherwise the custom name is used.
            Matcher patternMatcher = acceptableFilenameChars.matcher(testSite);
            if (!patternMatcher.matches()) { // check filename string for illegal chars
                // A disallowed character flags the name as invalid and falls back to the default
                // filename.
                MainMenuUI.appUI.invalidFilename = true;
                JSON_name = InitDirs.dataDir + File.separator + TMProtocol.defaultFilename + ".json";
            } else {
                // remove trailing periods and spaces
                while (testSite.endsWith(".") || testSite.endsWith(" ")) {
                    // Trailing periods and spaces are dropped, so "Site 4. " becomes "Site 4".
                    testSite = testSite.substring(0, testSite.length() - 1);
                }
                JSON_name = InitDirs.dataDir + File.separator + testSite + ".json";
                MainMenuUI.appUI.invalidFilename = false;
            }
        } else {
            // Also reached when the checkbox is ticked but the test site text is empty.
            Matcher patternMatcher = acceptableFilenameChars.matcher(MainMenuUI.appUI.txtNewFileName.getText());
            if (!patternMatcher.matches()) { // check filename string for illegal chars
                MainMenuUI.appUI.invalidFilename = true;
                JSON_name = InitDirs.dataDir + File.separator + TMProtocol.defaultFilename + ".json";
            } else {
                if (MainMenuUI.appUI.txtNewFileName.getText().length() > 0) {
                    // remove trailing periods and spaces
                    while (MainMenuUI.appUI.txtNewFileName.getText().endsWith(".") || MainMenuUI.appUI.txtNewFileName.getText().endsWith(" ")) {
                        // The trimmed name is written back into the text field, so the UI shows
                        // what will be used.
                        MainMenuUI.appUI.txtNewFileName.setText(MainMenuUI.appUI.txtNewFileName.getText().substring(0, MainMenuUI.appUI.txtNewFileName.getText().length() - 1));
                    }
                    JSON_name = InitDirs.dataDir + File.separator + MainMenuUI.appUI.txtNewFileName.getText() + ".json";
                    MainMenuUI.appUI.invalidFilename = false;
                } else {
                    // An empty custom name falls back to the default filename without being
                    // flagged invalid.
                    JSON_name = InitDirs.dataDir + File.separator + TMProtocol.defaultFilename + ".json";
                    MainMenuUI.appUI.invalidFilename = false;
                }
            }
        }

        TMProtocol.filenameJSON = JSON_name;
    }

    // Handles downloading the data from the desired session
    public static CompletableFuture<Boolean> DownloadTMSessionToRAM() {
        // Completes with false when the download is aborted and true once the end record is
        // stored.
        return downloadSessionAsync().whenComplete((result, throwable) -> {
            if (throwable != null) {
                logCommandFailure("DownloadTMSessionToRAM", throwable);
            }
        });
    }

    private static CompletableFuture<Boolean> downloadSessionAsync() {
        // Record numbers wrap to 0 after 6043; the same attempt limit caps both consecutive blank
        // replies and re-reads of an out-of-order record.
        int numDataRecords = 6043;
        int maxNumReReadAttempts = 5;
        DateTimeFormatter dateTimeDisplay = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm");

        // The list object is reused if it exists, so anything holding a reference to it sees the
        // new session.
        if (TMProtocol.tmSession != null) {
            TMProtocol.tmSession.clear();
        } else {
            TMProtocol.tmSession = new LinkedList<>();
        }
        // The counter is static, so it is reset here so blanks from an earlier download do not
        // count.
        blankReads = 0;

        return selectInitialRecord().thenCompose(initialRecord -> {
            // An empty first reply aborts with false and leaves tmSession empty.
            if (initialRecord.parsed.length <= 1) {
                Logging.main("Session pointer pointing to null record. Aborting download.");
                return CompletableFuture.completedFuture(false);
            }

            updateStartMetadata(initialRecord, dateTimeDisplay);

            // When the first record is already type "2" it supplies the end time too, and
            // readRemainingRecords returns true without any further reads.
            if ("2".equals(initialRecord.getRecordType())) {
                updateEndMetadata(initialRecord, dateTimeDisplay);
            }

            appendRecord(initialRecord);
            return readRemainingRecords(initialRecord, dateTimeDisplay, maxNumReReadAttempts, numDataRecords);
        });
    }

    /**
     * TM and MTM start at :RB; MTM2 with CN reads the pointer-table address at index
     * currentSession, and without CN reads currentSession itself as an address.
     */
    private static CompletableFuture<ResponseData> selectInitialRecord() {
        switch (AppUI.deviceType) {
            case TM:
            case MTM:
                return LoadFirstRecord();
            case MTM2:
                if (hasCN) {
                    // An index outside the list gives an empty response, which makes the caller
                    // abort the download.
                    if (!sessionAddresses.isEmpty() && currentSession < sessionAddresses.size()) {
                        return LoadSpecifiedRecord(sessionAddresses.get(currentSession));
                    }
                    Logging.main("No session addresses available for Mini TM-II download.");
                    return CompletableFuture.completedFuture(emptyResponse());
                }
                return LoadSpecifiedRecord(currentSession);
            default:
                return CompletableFuture.completedFuture(emptyResponse());
        }
    }

    private static CompletableFuture<Boolean> readRemainingRecords(ResponseData previousRecord,
            DateTimeFormatter displayFormatter,
            int maxReReadAttempts,
            int totalRecords) {
        // Recursion ends at a type "2" record, or in handleNextRecord once the device stops
        // answering. Each non-final record chains another asynchronous read.
        if ("2".equals(previousRecord.getRecordType())) {
            return CompletableFuture.completedFuture(true);
        }

        // The expected number is worked out before the read so the reply can be checked against
        // it.
        int expectedRecord = computeNextRecordNumber(previousRecord.getRecordNumber(), totalRecords);
        return LoadNextRecord().thenCompose(nextRecord -> handleNextRecord(previousRecord,
                nextRecord,
                expectedRecord,
                displayFormatter,
                maxReReadAttempts,
                totalRecords));
    }

    private static CompletableFuture<Boolean> handleNextRecord(ResponseData previousRecord,
            ResponseData candidate,
            int expectedRecord,
            DateTimeFormatter displayFormatter,
            int maxReReadAttempts,
            int totalRecords) {
        // Blank replies are skipped, and the next read is compared against the same previous
        // record. A device that returns more blanks in a row than the re-read attempts has stopped
        // answering, and the download ends unfinished.
        if (candidate.parsed.length <= 1) {
            // Pre-increment: with five attempts, five blanks in a row are skipped and the sixth
            // aborts.
            if (++blankReads > maxReReadAttempts) {
                Logging.main("No answer from the device. Aborting download.");
                return CompletableFuture.completedFuture(false);
            }
            Logging.main("Null record found in session. Skipping.");
            return readRemainingRecords(previousRecord, displayFormatter, maxReReadAttempts, totalRecords);
        }
        // Any reply with fields resets the run of blanks.
        blankReads = 0;

        // Shows the record number as the device sent it, before any sequence check.
        MainMenuUI.appUI.displayProgressLabel("Reading Record #" + candidate.parsed[1] + "...");

        // Attempts start at 1, so a mismatched record can be re-requested up to maxReReadAttempts
        // times.
        return ensureSequentialRecord(candidate, expectedRecord, 1, maxReReadAttempts)
                                .thenCompose(resolved -> {
                    if ("2".equals(resolved.getRecordType())) {
                        updateEndMetadata(resolved, displayFormatter);
                    }

                    appendRecord(resolved);
                    return readRemainingRecords(resolved,
                            displayFormatter,
                            maxReReadAttempts,
                            totalRecords);
                });
    }

    private static CompletableFuture<ResponseData> ensureSequentialRecord(ResponseData data,
            int expectedRecord,
            int attempt,
            int maxAttempts) {
        // An unknown expected number, from a previous record with no numeric field, skips the
        // check.
        if (expectedRecord < 0) {
            return CompletableFuture.completedFuture(data);
        }

        int actualRecord = data.getRecordNumber();
        // Example: expecting 100 but receiving 102 sends ":RN100" up to five times; after that the
        // last reply is accepted as it is.
        if (actualRecord != expectedRecord && attempt <= maxAttempts) {
            Logging.main("Re-reading sample #" + expectedRecord);
            return LoadSpecifiedRecord(expectedRecord)
                    .thenCompose(next -> ensureSequentialRecord(next, expectedRecord, attempt + 1, maxAttempts));
        }

        return CompletableFuture.completedFuture(data);
    }

    /**
     * Examples: 41 gives 42, 6043 or more gives 0, and -1 stays -1.
     */
    private static int computeNextRecordNumber(int currentRecordNumber, int totalRecords) {
        if (currentRecordNumber < 0) {
            return -1;
        }
        if (currentRecordNumber >= totalRecords) {
            return 0;
        }
        return currentRecordNumber + 1;
    }

    private static void appendRecord(ResponseData data) {
        // Stores the split fields, not the raw text.
        TMProtocol.tmSession.add(data.parsed);
    }

    /**
     * Needs ten fields: field 4 is a two-digit year added to 2000, then month, day, hour, minute
     * and second in fields 5 to 9.
     */
    private static void updateStartMetadata(ResponseData data, DateTimeFormatter displayFormatter) {
        if (data.parsed.length < 10) {
            return;
        }
        try {
            int baseYear = 2000 + Integer.parseInt(data.parsed[4]);
            LocalDateTime startDateTime = LocalDateTime.of(baseYear,
                    Integer.parseInt(data.parsed[5]),
                    Integer.parseInt(data.parsed[6]),
                    Integer.parseInt(data.parsed[7]),
                    Integer.parseInt(data.parsed[8]),
                    Integer.parseInt(data.parsed[9]));
            // Formatted as month-day-four-digit year then hour:minute; seconds are read but not
            // shown.
            TMProtocol.strStartDateTime = displayFormatter.format(startDateTime);
        } catch (NumberFormatException ex) {
            Logging.main("Failed to parse start timestamp from response: " + data.raw);
        }
    }

    /**
     * Uses the same field layout as updateStartMetadata but fills the end time, and is called only
     * for type "2" records.
     */
    private static void updateEndMetadata(ResponseData data, DateTimeFormatter displayFormatter) {
        if (data.parsed.length < 10) {
            return;
        }
        try {
            int baseYear = 2000 + Integer.parseInt(data.parsed[4]);
            LocalDateTime endDateTime = LocalDateTime.of(baseYear,
                    Integer.parseInt(data.parsed[5]),
                    Integer.parseInt(data.parsed[6]),
                    Integer.parseInt(data.parsed[7]),
                    Integer.parseInt(data.parsed[8]),
                    Integer.parseInt(data.parsed[9]));
            TMProtocol.strEndDateTime = displayFormatter.format(endDateTime);
        } catch (NumberFormatException ex) {
            Logging.main("Failed to parse end timestamp from response: " + data.raw);
        }
    }

    /**
     * Removes newlines, carriage returns and plus signs and then splits on commas, so "A,12,3\r\n"
     * becomes fields A, 12 and 3.
     */
    private static CompletableFuture<ResponseData> readAndParseResponse(String command) {
        return sendAndAwait(command)
                .thenApply(response -> {
                    if (response == null) {
                        return emptyResponse();
                    }
                    String sanitized = response.replaceAll("[\\n\\r+]", "");
                    String[] parsed = sanitized.split(",");
                    // Published to the shared fields only for a real reply; the empty path goes
                    // through emptyResponse instead.
                    DeviceResponse = sanitized;
                    DeviceResponse_parsed = parsed;
                    return new ResponseData(sanitized, parsed);
                })
                .exceptionally(throwable -> {
                    logCommandFailure(command, throwable);
                    return emptyResponse();
                });
    }

    private static CompletableFuture<String> sendAndAwait(String command) {
        // Errors are logged and then replaced with a null reply, which readAndParseResponse turns
        // into an empty response.
        return SerialCommandExecutor.send(ScanComm.scannedPort, command, 19)
                .whenComplete((response, throwable) -> {
                    if (throwable != null) {
                        logCommandError(command, throwable);
                    }
                })
                .exceptionally(throwable -> null);
    }

    /**
     * Also clears the shared reply fields so they do not keep data from an earlier command.
     */
    private static ResponseData emptyResponse() {
        DeviceResponse = null;
        DeviceResponse_parsed = new String[0];
        return new ResponseData(null, DeviceResponse_parsed);
    }

    private static void logCommandError(String command, Throwable throwable) {
        if (throwable == null) {
            return;
        }
        // Unwraps a CompletionException so the log shows the underlying cause.
        Throwable cause = throwable instanceof CompletionException && throwable.getCause() != null
                ? throwable.getCause()
                : throwable;
        // Cancellations get a one-line message; every other cause is logged with its full stack
        // trace.
        if (cause instanceof CancellationException) {
            Logging.main("Command " + command.trim() + " cancelled: " + cause.getMessage());
        } else {
            StringWriter swEx = new StringWriter();
            cause.printStackTrace(new PrintWriter(swEx));
            Logging.main(swEx.toString());
        }
    }

    /**
     * Generic and returns null so it fits any exceptionally handler; each caller here ignores the
     * result.
     */
    private static <T> T logCommandFailure(String command, Throwable throwable) {
        logCommandError(command, throwable);
        return null;
    }

    private static void setDefaultFilenameFromResponse(String prefix, ResponseData response) {
        if (response.parsed.length > 6) {
            // Field order 5, 6, 4 follows the description layout; prefix "TM_", serial 1234 and
            // fields 4 to 6 of 11, 22, 33 give "TM_1234_223311".
            TMProtocol.defaultFilename = prefix + TMProtocol.instrumentSerial + "_" + response.parsed[5] + response.parsed[6] + response.parsed[4];
        } else {
            Logging.main("Unable to determine default filename from response: " + response.raw);
        }
    }

}
