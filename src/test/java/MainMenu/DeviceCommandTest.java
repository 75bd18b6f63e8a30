/*
 * Runs device commands after a successful connect and checks their effect on the UI and on the
 * device. Each command worker runs to completion with TestApp.run after ConnectWorker. Results are
 * read from labels, from ReconProtocol statics and from the Stub's output lines, which record what
 * the device was told. The last test closes the Stub before issuing a command, so nothing answers
 * when the command runs.
 */
package MainMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class DeviceCommandTest {

    @Test
    void clearSessionAndResetMemoryChangeWhatTheRadonMonitorHolds() throws Exception {
        try (Stub stub = Stub.device("--model", "CRM", "--sessions", "3", "--hours", "2")) {
            AppUI ui = TestApp.start();
            TestApp.run(new ConnectWorker());
            // Clearing drops the newest session, so three sessions become two and the combo list
            // shrinks to match.
            TestApp.run(new ClearCurrentSession());
            assertEquals("Data Sessions: 2", ui.lblDataSessions.getText());
            assertEquals(2, ui.cboSessionSelect.getItemCount());
            assertTrue(TestApp.waitFor(5, () -> ui.lblSystemConsole.getText().equals("Newest session cleared.")));
            // Resetting the memory leaves no sessions and zero records.
            TestApp.run(new ClearReconMemory());
            assertEquals("Data Sessions: 0", ui.lblDataSessions.getText());
            assertEquals(0, ui.cboSessionSelect.getItemCount());
            assertEquals(0, ReconProtocol.numRecords);
        }
    }

    @Test
    void syncTimeAndClearTamperFlagReachTheDeviceOfEachFamily() throws Exception {
        // The same steps run against a radon monitor and a tamper monitor; each pass opens its own
        // Stub and calls TestApp.start again.
        for (String model : new String[] {"CRM", "TM"}) {
            try (Stub stub = Stub.device("--model", model, "--sessions", "1", "--hours", "2")) {
                AppUI ui = TestApp.start();
                TestApp.run(new ConnectWorker());
                TestApp.run(new SyncReconTime());
                assertTrue(TestApp.waitFor(5, () -> ui.lblSystemConsole.getText().startsWith("Device time set")));
                // The device reports the time it was given as "clock set to " followed by a
                // date-time in LocalDateTime's default ISO form, which parse reads back.
                String clock = stub.output.stream().filter(line -> line.startsWith("clock set to ")).findFirst().orElseThrow();
                LocalDateTime deviceTime = LocalDateTime.parse(clock.substring("clock set to ".length()));
                // Within five seconds either way of now, allowing for the time between setting the
                // clock and checking it.
                assertTrue(Math.abs(Duration.between(deviceTime, LocalDateTime.now()).getSeconds()) < 5, clock);
                TestApp.run(new ClearTamperStatus());
                assertTrue(TestApp.waitFor(5, () -> ui.lblSystemConsole.getText().equals("Tamper flag cleared.")));
                // The tamper family acknowledges this command as a download flag clear and the
                // radon family as a tamper flag clear; the full output is printed if it fails.
                assertTrue(stub.output.contains(model.equals("TM") ? "download flag cleared" : "tamper flag cleared"), stub.output.toString());
            }
        }
    }

    @Test
    void aCommandTheDeviceDoesNotAnswerIsReported() throws Exception {
        AppUI ui = TestApp.start();
        // Closing the Stub at the end of this block leaves the app connected to a device that no
        // longer answers.
        try (Stub stub = Stub.device("--model", "CRM", "--sessions", "1", "--hours", "2")) {
            TestApp.run(new ConnectWorker());
        }
        TestApp.run(new ClearTamperStatus());
        assertTrue(TestApp.waitFor(5, () -> ui.lblSystemConsole.getText().startsWith("The device did not answer")));
    }
}
