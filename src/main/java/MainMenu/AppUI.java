/*
 * Base of the main window and the state the whole program shares: the window's components (the
 * subclass lays them out), the connected device type, the date formats and every setting. The
 * settings are kept in AppUI.properties in the program's folder, one key per setting named as its
 * field; the defaults are the field initialisers below.
 */
package MainMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Settings and device state are static, so any class can read them without an instance. The
 * components are instance fields that the subclass creates, and other classes reach them through
 * MainMenuUI.appUI.
 */
public abstract class AppUI extends JFrame {

    /**
     * The device families. deviceType starts as NONE, and isTamperFamily splits the families into
     * TMProtocol users (TM, MTM, MTM2) and ReconProtocol users.
     */
    public enum RDevice {
        NONE("None"), RECON("Recon CRM"), RECONPLUS("Recon CRM+"), RPM("RPM"),
        TM("Tamper Monitor"), MTM("Mini Tamper Monitor"), MTM2("Mini TM-II"), CWLM("CWLM");

        private final String name;

        RDevice(String name) {
            this.name = name;
        }

        /**
         * The text used in status messages such as "Found ...".
         */
        public String displayName() {
            return name;
        }
    }

    public static final String version = "v.1.0.0";
    /**
     * The platform's line separator, which AllDataDump and other writers put between records.
     */
    public static final String newline = System.getProperty("line.separator");

    /**
     * Read by isTamperFamily and by CreateGraph to choose the protocol class and the record type.
     */
    public static RDevice deviceType = RDevice.NONE;
    /**
     * CloseFile rewrites the loaded test only while this is true, and clears it after writing.
     */
    public static boolean rewriteDataFile = false;
    // Polled by RecoverFile while the TestDetails dialog is open, so it must be volatile
    public static volatile boolean recoveringDataFile = false;
    public static String lastSentCommand;
    /**
     * Set through applyWeatherLocation, which turns null into "", so these are never null.
     */
    public static String strWeatherReportLocation = "";
    public static String strWeatherReportFormattedLocation = "";

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * CreateGraph.hourMillis parses the hourly rows' date/time column with this pattern:
     * month/day/year and a 24-hour time.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    public static final SimpleDateFormat niceDateFormat = new SimpleDateFormat("EEE MMM dd, yyyy h:mm a");
    public static final SimpleDateFormat dateFormatStartEndTime = new SimpleDateFormat("MM-dd-yyyy HH:mm");

    // Settings (AppUI.properties)
    public static String unitType = "US";
    /**
     * Every field in this block is loaded and saved only if its name is listed in SETTINGS, and
     * the name is also its key in the properties file. The field's type decides how setSetting
     * parses the stored text.
     */
    public static String strUnitsRPM = "WL";
    /**
     * Config offers 0 to 10, but a value loaded from the file may be any int.
     */
    public static int tiltSensitivity = 5;
    public static boolean countLimiter = true;
    public static boolean excludeFirst4Hours = true;
    public static boolean boolUseTwoChambers = false;
    public static boolean showDepInfXLSXReport = true;
    public static boolean boolShowXLSHighlights = true;
    /**
     * An int and not a boolean: 1 is written when the signature box is checked and 0 when it is
     * not, and the checkbox reads "1" as checked.
     */
    public static int displaySig = 1;
    public static boolean displayLogo = true;
    public static boolean highlightAverage = true;
    public static boolean photodiodeFailureRecovery = true;
    /**
     * Stored in the file as "Letter" or "A4" through pageSizeName.
     */
    public static PDRectangle pageSizePDF = PDRectangle.LETTER;
    public static int intPDFMarginTop = 40;
    public static int intPDFMarginBottom = 40;
    public static int intPDFMarginSide = 40;
    public static int intPDFHeadingFontSize = 14;
    public static int intPDFFooterFontSize = 8;
    public static int intPDFBannerFontSize = 18;
    public static int intPDFPrimaryFontSize = 10;
    /**
     * Colours are kept as text and are not checked when set.
     */
    public static String strPDFBannerFontColor = "#FFFFFF";
    public static String strPDFPrimaryFontColor = "#000000";
    public static String strPDFHourlyDetailedFontColor = "#000000";
    public static String strPDFHourlyExcludedFontColor = "#999999";
    public static String strPDFHighlightColor = "#FFFF99";
    public static String strPDFLineColor = "#1F4E79";
    public static String strPDFBackgroundColor = "#FFFFFF";
    /**
     * "Date/Time" makes CreateGraph use epoch-millisecond x values on a DateAxis, and any other
     * value gives hours.
     */
    public static String strChartXAxisUnits = "Hours";
    public static String strChartFractionDigitsTemperatureUS = "1";
    public static String strChartFractionDigitsTemperatureSI = "1";
    public static String strChartFractionDigitsPressureUS = "2";
    public static String strChartFractionDigitsPressureSI = "0";
    public static String strChartFractionDigitsHumidity = "0";
    public static String strCompanyName = "";
    public static String strCompanyAddress1 = "";
    public static String strCompanyAddress2 = "";
    public static String strCompanyAddress3 = "";
    /**
     * Date and hour patterns are stored as typed, without any check.
     */
    public static String strReportDateFormat = "MM/dd/yyyy";
    public static String strReportHourFormat = "MM/dd HH:mm";
    public static String strCustomReportText = "";
    public static int intChartWidth = 530;
    public static int intChartHeight = 260;
    public static String strChartGrouping = "Separate";
    public static String strLogoImagePath = "";
    public static String strSignatureImagePath = "";

