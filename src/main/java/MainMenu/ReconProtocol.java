package MainMenu;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * The radon family's side of the serial protocol (Recon CRM, CRM+ and RPM), the twin of
 * TMProtocol: every command goes through SerialCommandExecutor on ScanComm.scannedPort and each
 * reply is one line of comma-separated fields.
 */
class ReconProtocol {

    // Instrument metadata
    public static String instrumentSerial = "not set";
    public static String firmwareVersion = "not set";
    public static String calibrationDate = "not set";
    public static String strConnectedReconCF1 = "not set";
    public static String strConnectedReconCF2 = "not set";

    // Sessions and the downloaded one (H..Z)
    public static int numSessions;
    public static int numRecords;
    public static LinkedList<LinkedList<String[]>> sessions = new LinkedList<>();
    public static LinkedList<String[]> reconSession = new LinkedList<>();
    public static String strStartDateTime = "not set";
    public static String strEndDateTime = "not set";
    public static int currentSession;

    private static final DateTimeFormatter START_END_FORMAT = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm");
    private static final DateTimeFormatter DESCRIPTION_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yy @ HH:mm");

    /** Sends one command and returns its reply split on commas, without the line ending. */
    public static String[] SendCommand(String command) throws Exception {
        String reply = SerialCommandExecutor.send(ScanComm.scannedPort, command, 0).get(15, TimeUnit.SECONDS);
        if (reply == null) {
            throw new IllegalStateException("No reply to " + command.trim());
        }
        return reply.replaceAll("[\\r\\n]", "").split(",");
    }

    /** Sends a command whose reply is =XX,OK, and fails when the device answers otherwise. */
    public static void SendConfirmedCommand(String command) throws Exception {
        String[] reply = SendCommand(command);
        if (reply.length < 2 || !reply[1].trim().equals("OK")) {
            throw new IllegalStateException("Device refused " + command.trim() + ": " + String.join(",", reply));
        }
    }

    /** :RD, the complete sessions and the records in memory (both families). */
    public static void ReadSessionCount() throws Exception {
        String[] reply = SendCommand(":RD\n");
        numSessions = Integer.parseInt(reply[1].trim());
        numRecords = Integer.parseInt(reply[2].trim());
    }

    /** :RS serial, :RC calibration factors and date. */
    public static void ReadInstrumentInfo() throws Exception {
        instrumentSerial = SendCommand(":RS\n")[1].trim();
        String[] calibration = SendCommand(":RC\n");
        strConnectedReconCF1 = calibration[1].trim();
        strConnectedReconCF2 = calibration[2].trim();
        calibrationDate = calibration[3].trim();
    }

    /** Reads count records from the start of memory (:RB, then :RN), showing progress. */
    public static LinkedList<String[]> ReadMemory(int count) throws Exception {
        LinkedList<String[]> memory = new LinkedList<>();
        for (int i = 0; i < count; i++) {
            memory.add(SendCommand(i == 0 ? ":RB\n" : ":RN\n"));
            if (i % 25 == 0) {
                MainMenuUI.appUI.displayProgressLabel("Reading Record #" + i + " of " + count + "...");
            }
        }
        return memory;
    }

    /** Reads the memory and splits it into its sessions, each from its H to its Z record. */
    public static void LoadSessions() throws Exception {
        ReadSessionCount();
        sessions.clear();
        LinkedList<String[]> current = null;
        for (String[] record : ReadMemory(numRecords)) {
            String flag = record.length > 2 ? record[2].trim() : "";
            if (flag.equals("H")) {
                current = new LinkedList<>();
            }
            if (current != null) {
                current.add(record);
                if (flag.equals("Z")) {
                    sessions.add(current);
                    current = null;
                }
            }
        }
    }

    /** The first record of a session with the given flag, or null. */
    private static String[] findRecord(LinkedList<String[]> session, String flag) {
        for (String[] record : session) {
            if (record.length > 8 && record[2].trim().equals(flag)) {
                return record;
            }
        }
        return null;
    }

    private static LocalDateTime recordTime(String[] record) {
        return LocalDateTime.of(2000 + Integer.parseInt(record[3].trim()), Integer.parseInt(record[4].trim()),
                Integer.parseInt(record[5].trim()), Integer.parseInt(record[6].trim()),
                Integer.parseInt(record[7].trim()), Integer.parseInt(record[8].trim()));
    }

    /** The combo's text for a session: its number and the time of its S record. */
    public static String SessionDescription(int session) {
        String[] start = findRecord(sessions.get(session), "S");
        return "Session " + (session + 1) + (start != null ? ": " + DESCRIPTION_FORMAT.format(recordTime(start)) : "");
    }

    /** prefix + serial + "_" + MMddyy of the session's S record, as RecoverFile names files. */
    public static String defaultFilename(int session) {
        String name = RecoverFile.getFilenamePrefix(AppUI.deviceType) + instrumentSerial;
        String[] start = session < sessions.size() ? findRecord(sessions.get(session), "S") : null;
        if (start != null) {
            name += "_" + start[4].trim() + start[5].trim() + start[3].trim();
        }
        return name;
    }

    /**
     * Reads the memory again and keeps the chosen session in reconSession. Each W, S, I and E
     * record goes through the count limiter when it is on; otherwise its two flag fields are
     * appended as false,false.
     */
    public static boolean DownloadSession() throws Exception {
        LoadSessions();
        if (currentSession < 0 || currentSession >= sessions.size()) {
            Logging.main("ReconProtocol: no session " + currentSession + " to download.");
            return false;
        }
        reconSession = new LinkedList<>();
        MainMenuUI.appUI.LastCount_Ch1 = 0;
        MainMenuUI.appUI.LastCount_Ch2 = 0;
        for (String[] record : sessions.get(currentSession)) {
            String flag = record[2].trim();
            if (flag.equals("W") || flag.equals("S") || flag.equals("I") || flag.equals("E")) {
                if (AppUI.countLimiter) {
                    record = CountLimiter.main(record);
                } else {
                    String[] flagged = java.util.Arrays.copyOf(record, record.length + 2);
                    flagged[record.length] = "false";
                    flagged[record.length + 1] = "false";
                    record = flagged;
                }
            }
            reconSession.add(record);
        }
        String[] start = findRecord(reconSession, "S");
        String[] end = findRecord(reconSession, "E");
        strStartDateTime = start != null ? START_END_FORMAT.format(recordTime(start)) : "not set";
        strEndDateTime = end != null ? START_END_FORMAT.format(recordTime(end)) : "not set";
        return true;
    }

    /** Sets the device clock to the PC's, with the :WT form TMProtocol sends. */
    public static void SetTimeFromPC() throws Exception {
        SendConfirmedCommand(":WT" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yy,MM,dd,HH,mm,ss")) + "\n");
    }
}
