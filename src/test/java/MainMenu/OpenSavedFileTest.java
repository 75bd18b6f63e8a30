/*
 * Opens one downloaded CRM test from every form the program reads and checks that each gives the
 * same records and details. The forms are its JSON file, text and CSV exports, a text export with
 * its marker records removed, a serial dump, an unbracketed text export, and a 700-hour test.
 * downloadATest loads the JSON once and keeps a copy of fileBuffer in records, the baseline the
 * other tests compare against. Text and CSV go through openText, where a background thread closes
 * the TestDetails form or declines a split question while LoadSavedFile.main waits on it. The last
 * two tests edit a detail, close the file and read it back to check the rewrite kept every record.
 */
package MainMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OpenSavedFileTest {

    /**
     * The downloaded JSON test, shared by every test in the class.
     */
    static File downloaded;
    /**
     * The records of the first load, held as the baseline.
     */
    static List<String> records;

    @BeforeAll
    static void downloadATest() throws Exception {
        downloaded = DownloadTest.crmTest();
        LoadSavedFile.main(downloaded.getPath());
        // A new list copies the records, so the baseline keeps the first load's contents whatever
        // later loads put in fileBuffer.
        records = new LinkedList<>(LoadSavedFile.fileBuffer);
    }

    /** Opens a text or CSV file, closing the TestDetails form RecoverFile shows (or declining a split). */
    static void openText(File file) throws Exception {
        // The closer must be running before main is called, because main does not return while the
        // form or question is open.
        Thread closer = new Thread(() -> {
            try {
                // Either window counts: the TestDetails form shown for a recovered file, or an
                // option pane asking about a split.
                TestApp.waitFor(30, () -> testDetails() != null || UpdateTest.optionPane() != null);
                EventQueue.invokeAndWait(() -> {
                    JOptionPane pane = UpdateTest.optionPane();
                    if (pane != null) {
                        // Answering No declines the split, and the dialog is then disposed so main
                        // can go on.
                        pane.setValue(JOptionPane.NO_OPTION);
                        SwingUtilities.getWindowAncestor(pane).dispose();
                        return;
                    }
                    Window form = testDetails();
                    // A WINDOW_CLOSING event runs the form's own close handling as a user's close
                    // would, and dispose then removes it.
                    form.dispatchEvent(new WindowEvent(form, WindowEvent.WINDOW_CLOSING));
                    form.dispose();
                });
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        closer.start();
        LoadSavedFile.main(file.getPath());
        // The join gives the closer up to 30 seconds after main returns.
        closer.join(30000);
    }

    static Window testDetails() {
        for (Window window : Window.getWindows()) {
            // Only a showing form counts; disposed forms can still be listed by getWindows but are
            // no longer showing.
            if (window instanceof TestDetails && window.isShowing()) {
                return window;
            }
        }
        return null;
    }

    /**
     * Reads the downloaded JSON again and compares its records, serial, factors, dates and site
     * details with what the last open loaded.
     */
    static void assertSameTest() throws Exception {
        DownloadTest.read(downloaded);
        assertEquals(records, LoadSavedFile.fileBuffer);
        assertEquals("1357", LoadSavedFile.strInstrumentSerial);
        assertEquals(6.0, LoadSavedFile.LoadedReconCF1, 1e-9);
        assertEquals(6.2, LoadSavedFile.LoadedReconCF2, 1e-9);
        assertEquals(DownloadTest.details.get("StartDateTime"), LoadSavedFile.strStartDate);
        assertEquals(DownloadTest.details.get("EndDateTime"), LoadSavedFile.strEndDate);
        assertEquals("Jane Doe", LoadSavedFile.strCustomerInfo);
        assertEquals("12 Main St", LoadSavedFile.strTestSiteInfo);
    }

    @Test
    void jsonOpensWithItsRecordsAndDetailsAndShowsThem() throws Exception {
        LoadSavedFile.main(downloaded.getPath());
        // 51 records: eight hours of six records each, plus three more.
        assertEquals(8 * 6 + 3, LoadSavedFile.fileBuffer.size());
        assertEquals("01/15/2026", LoadSavedFile.strCalDate);
        assertSameTest();
        AppUI ui = MainMenuUI.appUI;
        assertEquals(downloaded.getName(), ui.lblLoadedFileName.getText());
        assertEquals("Jane Doe", AppUI.txtCustomerInfo.getText());
        assertEquals("Basement", AppUI.txtLocation.getText());
        assertEquals(downloaded.getName().replace(".json", ""), MainMenuUI.strLoadedFileName);
        assertTrue(ui.btnExport.isVisible() && ui.btnMainImages.isVisible() && ui.btnDisplaySettings.isVisible());
        // The graph window opens asynchronously, so it is polled for up to five seconds.
        assertTrue(TestApp.waitFor(5, () -> List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof CreateGraph && w.isShowing())));
    }

    @Test
    void exportedTextAndCsvOpenAsTheSameTest() throws Exception {
        LoadSavedFile.main(downloaded.getPath());
        File text = new File(TestApp.home.toFile(), "export.txt");
        DataExporter.exportRRMText(text);
        openText(text);
        // Opening a text file saves it as JSON beside it, under the same base name.
        assertEquals(new File(TestApp.home.toFile(), "export.json").getAbsolutePath(), LoadSavedFile.strOpenFileName);
        assertSameTest();

        LoadSavedFile.main(downloaded.getPath());
        File csv = new File(TestApp.home.toFile(), "export.csv");
        DataExporter.exportCSV(csv);
        openText(csv);
        // For the CSV only the records, the serial and the second channel's factor are checked.
        assertEquals(records, LoadSavedFile.fileBuffer);
        assertEquals("1357", LoadSavedFile.strInstrumentSerial);
        assertEquals(6.2, LoadSavedFile.LoadedReconCF2, 1e-9);
    }

    @Test
    void aTextFileWithoutHeaderStartEndOrTrailerIsRepaired() throws Exception {
        LoadSavedFile.main(downloaded.getPath());
        File text = new File(TestApp.home.toFile(), "damaged.txt");
        DataExporter.exportRRMText(text);
        // The regex drops every bracketed record of the form "[=DB,digits,flag," whose flag is H,
        // S, E or Z.
        List<String> kept = Files.readAllLines(text.toPath()).stream()
                .filter(line -> !line.matches("\\[=DB,\\d+,[HSEZ],.*"))
                .collect(Collectors.toList());
        Files.write(text.toPath(), kept);
        openText(text);
        List<String> flags = LoadSavedFile.fileBuffer.stream().map(line -> line.split(",")[2]).collect(Collectors.toList());
        assertEquals("H", flags.get(0));
        assertEquals("S", flags.get(1));
        assertEquals("E", flags.get(flags.size() - 2));
        assertEquals("Z", flags.get(flags.size() - 1));
        // The repaired buffer holds two records fewer than the baseline.
        assertEquals(records.size() - 2, LoadSavedFile.fileBuffer.size());
    }

    @Test
    void aSerialDumpAndAnUnbracketedTextOpenAsTheSameTest() throws Exception {
        // the device's own dump: fields split by " - ", below a title line
        List<String> dump = new ArrayList<>(List.of("Recon serial dump"));
        // Each record becomes its fields from index 1 onward joined by " - ".
        for (String record : records) {
            String[] fields = record.split(",");
            // without the count-limiter flags the program adds
            dump.add(String.join(" - ", Arrays.copyOfRange(fields, 1, fields[2].matches("[SIE]") ? fields.length - 2 : fields.length)));
        }
        File file = new File(TestApp.home.toFile(), "dump.txt");
        Files.write(file.toPath(), dump);
        openText(file);
        assertEquals(new File(TestApp.home.toFile(), "dump.json").getAbsolutePath(), LoadSavedFile.strOpenFileName);
        // The dump reads back into records identical to the baseline, flags and all.
        assertEquals(records, LoadSavedFile.fileBuffer);

        // a text export without brackets, its summary below the Z record
        LoadSavedFile.main(downloaded.getPath());
        // The name is set before export so it is written into the summary and can be checked after
        // reading.
        LoadSavedFile.strRetrievedBy = "Bob";
        File text = new File(TestApp.home.toFile(), "plain.txt");
        DataExporter.exportRRMText(text);
        Files.write(text.toPath(), Files.readAllLines(text.toPath()).stream()
                .map(line -> line.replace("[", "").replace("]", "")).collect(Collectors.toList()));
        openText(text);
        assertEquals(new File(TestApp.home.toFile(), "plain.json").getAbsolutePath(), LoadSavedFile.strOpenFileName);
        assertEquals(records, LoadSavedFile.fileBuffer);
        assertEquals("Bob", LoadSavedFile.strRetrievedBy);
    }

    @Test
    void aMonthLongTestOpensFromItsTextExport() throws Exception {
        // A Stub device with one 700-hour session; download(0) fetches it and loads it.
        try (Stub stub = Stub.device("--model", "CRM", "--serial", "4242", "--sessions", "1", "--hours", "700")) {
            DownloadTest.download(0);
        }
        List<String> month = new LinkedList<>(LoadSavedFile.fileBuffer);
        File text = new File(TestApp.home.toFile(), "month.txt");
        DataExporter.exportRRMText(text);
        // 700 hours of six records each is 4200 records, so the export runs past 4090 lines.
        assertTrue(Files.readAllLines(text.toPath()).size() > 4090);
        openText(text);
        assertEquals(new File(TestApp.home.toFile(), "month.json").getAbsolutePath(), LoadSavedFile.strOpenFileName);
        assertEquals(month, LoadSavedFile.fileBuffer);
    }

    @Test
    void closeRewritesAnEditedTestWithTheNewText() throws Exception {
        LoadSavedFile.main(downloaded.getPath());
        EventQueue.invokeAndWait(() -> AppUI.txtCustomerInfo.setText("New Customer"));
        // CloseFile writes the changed customer text back into the JSON file.
        MainMenuUI.appUI.CloseFile();
        DownloadTest.read(downloaded);
        assertEquals("New Customer", DownloadTest.details.get("CustomerInformation"));
        assertEquals(records.size(), DownloadTest.samples.size());
        // The original text is put back and the file closed again, so the shared downloaded file
        // regains its value for other tests.
        EventQueue.invokeAndWait(() -> AppUI.txtCustomerInfo.setText("Jane Doe"));
        MainMenuUI.appUI.CloseFile();
    }

    @Test
    void closeRewritesAnEditedDownloadedTamperTest() throws Exception {
        File tamper;
        // An MTM2 device with two sessions; download(1) fetches the second.
        try (Stub stub = Stub.device("--model", "MTM2", "--serial", "5678", "--sessions", "2", "--hours", "10")) {
            tamper = DownloadTest.download(1);
        }
        int count = DownloadTest.samples.size();
        // a downloaded tamper session ends at its type-2 record, with no Z record
        assertEquals(tamper.getAbsolutePath(), LoadSavedFile.strOpenFileName);
        EventQueue.invokeAndWait(() -> AppUI.txtCustomerInfo.setText("New Customer"));
        MainMenuUI.appUI.CloseFile();
        DownloadTest.read(tamper);
        assertEquals("New Customer", DownloadTest.details.get("CustomerInformation"));
        // The rewrite keeps the record count of the downloaded session.
        assertEquals(count, DownloadTest.samples.size());
    }
}
