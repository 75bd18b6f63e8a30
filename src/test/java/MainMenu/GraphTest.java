/*
 * Checks that the final-average label shown after loading a test agrees with the average written
 * to the XLSX report. It covers both settings of the first-four-hours exclusion, a range saved
 * through the range selection frame, and a late-starting test whose first hour spans seven
 * records. Each test loads a downloaded CRM test with LoadSavedFile.main and then reads static
 * state the program leaves behind: the label text, CreateGraph.hourlyRows and the load buffers.
 * The exclusion flag is static and shared by every test, so restore puts it back after each one.
 * Private Swing fields of the range frame are reached by reflection through field.
 */
package MainMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GraphTest {

    /** The radon average of the XLSX report: the first number in its first column. */
    static double reportAverage() throws Exception {
        // The report is written to the same file under the temporary home on every call, so each
        // read reflects the test and settings loaded at that moment.
        File report = new File(TestApp.home.toFile(), "graph-report.xlsx");
        DataExporter.exportXLSXReport(report);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(report))) {
            // Rows are scanned in order and the first numeric cell in column 0 wins; heading text
            // cells are passed over because their type is not NUMERIC, and a row with no first
            // cell gives null.
            for (Row row : book.getSheetAt(0)) {
                Cell cell = row.getCell(0);
                if (cell != null && cell.getCellType() == CellType.NUMERIC) {
                    return cell.getNumericCellValue();
                }
            }
        }
        // Reached only when no row holds a number in its first column.
        throw new AssertionError("no average in the report");
    }

    static String label() {
        return MainMenuUI.appUI.lblFinalAvg.getText();
    }

    @AfterEach
    void restore() {
        // excludeFirst4Hours is static and outlives a test, and the first test below changes it;
        // setting it back keeps later tests on the default.
        AppUI.excludeFirst4Hours = true;
    }

    @Test
    void finalAverageIsTheReportsWithAndWithoutTheFirstFourHours() throws Exception {
        File file = DownloadTest.crmTest();
        String[] labels = new String[2];
        // Pass 0 leaves the first four hours out and pass 1 keeps them; each pass reloads the
        // file, so the graph and label are computed again under the new setting.
        for (int i = 0; i < 2; i++) {
            AppUI.excludeFirst4Hours = i == 0;
            LoadSavedFile.main(file.getPath());
            labels[i] = label();
            // The label rounds to one decimal through the "0.0" pattern, so a report average of
            // 2.46 must show as "Avg: 2.5 pCi/L".
            assertEquals("Avg: " + new DecimalFormat("0.0").format(reportAverage()) + " pCi/L", labels[i]);
            // Eight hourly rows are listed in both passes, so the flag changes only which hours
            // count toward the average, not which rows are shown.
            assertEquals(8, CreateGraph.hourlyRows.size());
        }
        // Different rounded labels show that the flag actually changed the computed average.
        assertNotEquals(labels[0], labels[1]);
    }

    @Test
    void savingARangeRedrawsWithThatRangesAverage() throws Exception {
        LoadSavedFile.main(DownloadTest.crmTest().getPath());
        String whole = label();
        RangeSelectionFrame[] frame = new RangeSelectionFrame[1];
        // The frame is built on the event thread, and invokeAndWait returns only once it exists,
        // so the next block can use frame[0].
        EventQueue.invokeAndWait(() -> frame[0] = new RangeSelectionFrame());
        EventQueue.invokeAndWait(() -> {
            try {
                // Use All lists each hour once again
                int hours = ((JComboBox<?>) field(frame[0], "cboEndTime")).getItemCount();
                ((JButton) field(frame[0], "btnUseAll")).doClick();
                // After Use All, both boxes hold the same number of hours the end box held before
                // the click.
                assertEquals(hours, ((JComboBox<?>) field(frame[0], "cboStartTime")).getItemCount());
                assertEquals(hours, ((JComboBox<?>) field(frame[0], "cboEndTime")).getItemCount());
                ((JComboBox<?>) field(frame[0], "cboStartTime")).setSelectedIndex(1);
                ((JComboBox<?>) field(frame[0], "cboEndTime")).setSelectedIndex(6);
                ((JButton) field(frame[0], "btnSave")).doClick();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        });
        // The redraw after Save happens asynchronously, so the label is polled for up to ten
        // seconds until it differs from the whole-test average.
        assertTrue(TestApp.waitFor(10, () -> !label().equals(whole)));
        assertTrue(LoadSavedFile.dataRangePresent);
        // The third comma field of each range record is its flag: H first, S second, E next to
        // last and Z last, the same layout as a full test.
        assertEquals("H", LoadSavedFile.rangeBuffer.getFirst().split(",")[2]);
        assertEquals("S", LoadSavedFile.rangeBuffer.get(1).split(",")[2]);
        assertEquals("E", LoadSavedFile.rangeBuffer.get(LoadSavedFile.rangeBuffer.size() - 2).split(",")[2]);
        assertEquals("Z", LoadSavedFile.rangeBuffer.getLast().split(",")[2]);
        // five hours chosen, the first four left out of the average as the frame's box says
        assertEquals(5, CreateGraph.hourlyRows.size());
        // The report written after the range is saved must agree with the redrawn label.
        assertEquals("Avg: " + new DecimalFormat("0.0").format(reportAverage()) + " pCi/L", label());
    }

    @Test
    void anHourHeldOpenPastItsSixthRecordIsAveragedOverItsRecords() throws Exception {
        File file = DownloadTest.crmTest();
        DownloadTest.read(file);
        // sample(1) is the second record; its colon fields 3 to 7 hold a two-digit year, month,
        // day, hour and minute, which are read into a LocalDateTime.
        String[] start = DownloadTest.sample(1).split(":");
        LocalDateTime time = LocalDateTime.of(2000 + Integer.parseInt(start[3]), Integer.parseInt(start[4]),
                Integer.parseInt(start[5]), Integer.parseInt(start[6]), Integer.parseInt(start[7]));
        // the test started five minutes before its first interval record
        System.arraycopy(time.plusMinutes(5).format(DateTimeFormatter.ofPattern("yy:MM:dd:HH:mm")).split(":"), 0, start, 3, 5);
        // A copy of the test is written with only that one record's start time moved.
        File late = new File(TestApp.home.toFile(), "late-start.json");
        // replace swaps the exact text of the original record, so every other record stays as
        // downloaded.
        Files.writeString(late.toPath(), Files.readString(file.toPath()).replace(DownloadTest.sample(1), String.join(":", start)));
        LoadSavedFile.main(late.getPath());
        // the first hour is complete at its seventh record, 65 minutes after the start
        double ch1 = 0;
        double ch2 = 0;
        // Buffer entries 2 to 8 are the seven interval records of the first hour; fields 10 and 11
        // hold the two channels' values.
        for (int i = 2; i <= 8; i++) {
            String[] record = LoadSavedFile.fileBuffer.get(i).split(",");
            ch1 += Double.parseDouble(record[10]);
            ch2 += Double.parseDouble(record[11]);
        }
        // The first hourly row is labelled hour 1 even though it took seven records to fill.
        assertEquals("1", CreateGraph.hourlyRows.get(0)[0]);
        // Each channel's sum is divided by its factor, the two are averaged, and the result is
        // scaled by 6/7 to a six-record hour; e.g. sums of 42 and 43.4 give (7 + 7) / 2 × 6 / 7 =
        // 6.0.
        assertEquals((ch1 / 6.0 + ch2 / 6.2) / 2 * 6 / 7, (double) CreateGraph.hourlyRows.get(0)[2], 1e-9);
        // The next row is hour 2, so the seventh record did not start an extra row.
        assertEquals("2", CreateGraph.hourlyRows.get(1)[0]);
    }

    /**
     * getDeclaredField finds only fields declared on the owner's own class, not inherited ones;
     * setAccessible lets private fields be read.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
