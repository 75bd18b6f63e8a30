/*
 * Builds the Config window from SettingsForm, registering each setting that is not on/off as a
 * free-text field or, when choices are listed, as a combo limited to those values. The rows appear
 * in the order of the calls. Each name must be a public static field of AppUI, because
 * SettingsForm reads the current value from that field and Save writes it back there by
 * reflection. Backup and Restore buttons are then placed ahead of the inherited Save button.
 */
package Config;

import MainMenu.BackupManager;

import javax.swing.JButton;

/** Config: the settings that are not on/off, and Backup and Restore of the program's folder. */
public class Config_2 extends SettingsForm {

    public Config_2() {
        super("Config");
        // The combo starts on the field's current text. A current value that is not one of the
        // choices leaves the non-editable combo on its first choice, and Save then writes that
        // choice back.
        addSetting("unitType", "Unit system", "US", "SI");
        addSetting("strUnitsRPM", "RPM units", "WL", "mWL");
        // tiltSensitivity is an int field, so the current value 5 shows as "5". Save turns the
        // chosen text back into an int with Integer.parseInt.
        addSetting("tiltSensitivity", "Tilt sensitivity (0-10)", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
        // Settings with no choices are plain text fields, and String fields store whatever is
        // typed.
        addSetting("strCompanyName", "Company name");
        addSetting("strCompanyAddress1", "Company address line 1");
        addSetting("strCompanyAddress2", "Company address line 2");
        addSetting("strCompanyAddress3", "Company address line 3");
        addSetting("strReportDateFormat", "Report date format");
        addSetting("strReportHourFormat", "Report hour format");
        addSetting("strCustomReportText", "Custom report text");
        addSetting("strLogoImagePath", "Logo image");
        addSetting("strSignatureImagePath", "Signature image");
        // pageSizePDF holds a PDRectangle, which current() shows as "Letter" or "A4" through
        // pageSizeName. setSetting maps "A4", in any case, to A4 and every other text to LETTER.
        addSetting("pageSizePDF", "PDF page size", "Letter", "A4");
        // These are int fields, so text such as "4o" fails Integer.parseInt on Save, shows the
        // error dialog and keeps the window open.
        addSetting("intPDFMarginTop", "PDF top margin");
        addSetting("intPDFMarginBottom", "PDF bottom margin");
        addSetting("intPDFMarginSide", "PDF side margin");
        addSetting("intPDFBannerFontSize", "PDF banner font size");
        addSetting("intPDFHeadingFontSize", "PDF heading font size");
        addSetting("intPDFPrimaryFontSize", "PDF text font size");
        addSetting("intPDFFooterFontSize", "PDF footer font size");
        addSetting("strPDFBannerFontColor", "PDF banner text colour");
        addSetting("strPDFPrimaryFontColor", "PDF text colour");
        addSetting("strPDFHourlyDetailedFontColor", "PDF hourly text colour");
        addSetting("strPDFHourlyExcludedFontColor", "PDF excluded hours colour");
        addSetting("strPDFHighlightColor", "PDF highlight colour");
        addSetting("strPDFLineColor", "PDF line colour");
        addSetting("strPDFBackgroundColor", "PDF background colour");
        addSetting("strChartXAxisUnits", "Chart X axis", "Hours", "Date/Time");
        // These are String fields, so the digit counts are stored exactly as typed, without any
        // numeric check.
        addSetting("strChartFractionDigitsTemperatureUS", "Temperature digits (US)");
        addSetting("strChartFractionDigitsTemperatureSI", "Temperature digits (SI)");
        addSetting("strChartFractionDigitsPressureUS", "Pressure digits (US)");
        addSetting("strChartFractionDigitsPressureSI", "Pressure digits (SI)");
        addSetting("strChartFractionDigitsHumidity", "Humidity digits");
        addSetting("intChartWidth", "Report chart width");
        addSetting("intChartHeight", "Report chart height");
        addSetting("strChartGrouping", "Report charts", "Separate", "Combined");

        // A single BackupManager serves both buttons.
        BackupManager backupManager = new BackupManager();
        JButton btnBackup = new JButton("Backup");
        btnBackup.addActionListener(evt -> backupManager.performUserDataBackup());
        JButton btnRestore = new JButton("Restore");
        btnRestore.addActionListener(evt -> backupManager.performUserDataRestore());
        // Indexes 0 and 1 put Backup and Restore before Save, which the SettingsForm constructor
        // already added to the same panel.
        buttons.add(btnBackup, 0);
        buttons.add(btnRestore, 1);
        // A fixed size is used rather than pack, so a row list longer than the window scrolls
        // inside the JScrollPane.
        setSize(560, 700);
    }
}
