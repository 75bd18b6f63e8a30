/*
 * Checks what the connect step shows for each device family and when no device answers. Each
 * device test opens a Stub with model, serial, session count and session length as arguments,
 * inside try-with-resources so it is closed afterwards. It starts the app, runs a ConnectWorker to
 * completion through TestApp.run, then reads the labels, the session list and the protocol
 * statics. Picking a session in the combo box is expected to change the current session and the
 * suggested file name.
 */
package MainMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class ConnectTest {

    /**
     * Starts the UI before connecting and returns it, so the caller can inspect what ConnectWorker
     * put into it.
     */
    private static AppUI connect() throws Exception {
        AppUI ui = TestApp.start();
        TestApp.run(new ConnectWorker());
        return ui;
    }

    @Test
    void connectsToARadonMonitorAndListsItsSessions() throws Exception {
        try (Stub stub = Stub.device("--model", "CRM", "--serial", "4321", "--sessions", "3", "--hours", "6")) {
            AppUI ui = connect();
            assertEquals(AppUI.RDevice.RECON, AppUI.deviceType);
            assertEquals("S/N: 4321", ui.lblReconSN.getText());
            assertEquals("Firmware v1.10", ui.lblFirmwareVersion.getText());
            assertEquals("Data Sessions: 3", ui.lblDataSessions.getText());
            assertEquals(3, ui.cboSessionSelect.getItemCount());
            assertTrue(ui.btnDownloadSession.isVisible() && ui.btnClearMemory.isVisible() && ui.btnEraseReconData.isVisible());
            // the first session started 3 x 8 hours ago, on the hour's ten minutes
            String firstStart = ReconProtocol.SessionDescription(0);
            assertTrue(firstStart.startsWith("Session 1: "), firstStart);
            String name = ui.txtNewFileName.getText();
            assertTrue(name.startsWith("Recon_4321_"), name);
            // Picking the third entry (index 2) must set ReconProtocol.currentSession and rename
            // the file after that session's start, which the check below expects eight hours
            // before now.
            ui.cboSessionSelect.setSelectedIndex(2);
            assertEquals(2, ReconProtocol.currentSession);
            // Only month, day and two-digit year survive the pattern, so the time of day drops out
            // of the comparison.
            String started = LocalDateTime.now().withSecond(0).withNano(0).minusHours(8)
                    .format(DateTimeFormatter.ofPattern("MMddyy"));
            assertEquals("Recon_4321_" + started, ui.txtNewFileName.getText());
        }
    }

    @Test
    void connectsToAMiniTm2ThroughItsPointerTable() throws Exception {
        // Two 30-hour sessions on an MTM2, with the firmware version given to the device
        // explicitly.
        try (Stub stub = Stub.device("--model", "MTM2", "--serial", "777", "--firmware", "4.10", "--sessions", "2", "--hours", "30")) {
            AppUI ui = connect();
            assertEquals(AppUI.RDevice.MTM2, AppUI.deviceType);
            assertTrue(TMProtocol.hasCN);
            assertEquals("S/N: 777", ui.lblReconSN.getText());
            assertEquals("Data Sessions: 2", ui.lblDataSessions.getText());
            assertEquals(2, ui.cboSessionSelect.getItemCount());
            // Entries for this family are expected to contain " @ " in their text.
            assertTrue(String.valueOf(ui.cboSessionSelect.getItemAt(1)).contains(" @ "));
            // This family's file name arrives later than the other labels, so the test polls for
            // up to ten seconds instead of reading it straight away.
            assertTrue(TestApp.waitFor(10, () -> ui.txtNewFileName.getText().startsWith("MiniTM-II_777_")));
            String first = ui.txtNewFileName.getText();
            ui.cboSessionSelect.setSelectedIndex(1);
            // Selecting the other session must produce a different name; this is polled too, since
            // it is filled in later.
            assertTrue(TestApp.waitFor(10, () -> !ui.txtNewFileName.getText().equals(first)));
            // Clear memory stays hidden for this family, unlike the radon monitor in the test
            // above.
            assertFalse(ui.btnClearMemory.isVisible());
            // past the last record the device answers with the number alone, which has no arm date
            assertEquals("null", TMProtocol.GetSessionDescription(4000).get());
        }
    }

    @Test
    void connectWithoutADeviceSaysSoAndShowsNothingMore() throws Exception {
        // No Stub is opened here, so no device is present to answer.
        AppUI ui = TestApp.start();
        // Visibility before connecting is recorded, so the check below only shows that the failed
        // connect did not change it, whatever earlier tests left.
        boolean sessionsShown = ui.cboSessionSelect.isVisible();
        ConnectWorker worker = new ConnectWorker();
        TestApp.run(worker);
        // get on the finished worker gives false for a connect that found nothing.
        assertFalse(worker.get());
        assertTrue(TestApp.waitFor(5, () -> ui.lblSystemConsole.getText().startsWith("No device found")));
        assertEquals(sessionsShown, ui.cboSessionSelect.isVisible());
    }
}
