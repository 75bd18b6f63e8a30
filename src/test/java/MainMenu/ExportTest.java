/*
 * Checks the export formats, the XLS chamber formulas and the report image panel against the one
 * CRM test cached by DownloadTest.crmTest and opened with LoadSavedFile.main. The records in
 * LoadSavedFile.fileBuffer right after loading are compared with what each DataExporter method
 * writes into TestApp.home. The image test answers the panel's file chooser from a second thread,
 * then checks the stored copy's size and that deleting its preview removes it. openCount reads
 * /proc/self/fd, so it works only where that Linux directory exists.
 */
package MainMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

import jxl.FormulaCell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExportTest {

    @Test
    void eachFormatWritesTheLoadedRecordsAndValues() throws Exception {
        LoadSavedFile.main(DownloadTest.crmTest().getPath());
        // List.copyOf takes an unmodifiable copy, so later loads cannot change the records being
        // compared.
        List<String> records = List.copyOf(LoadSavedFile.fileBuffer);
        File dir = TestApp.home.toFile();

        File xls = new File(dir, "export.xls");
        DataExporter.exportXLS(xls);
        Workbook book = Workbook.getWorkbook(xls);
        Sheet sheet = book.getSheet(0);
        // the header row and every record but H and Z
        assertEquals(1 + records.size() - 2, sheet.getRows());
        // Records are comma separated: field 1 lands in column 0 and field 10 in column 9 of the
        // first data row, with the S record's type in column 1; row 0 is the header.
        assertEquals(records.get(1).split(",")[1], sheet.getCell(0, 1).getContents());
        assertEquals("S", sheet.getCell(1, 1).getContents());
        assertEquals(records.get(1).split(",")[10], sheet.getCell(9, 1).getContents());
        book.close();

        File xlsx = new File(dir, "export.xlsx");
        DataExporter.exportXLSXReport(xlsx);
        try (XSSFWorkbook report = new XSSFWorkbook(new FileInputStream(xlsx))) {
            String text = report.getSheetAt(0).getRow(report.getSheetAt(0).getLastRowNum()).getCell(0).getStringCellValue();
            assertEquals("8", text);
        }
        // a unit changed after loading labels the radon column in that unit
        AppUI.unitType = "SI";
        // finally puts US back, so a failed export does not leave SI set for later tests.
        try {
            DataExporter.exportXLSXReport(xlsx);
        } finally {
            AppUI.unitType = "US";
        }
        try (XSSFWorkbook report = new XSSFWorkbook(new FileInputStream(xlsx))) {
            boolean labelled = false;
            for (Row row : report.getSheetAt(0)) {
                for (Cell cell : row) {
                    // The label may sit in any string cell of the first sheet; |= keeps a single
                    // match once found.
                    labelled |= cell.getCellType() == CellType.STRING && cell.getStringCellValue().equals("Radon (Bq/m\u00b3)");
                }
            }
            assertTrue(labelled);
        }

        File text = new File(dir, "export.txt");
        DataExporter.exportRRMText(text);
        List<String> lines = Files.readAllLines(text.toPath());
        // Every record, H and Z included, appears as its own bracketed line starting "[=DB,".
        assertEquals(records.size(), lines.stream().filter(l -> l.startsWith("[=DB,")).count());
        assertTrue(lines.contains("Instrument Serial: 1357"));

        File csv = new File(dir, "export.csv");
        DataExporter.exportCSV(csv);
        lines = Files.readAllLines(csv.toPath());
        assertEquals(records.size(), lines.stream().filter(l -> l.startsWith("=DB,")).count());
        // the count-limiter flags are left out of the data lines
        assertEquals(records.get(1).split(",").length - 2, lines.get(1).split(",").length);
        // The stored chamber 2 factor appears as 6.200.
        assertTrue(lines.contains("Chamber 2 CF:\t\t6.200"));
        File again = new File(dir, "again.csv");
        // A second export to another file must match line for line, so the output does not depend
        // on an earlier export.
        DataExporter.exportCSV(again);
        assertEquals(lines, Files.readAllLines(again.toPath()));
    }

    @Test
    void xlsChamberFormulasDivideEachChamberByItsOwnFactor() throws Exception {
        LoadSavedFile.main(DownloadTest.crmTest().getPath());
        File xls = new File(TestApp.home.toFile(), "factors.xls");
        for (String units : new String[] {"US", "SI"}) {
            AppUI.unitType = units;
            DataExporter.exportXLS(xls);
            Workbook book = Workbook.getWorkbook(xls);
            Sheet sheet = book.getSheet(0);
            int row = 0;
            // Rows are skipped until column 11 holds a formula, passing the header and any rows
            // without one.
            while (!(sheet.getCell(11, row) instanceof FormulaCell)) {
                row++;
            }
            String ch1 = ((FormulaCell) sheet.getCell(11, row)).getFormula();
            String ch2 = ((FormulaCell) sheet.getCell(14, row)).getFormula();
            // Chamber 1 formulas refer to $AE$2 and chamber 2 to $AF$2; AF is column index 31 and
            // row 2 is index 1, the cell where 6.2 is expected, so each chamber divides by its own
            // factor in both unit systems.
            assertTrue(ch1.contains("$AE$2"), ch1);
            assertTrue(ch2.contains("$AF$2"), ch2);
            assertEquals(6.2, Double.parseDouble(sheet.getCell(31, 1).getContents()), 1e-9);
            // The named range Ch2Counts starts in column index 12, column M.
            assertEquals(12, book.findByName("Ch2Counts")[0].getTopLeft().getColumn());
            book.close();
        }
        AppUI.unitType = "US";
    }

    @Test
    void reportImagesStoresAResizedCopyAndDeleteRemovesIt() throws Exception {
        LoadSavedFile.main(DownloadTest.crmTest().getPath());
        File picture = new File(TestApp.home.toFile(), "site.png");
        // 1280 x 960 is 4:3, so halving each side gives the 640 x 480 copy checked below.
        ImageIO.write(new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB), "png", picture);
        // A one-element array lets the event-thread lambda assign the panel, since a captured
        // local must be effectively final.
        ImageSelectionPanel[] panel = new ImageSelectionPanel[1];
        EventQueue.invokeAndWait(() -> panel[0] = new ImageSelectionPanel());
        // btnAdd.doClick runs inside invokeAndWait, so the chooser is answered from this other
        // thread once it is showing.
        Thread chooser = new Thread(() -> {
            try {
                TestApp.waitFor(20, () -> panel[0].jf.isShowing());
                EventQueue.invokeAndWait(() -> {
                    JFileChooser jf = panel[0].jf;
                    jf.setSelectedFile(picture);
                    jf.approveSelection();
                });
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        chooser.start();
        EventQueue.invokeAndWait(() -> panel[0].btnAdd.doClick());
        chooser.join(30000);
        // the chooser's preview leaves the chosen file closed
        assertTrue(TestApp.waitFor(10, () -> panel[0].imgSelectPreview.getIcon() != null));
        // After the preview, no descriptor of this process still points at the picture.
        assertEquals(0, openCount(picture));

        // The copy is kept under imagesDir joined to the loaded file's name, with ".jpg" appended
        // to the picture's own name.
        File stored = new File(InitDirs.imagesDir + MainMenuUI.strLoadedFileName, "site.png.jpg");
        assertTrue(stored.exists());
        BufferedImage copy = ImageIO.read(stored);
        assertEquals(640, copy.getWidth());
        assertEquals(480, copy.getHeight());

        EventQueue.invokeAndWait(() -> {
            HighlightableJLabel preview = panel[0].imagePreviews.getFirst();
            // A synthetic single click selects the first preview so that Delete has a target.
            preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            panel[0].btnDelete.doClick();
            panel[0].dispose();
        });
        assertFalse(stored.exists());
    }

    /** How many of this process's file descriptors refer to the file. */
    static long openCount(File file) {
        // Each entry in /proc/self/fd is a symbolic link to what that descriptor has open; entries
        // that cannot be read, such as ones closed meanwhile, count as no match.
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file.toPath());
                } catch (IOException ex) {
                    return false;
                }
            }).count();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
