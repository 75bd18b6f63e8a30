/*
 * Talks to the device off the event thread and then updates the main window on it. doInBackground
 * scans for a device, runs the subclass's command, reads the session count, and collects one
 * description per session by the path for that device family. done then fills the serial, firmware
 * and session labels, the session combo and the family's buttons from that list and from the
 * protocol classes' static fields. Subclasses override runCommand and set outcome, which replaces
 * the "Connected" message.
 */
package MainMenu;

import java.util.LinkedList;

import javax.swing.SwingWorker;

/**
 * Connect: finds the device, reads its serial, firmware and sessions, then shows them and the
 * controls that apply to its family. The device workers that change the sessions run their
 * command first and then the same refresh.
 */
class ConnectWorker extends SwingWorker<Boolean, Void> {

    /**
     * Written only in doInBackground and read in done after get(), and SwingWorker orders those
     * two. Each entry becomes one combo item, in the same order.
     */
    private final LinkedList<String> descriptions = new LinkedList<>();
    // Outcome of the command run before the refresh, shown on the status line
    protected String outcome;

    /** The device command a subclass runs before the refresh. */
    protected void runCommand() throws Exception {
    }

    @Override
    protected Boolean doInBackground() throws Exception {
        AppUI ui = MainMenuUI.appUI;
        ui.displayProgressLabel("Searching for a device...");
        if (!ScanComm.main()) {
            // done then shows "No device found", and runCommand is never run.
            return false;
        }
        // Runs before the sessions are read, so the count and descriptions show the command's
        // effect, such as one session fewer after :CS.
        runCommand();
        ui.displayProgressLabel("Found " + AppUI.deviceType.displayName() + ". Reading sessions...");
        ReconProtocol.ReadSessionCount();
        ui.dataSessions = ReconProtocol.numSessions;
        if (AppUI.isTamperFamily()) {
            // Each get() blocks this worker thread until the device has answered. An MTM2 with the
            // pointer table gets one description per session address. An MTM2 without it gets only
            // the current session. TM and MTM get session 0 only when the count is above zero.
            TMProtocol.SetTMID().get();
            if (AppUI.deviceType == AppUI.RDevice.MTM2 && TMProtocol.hasCN) {
                TMProtocol.GetPointerTable().get();
                for (int address : TMProtocol.sessionAddresses) {
                    descriptions.add(TMProtocol.GetSessionDescription(address).get());
                }
            } else if (AppUI.deviceType == AppUI.RDevice.MTM2) {
                TMProtocol.SetDefaultFilename(0).get();
                descriptions.add(TMProtocol.GetSessionDescription(TMProtocol.currentSession).get());
            } else if (ui.getDataSessions() > 0) {
                descriptions.add(TMProtocol.GetSessionDescription(0).get());
            }
        } else {
            // For the radon family there is one description per loaded session.
            ReconProtocol.ReadInstrumentInfo();
            ReconProtocol.LoadSessions();
            for (int i = 0; i < ReconProtocol.sessions.size(); i++) {
                descriptions.add(ReconProtocol.SessionDescription(i));
            }
        }
        return true;
    }

    @Override
    protected void done() {
        AppUI ui = MainMenuUI.appUI;
        boolean found;
        try {
            found = get();
        } catch (Exception ex) {
            Logging.main("ERROR: Connect failed: " + ex);
            ui.displayProgressLabel("The device did not answer.");
            return;
        }
        if (!found) {
            ui.displayProgressLabel("No device found. Check the cable and try again.");
            return;
        }
        boolean tamper = AppUI.isTamperFamily();
        ui.lblReconSN.setText("S/N: " + (tamper ? TMProtocol.instrumentSerial : ReconProtocol.instrumentSerial));
        ui.lblFirmwareVersion.setText("Firmware v" + (tamper ? TMProtocol.firmwareVersion : ReconProtocol.firmwareVersion));
        ui.lblDataSessions.setText("Data Sessions: " + ui.getDataSessions());
        ui.lblReconSN.setVisible(true);
        ui.lblFirmwareVersion.setVisible(true);
        ui.lblDataSessions.setVisible(true);

        ui.txtNewFileName.setText("");
        // Cleared before refilling, so a reconnect does not keep the earlier device's sessions.
        ui.cboSessionSelect.removeAllItems();
        for (String description : descriptions) {
            ui.cboSessionSelect.addItem(description);
        }
        ui.cboSessionSelect.setVisible(true);
        ui.EnableFileNaming(true);

        // Download is offered only when at least one session was described.
        ui.btnDownloadSession.setVisible(!descriptions.isEmpty());
        ui.btnAllDataDump.setVisible(true);
        ui.btnSyncTime.setVisible(true);
        ui.btnClearTamperFlag.setVisible(true);
        // Erase and memory clear are offered only for the radon family.
        ui.btnEraseReconData.setVisible(!tamper);
        ui.btnClearMemory.setVisible(!tamper);
        ui.displayProgressLabel(outcome != null ? outcome : "Connected to " + AppUI.deviceType.displayName() + ".");
    }
}
