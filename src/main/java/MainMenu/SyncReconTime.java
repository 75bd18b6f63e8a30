/*
 * Sets the device clock off the event thread, through TMProtocol's future for tamper monitors or
 * ReconProtocol's :WT otherwise; done() reports the outcome.
 */
package MainMenu;

import javax.swing.SwingWorker;

/** Sync Time: sets the device clock to the PC's. */
class SyncReconTime extends SwingWorker<Void, Void> {

    @Override
    protected Void doInBackground() throws Exception {
        if (AppUI.isTamperFamily()) {
            TMProtocol.SetTMTimeFromPC().get();
        } else {
            ReconProtocol.SetTimeFromPC();
        }
        return null;
    }

    @Override
    protected void done() {
        DeviceCommandResult.report(this, "Device time set to the PC's time.");
    }
}
