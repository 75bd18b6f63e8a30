package MainMenu;

import javax.swing.SwingWorker;

/** Clear Tamper Flag: :CT on the radon family, the download flag on the tamper family. */
class ClearTamperStatus extends SwingWorker<Void, Void> {

    @Override
    protected Void doInBackground() throws Exception {
        if (AppUI.isTamperFamily()) {
            TMProtocol.ClearDownloadFlag().get();
        } else {
            ReconProtocol.SendConfirmedCommand(":CT\n");
        }
        return null;
    }

    @Override
    protected void done() {
        DeviceCommandResult.report(this, "Tamper flag cleared.");
    }
}