    /** Every setting kept in the properties file, by field name. */
    public static final String[] SETTINGS = {
        "unitType", "strUnitsRPM", "tiltSensitivity", "countLimiter", "excludeFirst4Hours",
        "boolUseTwoChambers", "showDepInfXLSXReport", "boolShowXLSHighlights", "displaySig",
        "displayLogo", "highlightAverage", "photodiodeFailureRecovery", "pageSizePDF",
        "intPDFMarginTop", "intPDFMarginBottom", "intPDFMarginSide", "intPDFHeadingFontSize",
        "intPDFFooterFontSize", "intPDFBannerFontSize", "intPDFPrimaryFontSize",
        "strPDFBannerFontColor", "strPDFPrimaryFontColor", "strPDFHourlyDetailedFontColor",
        "strPDFHourlyExcludedFontColor", "strPDFHighlightColor", "strPDFLineColor",
        "strPDFBackgroundColor", "strChartXAxisUnits", "strChartFractionDigitsTemperatureUS",
        "strChartFractionDigitsTemperatureSI", "strChartFractionDigitsPressureUS",
        "strChartFractionDigitsPressureSI", "strChartFractionDigitsHumidity", "strCompanyName",
        "strCompanyAddress1", "strCompanyAddress2", "strCompanyAddress3", "strReportDateFormat",
        "strReportHourFormat", "strCustomReportText", "intChartWidth", "intChartHeight",
        "strChartGrouping", "strLogoImagePath", "strSignatureImagePath"
    };

    // Counts of the last record seen by the count limiter
    public long LastCount_Ch1 = 0;
    public long LastCount_Ch2 = 0;
    public boolean invalidFilename = false;

    // Components; LegacyUI creates and lays them out
    public JButton btnCloseProgram, btnConnect, btnConfig, btnAllDataDump, btnOpenSavedFile,
            btnSyncTime, btnDisplaySettings, btnDownloadSession, btnExport, btnEraseReconData,
            btnGeneratePDF, btnMainImages, btnClearTamperFlag, btnOpenPDF, btnClearMemory;
    // Never laid out by LegacyUI; its constructor only hides it
    public JButton btnClearSession = new JButton("Clear Session");
    /**
     * CreateGraph sets lblFinalAvg, and FlagForm shows limiterLabel only while countLimiter is
     * off.
     */
    public JLabel lblRadonScoutQuickCal, lblSystemConsole, lblReconSN, lblFirmwareVersion,
            lblDataSessions, lblTestSiteInfo, lblCustomerInfo, lblLocation, lblLoadedFile,
            lblLoadedFileName, lblFinalAvg, limiterLabel, lblVersion, lblWeatherReportLocation;
    public JScrollPane jScrollPane1, jScrollPane2;
    /**
     * ConnectWorker fills it with one description per session in device order, so the selected
     * index is the session number that RefreshDefaultFileName uses.
     */
    public JComboBox<String> cboSessionSelect;
    public JTextField txtNewFileName;
    public JCheckBox chkUseStreetAddressForFilename;
    public static JTextArea txtCustomerInfo, txtTestSiteInfo;
    public static JTextField txtLocation, txtWeatherReportLocation;
    // Deployment details that this window does not show; downloads read them
    public static JTextField txtMainProtocol = new JTextField(), txtMainTampering = new JTextField(),
            txtMainWeather = new JTextField(), txtMainMitigation = new JTextField(),
            txtMainComment = new JTextField(), txtMainDeployedBy = new JTextField(),
            txtMainRetrievedBy = new JTextField(), txtMainAnalyzedBy = new JTextField();

