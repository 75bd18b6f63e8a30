/*
 * Downloads sessions and whole-memory dumps from Stub devices and checks the files written to the
 * data directory. read parses a saved test file into the static samples and details, which sample
 * and the tests then inspect. crmTest caches one downloaded file that other test classes open.
 * download drives the whole flow: start, connect, pick the session and type the customer fields on
 * the event thread, wait for the new name, run DownloadSession and read the result. dumpAndSplit
 * runs AllDataDump and opens the dump, answering its two dialogs from a second thread.
 */
package MainMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class DownloadTest {

    /** The samples and the details of a downloaded test file. */
    static JSONArray samples;
    static Map<String, String> details;

    /**
     * A saved test file is a JSON array of section objects. Samples come from a DataSamples
     * section and stay empty if there is none. Details come from every object in each TestDetails
     * array, and putIfAbsent makes the first value for a key win.
     */
    static void read(File file) throws Exception {
        // Reset on each call so one file's data never mixes with the previous file's.
        samples = new JSONArray();
        details = new HashMap<>();
        for (Object section : (JSONArray) new JSONParser().parse(new FileReader(file))) {
            JSONObject object = (JSONObject) section;
            if (object.containsKey("DataSamples")) {
                samples = (JSONArray) object.get("DataSamples");
            }
            if (object.containsKey("TestDetails")) {
                for (Object detail : (JSONArray) object.get("TestDetails")) {
                    ((JSONObject) detail).forEach((k, v) -> details.putIfAbsent(String.valueOf(k), String.valueOf(v)));
                }
            }
        }
    }

    /**
     * Each sample is a one-entry object keyed by its own index as text, so sample 3 is read from
     * key "3"; a missing key gives the text "null".
     */
    static String sample(int i) {
        return String.valueOf(((JSONObject) samples.get(i)).get(Integer.toString(i)));
    }

    /**
     * Filled once by crmTest; the method is synchronized so two callers cannot both download it.
     */
    private static File crmTest;

    /** An 8-hour CRM test (serial 1357) downloaded once for the tests that open a saved file. */
    static synchronized File crmTest() throws Exception {
        // Only the first call downloads; later calls, including those from other test classes,
        // reuse the same file.
        if (crmTest == null) {
            try (Stub stub = Stub.device("--model", "CRM", "--serial", "1357", "--sessions", "1", "--hours", "8")) {
                crmTest = download(0);
            }
        }
        return crmTest;
    }

    /** Connects to the stand-in, picks a session and downloads it with the given details typed in. */
    static File download(int session) throws Exception {
        AppUI ui = TestApp.start();
        TestApp.run(new ConnectWorker());
        // the name Connect asks for (a tamper monitor answers it later), then the chosen session's
        TestApp.waitFor(10, () -> !ui.txtNewFileName.getText().isEmpty());
        EventQueue.invokeAndWait(() -> {
            // Only when another session is wanted, the name is cleared first so the wait below
            // sees the new session's name and not the one Connect suggested.
            if (ui.cboSessionSelect.getSelectedIndex() != session) {
                ui.txtNewFileName.setText("");
                ui.cboSessionSelect.setSelectedIndex(session);
            }
            AppUI.txtCustomerInfo.setText("Jane Doe");
            AppUI.txtTestSiteInfo.setText("12 Main St");
            AppUI.txtLocation.setText("Basement");
        });
        TestApp.waitFor(10, () -> !ui.txtNewFileName.getText().isEmpty());
        // Captured before downloading because the file is written as dataDir/name.json.
        String name = ui.txtNewFileName.getText();
        TestApp.run(new DownloadSession());
        File file = new File(InitDirs.dataDir, name + ".json");
        assertTrue(file.exists(), file + " written");
        // Leaves samples and details filled for the caller's checks.
        read(file);
        return file;
    }

    @Test
    void radonDownloadWritesTheChosenSessionWithItsDetailsAndOpensIt() throws Exception {
        try (Stub stub = Stub.device("--model", "CRM", "--serial", "1234", "--sessions", "2", "--hours", "6")) {
            File file = download(1);
            // H, S, 35 I, E and Z of the second session
            assertEquals(39, samples.size());
            // Record numbers carry on across sessions: this session's header is record 39 and its
            // Z is 77, and 77 - 39 + 1 = 39 samples.
            assertTrue(sample(0).startsWith("=DB:39:H:CRM:1.10"), sample(0));
            assertTrue(sample(1).startsWith("=DB:40:S:"), sample(1));
            assertTrue(sample(1).endsWith(":false:false"), sample(1));
            assertTrue(sample(38).startsWith("=DB:77:Z:"), sample(38));
            assertEquals("1234", details.get("InstrumentSerial"));
            // Calibration date and chamber factors come from the device, not from the details
            // typed in.
            assertEquals("01/15/2026", details.get("CalDate"));
            assertEquals("6000", details.get("Chamber1CF"));
            assertEquals("6200", details.get("Chamber2CF"));
            assertEquals("Jane Doe", details.get("CustomerInformation"));
            assertEquals("12 Main St", details.get("TestSiteInformation"));
            assertEquals("Basement", details.get("Location"));
            // Colon fields 4, 5 and 3 of the S record form the date, with field 3 as the two-digit
            // year after "20", and fields 6 and 7 the time, reassembled the way StartDateTime is
            // expected to read.
            String[] s = sample(1).split(":");
            assertEquals(s[4] + "-" + s[5] + "-20" + s[3] + " " + s[6] + ":" + s[7], details.get("StartDateTime"));
            // The download opens the new file by itself; polling waits until LoadSavedFile has
            // taken it and the PDF button appears.
            assertTrue(TestApp.waitFor(10, () -> file.getAbsolutePath().equals(LoadSavedFile.strOpenFileName)));
            assertEquals(39, LoadSavedFile.fileBuffer.size());
            assertTrue(TestApp.waitFor(10, () -> MainMenuUI.appUI.btnGeneratePDF.isVisible()));
        }
    }

    @Test
    void tamperDownloadWritesTheChosenMiniTm2Session() throws Exception {
        try (Stub stub = Stub.device("--model", "MTM2", "--serial", "555", "--firmware", "4.10", "--sessions", "2", "--hours", "30")) {
            download(1);
            // 30 hours of records ten minutes apart, from flag 1 to flag 2
            assertEquals(181, samples.size());
            assertTrue(sample(0).startsWith("=DN:181:1:2:"), sample(0));
            assertTrue(sample(180).startsWith("=DN:361:2:2:"), sample(180));
            assertEquals("555", details.get("InstrumentSerial"));
            assertEquals("4.10", details.get("FirmwareVersion"));
            assertEquals(AppUI.RDevice.MTM2, AppUI.deviceType);
        }
    }

    @Test
    void aTamperDownloadEndsWhenTheDeviceStopsAnswering() throws Exception {
        TestApp.start();
        DownloadSession worker = new DownloadSession();
        // A 300-hour session keeps the download busy long enough for the device to be unplugged
        // halfway.
        try (Stub stub = Stub.device("--model", "MTM2", "--serial", "556", "--firmware", "4.10", "--sessions", "1", "--hours", "300")) {
            TestApp.run(new ConnectWorker());
            TestApp.waitFor(10, () -> !MainMenuUI.appUI.txtNewFileName.getText().isEmpty());
            // execute instead of TestApp.run, so the test can act while the worker is still
            // reading.
            worker.execute();
            // More than 20 records received shows that the download is under way before the device
            // goes.
            assertTrue(TestApp.waitFor(30, () -> TMProtocol.tmSession != null && TMProtocol.tmSession.size() > 20));
            stub.unplug();
            // The worker must end by itself within a minute of losing the device.
            assertTrue(TestApp.waitFor(60, worker::isDone));
        }
        // A download cut short gives null from get.
        assertEquals(null, worker.get());
        assertTrue(TestApp.waitFor(5, () -> MainMenuUI.appUI.lblSystemConsole.getText().equals("The session could not be read.")));
    }

    /** Dumps the memory of the connected stand-in and opens it, answering Yes to the split and OK to "Done". */
    static File dumpAndSplit(String name) throws Exception {
        TestApp.start();
        TestApp.run(new ConnectWorker());
        AllDataDump dump = new AllDataDump();
        TestApp.run(dump);
        File file = dump.get();
        assertEquals(new File(InitDirs.dataDir, name), file);
        // The answers run on a separate thread so they can go ahead while this thread is inside
        // LoadSavedFile.main.
        Thread answer = new Thread(() -> {
            try {
                // Yes to splitting the file, then OK to "Done"
                for (int i = 0; i < 2; i++) {
                    TestApp.waitFor(30, () -> UpdateTest.optionPane() != null);
                    EventQueue.invokeAndWait(() -> {
                        JOptionPane pane = UpdateTest.optionPane();
                        // JOptionPane's YES_OPTION and OK_OPTION are both 0, so this one value
                        // answers both the split question and the "Done" message.
                        pane.setValue(JOptionPane.YES_OPTION);
                        SwingUtilities.getWindowAncestor(pane).dispose();
                    });
                }
            } catch (Exception ex) {
                // Runnable cannot throw checked exceptions, so they are wrapped; a failure ends
                // only this answering thread.
                throw new IllegalStateException(ex);
            }
        });
        answer.start();
        LoadSavedFile.main(file.getPath());
        // At most a minute, so a dialog that never appears cannot hang the test.
        answer.join(60000);
        return file;
    }

    @Test
    void allDataDumpWritesTheMemoryThatOpensAsOneFilePerSession() throws Exception {
        // two sessions of one day (from 8 a.m. on) get a file each
        try (Stub stub = Stub.device("--model", "CRM", "--serial", "2468", "--sessions", "2", "--hours", "2")) {
            File file = dumpAndSplit("Recon_2468_AllData.txt");
            // the firmware line and the whole memory
            assertEquals(1 + 6044, java.nio.file.Files.readAllLines(file.toPath()).size());
            // Each session becomes its own file whose name starts with the model, serial and
            // RECOVERED.
            String[] sessions = InitDirs.dataDir.list((dir, name) -> name.startsWith("Recon_2468_RECOVERED_"));
            assertEquals(2, sessions.length, String.join(",", sessions));
        }
    }

    @Test
    void aMiniTm2DumpNamesEachSessionFileByItsNumber() throws Exception {
        // With eleven sessions the numbering reaches two digits, and the _S10 check shows it is
        // written in full.
        try (Stub stub = Stub.device("--model", "MTM2", "--serial", "3579", "--sessions", "11", "--hours", "1")) {
            dumpAndSplit("MiniTM-II_3579_AllData.txt");
            String[] sessions = InitDirs.dataDir.list((dir, name) -> name.startsWith("MiniTM-II_3579_RECOVERED_"));
            assertEquals(11, sessions.length, String.join(",", sessions));
            assertTrue(Arrays.stream(sessions).anyMatch(name -> name.endsWith("_S10.txt")), String.join(",", sessions));
        }
    }
}
