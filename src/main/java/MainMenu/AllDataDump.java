package MainMenu;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.SwingWorker;

/**
 * All Data Dump: reads the device's whole memory into <prefix><serial>_AllData.txt in the data
 * folder, one record a line, the form RecoverFile splits into sessions.
 */
class AllDataDump extends SwingWorker<File, Void> {

    @Override
    protected File doInBackground() throws Exception {
        boolean tamper = AppUI.isTamperFamily();
        String serial = tamper ? TMProtocol.instrumentSerial : ReconProtocol.instrumentSerial;
        String firmware = tamper ? TMProtocol.firmwareVersion : ReconProtocol.firmwareVersion;
        File output = new File(InitDirs.dataDir, RecoverFile.getFilenamePrefix(AppUI.deviceType) + serial + "_AllData.txt");
        int capacity = RecoverFile.getAllDataRecordLimit(AppUI.deviceType, 0);
        try (PrintWriter pw = new PrintWriter(output)) {
            // RecoverFile tells the tamper monitors apart by the firmware line
            pw.write("Firmware Version: " + firmware + AppUI.newline);
            for (String[] record : ReconProtocol.ReadMemory(capacity)) {
                pw.write(String.join(",", record) + AppUI.newline);
            }
        }
        return output;
    }

    @Override
    protected void done() {
        try {
            MainMenuUI.appUI.displayProgressLabel("All data saved to " + get());
        } catch (Exception ex) {
            Logging.main("ERROR: All data dump failed: " + ex);
            MainMenuUI.appUI.displayProgressLabel("The device did not answer. Connect again and retry.");
        }
    }
}