    static File settingsFile() {
        // Built again on each call from InitDirs.baseDir, so it follows any later change of that
        // folder.
        return new File(InitDirs.baseDir, "AppUI.properties");
    }

    /** Reads the settings file; a setting it lacks keeps its default. */
    public static void loadSettings() {
        File file = settingsFile();
        // With no file every field keeps its initialiser, and nothing is logged.
        if (!file.exists()) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
            // Only names in SETTINGS are read, so other keys in the file are ignored, and a
            // missing key leaves its field unchanged.
            for (String name : SETTINGS) {
                String value = props.getProperty(name);
                if (value != null) {
                    setSetting(name, value);
                }
            }
        } catch (IOException | ReflectiveOperationException | IllegalArgumentException ex) {
            // One bad value, such as "abc" for an int, ends the loop. Settings before it in
            // SETTINGS keep their loaded values, and those after it keep their defaults.
            Logging.main("ERROR: Unable to load settings: " + ex);
        }
    }

    /** Writes every setting to the settings file. */
    public static void saveSettings() {
        Properties props = new Properties();
        // FileOutputStream empties an existing file on opening, and the properties are written
        // only after every field has been read.
        try (OutputStream out = new FileOutputStream(settingsFile())) {
            for (String name : SETTINGS) {
                Object value = AppUI.class.getField(name).get(null);
                // Booleans print as "true" or "false", ints as decimal digits, and the page size
                // as its name, which are the same forms setSetting reads back.
                props.setProperty(name, value instanceof PDRectangle ? pageSizeName((PDRectangle) value) : String.valueOf(value));
            }
            props.store(out, "RDT settings");
        } catch (IOException | ReflectiveOperationException ex) {
            Logging.main("ERROR: Unable to save settings: " + ex);
        }
    }

    /** Sets one setting from its text form, by the type of its field. */
    public static void setSetting(String name, String value) throws ReflectiveOperationException {
        // An unknown or non-public name throws NoSuchFieldException, which is a
        // ReflectiveOperationException.
        Field field = AppUI.class.getField(name);
        Class<?> type = field.getType();
        if (type == int.class) {
            // Trimmed first, so " 12 " gives 12. "12.5" throws NumberFormatException.
            field.setInt(null, Integer.parseInt(value.trim()));
        } else if (type == boolean.class) {
            // "TRUE" gives true, but "1" or "yes" gives false.
            field.setBoolean(null, Boolean.parseBoolean(value.trim()));
        } else if (type == PDRectangle.class) {
            // "a4" gives A4, and any other text, such as "Legal", gives LETTER.
            field.set(null, "A4".equalsIgnoreCase(value.trim()) ? PDRectangle.A4 : PDRectangle.LETTER);
        } else {
            // String fields keep the text untrimmed.
            field.set(null, value);
        }
    }

    public static String pageSizeName(PDRectangle size) {
        // Compares by identity, so only the PDRectangle.A4 constant itself is named "A4", and
        // everything else is "Letter".
        return size == PDRectangle.A4 ? "A4" : "Letter";
    }

    /** Number of complete data sessions the connected device reported. */
    public int getDataSessions() {
        // Set by ConnectWorker from ReconProtocol.numSessions.
        return dataSessions;
    }

    protected int dataSessions = 0;

    /** Shows a progress message on the status line. */
    public void displayProgressLabel(String text) {
        // invokeLater lets worker threads call this. The text changes once the event thread has
        // handled earlier events.
        SwingUtilities.invokeLater(() -> lblSystemConsole.setText(text));
    }

    public void EnableFileNaming(boolean enable) {
        // Both enabled and visible are switched together, for the name field and for the checkbox.
        txtNewFileName.setEnabled(enable);
        txtNewFileName.setVisible(enable);
        chkUseStreetAddressForFilename.setEnabled(enable);
        chkUseStreetAddressForFilename.setVisible(enable);
    }

    /** Puts the default file name of the chosen session in the file name field. */
    public void RefreshDefaultFileName() {
        int session = cboSessionSelect.getSelectedIndex();
        // The index is -1 when the combo is empty or nothing is selected.
        if (session < 0) {
            return;
        }
        if (isTamperFamily()) {
            // With the pointer table read and the index inside it, the session's address is used:
            // index 2 of three addresses uses sessionAddresses.get(2). Otherwise the current
            // session is used.
            int start = TMProtocol.hasCN && session < TMProtocol.sessionAddresses.size()
                    ? TMProtocol.sessionAddresses.get(session) : TMProtocol.currentSession;
            // The name arrives through a future. The field is filled on the event thread after it
            // completes, using TMProtocol.defaultFilename as it stands then.
            TMProtocol.SetDefaultFilename(start).thenRun(() ->
                    SwingUtilities.invokeLater(() -> txtNewFileName.setText(TMProtocol.defaultFilename)));
        } else {
            // For the radon family the default name is computed at once from the session index.
            txtNewFileName.setText(ReconProtocol.defaultFilename(session));
        }
    }

    public static boolean isTamperFamily() {
        return deviceType == RDevice.TM || deviceType == RDevice.MTM || deviceType == RDevice.MTM2;
    }

    /** Asks before overwriting; true means go on. */
    public boolean ShowFileExistsOptionPane(String fileName) {
        // A new file needs no prompt. Closing the dialog is not YES, so it also stops the write.
        if (!new File(fileName).exists()) {
            return true;
        }
        return JOptionPane.showConfirmDialog(this, "The file " + fileName + " already exists.\nOverwrite it?",
                "File Exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /** Rewrites the loaded test when its details were edited, so the edits are kept. */
    public void CloseFile() {
        // Nothing happens unless a file is loaded and its details were edited.
        if (LoadSavedFile.strOpenFileName == null || !rewriteDataFile) {
            return;
        }
        LinkedList<String[]> records = new LinkedList<>();
        for (String line : LoadSavedFile.fileBuffer) {
            // String.split drops trailing empty fields, so "a,b,," becomes two fields.
            records.add(line.split(","));
        }
        CreateJSONData.main(records, LoadSavedFile.strOpenFileName, false, true);
        // Cleared after the write, so a second close does not write the file again.
        rewriteDataFile = false;
        Logging.main("Saved the edited details to " + LoadSavedFile.strOpenFileName);
    }

    /**
     * The two arrays run in parallel: the chosen format's index picks both the extension and the
     * Export case.
     */
    private static final String[] EXPORT_FORMATS = {"XLS", "CSV", "Text", "XLSX Report"};
    private static final String[] EXPORT_EXTENSIONS = {"xls", "csv", "txt", "xlsx"};

    /** Asks for a format and a file, then exports the loaded test to it. */
    public void ShowExportDialog(String loadedFile) {
        Object format = JOptionPane.showInputDialog(this, "Export the loaded test as:", "Export",
                JOptionPane.QUESTION_MESSAGE, null, EXPORT_FORMATS, EXPORT_FORMATS[0]);
        // null means the format dialog was cancelled.
        if (format == null) {
            return;
        }
        int index = Arrays.asList(EXPORT_FORMATS).indexOf(format);
        // The extension is cut only when a dot follows the first character: "test.json" gives
        // "test", and ".hidden" stays whole.
        String base = loadedFile.substring(0, loadedFile.lastIndexOf('.') > 0 ? loadedFile.lastIndexOf('.') : loadedFile.length());
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(format + " files", EXPORT_EXTENSIONS[index]));
        // Suggests, for example, "test.xlsx" for XLSX Report. The chooser does not force that
        // extension on the name the user picks.
        chooser.setSelectedFile(new File(base + "." + EXPORT_EXTENSIONS[index]));
        // Cancelling the chooser or declining the overwrite ends the export without writing.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION || !ShowFileExistsOptionPane(chooser.getSelectedFile().getPath())) {
            return;
        }
        File output = chooser.getSelectedFile();
        try {
            Export(index, output);
            displayProgressLabel("Exported to " + output);
        } catch (Exception ex) {
            Logging.main("ERROR: Export to " + output + " failed: " + ex);
            JOptionPane.showMessageDialog(this, "Unable to export: " + ex.getMessage(), "Export", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Runs the DataExporter call of the format: 0 XLS, 1 CSV, 2 text, 3 XLSX report. */
    static void Export(int format, File output) throws Exception {
        // The default case handles 3 and any other index.
        switch (format) {
            case 0:
                DataExporter.exportXLS(output);
                break;
            case 1:
                DataExporter.exportCSV(output);
                break;
            case 2:
                DataExporter.exportRRMText(output);
                break;
            default:
                DataExporter.exportXLSXReport(output);
                break;
        }
    }

    /** Keeps the raw and formatted weather location of the loaded test. */
    protected void applyWeatherLocation(String location, String formattedLocation) {
        // Null is stored as "", so later readers need no null check.
        strWeatherReportLocation = location != null ? location : "";
        strWeatherReportFormattedLocation = formattedLocation != null ? formattedLocation : "";
    }
}
