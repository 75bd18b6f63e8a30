/*
 * Reads the current session from the device off the event thread, then names, saves and opens it
 * as a JSON test. The tamper family and other devices are read through different protocols, but
 * both feed the same naming step in TMProtocol. The event thread is used twice on the way: once
 * for an optional invalid-name warning and once for the file-exists prompt, whose answer decides
 * whether anything is written. The worker returns the file name, or null with the reason kept in
 * failure for done to show.
 */
package MainMenu;

import java.awt.EventQueue;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Download Session: reads the chosen session from the device, names the file by the rules of
 * TMProtocol.DetermineFileName, writes it as JSON and opens it.
 */
class DownloadSession extends SwingWorker<String, Void> {

    /**
     * Read by done when doInBackground returns null; it keeps this text unless the user declines
     * to save.
     */
    private String failure = "The session could not be read.";

    @Override
    protected String doInBackground() throws Exception {
        AppUI ui = MainMenuUI.appUI;
        ui.displayProgressLabel("Downloading session...");
        LinkedList<String[]> session;
        if (AppUI.isTamperFamily()) {
            // Blocks this worker until the device read finishes; false leaves the default failure
            // text.
            if (!TMProtocol.DownloadTMSessionToRAM().get()) {
                return null;
            }
            session = TMProtocol.tmSession;
        } else {
            if (!ReconProtocol.DownloadSession()) {
                return null;
            }
            session = ReconProtocol.reconSession;
            // Hands the Recon session's default name to TMProtocol, so the shared naming step
            // below works for both device families.
            TMProtocol.defaultFilename = ReconProtocol.defaultFilename(ReconProtocol.currentSession);
        }

        TMProtocol.DetermineFileName();
        String fileName = TMProtocol.filenameJSON;
        if (ui.invalidFilename) {
            // Queued without waiting, so the warning does not hold up the download.
            EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(ui,
                    "The file name may hold only letters, digits, spaces and - _ . ,\nThe test is saved as " + fileName,
                    "Invalid File Name", JOptionPane.WARNING_MESSAGE));
        }
        // A one-element array carries the answer out of the lambda, since a local captured there
        // must be effectively final; invokeAndWait blocks the worker until the prompt has been
        // answered.
        boolean[] proceed = new boolean[1];
        EventQueue.invokeAndWait(() -> proceed[0] = ui.ShowFileExistsOptionPane(fileName));
        if (!proceed[0]) {
            failure = "Download not saved.";
            return null;
        }

        CreateJSONData.main(session, fileName, false, false);
        // Opens the file just written, so the downloaded session becomes the loaded test.
        LoadSavedFile.main(fileName);
        return fileName;
    }

    @Override
    protected void done() {
        try {
            // get rethrows anything doInBackground threw, wrapped in an ExecutionException, and
            // that lands in the catch below.
            String fileName = get();
            if (fileName != null) {
                MainMenuUI.appUI.displayProgressLabel("Session saved to " + fileName);
            } else {
                MainMenuUI.appUI.displayProgressLabel(failure);
            }
        } catch (Exception ex) {
            Logging.main("ERROR: Download failed: " + ex);
            MainMenuUI.appUI.displayProgressLabel("The device did not answer. Connect again and retry.");
        }
    }
}
