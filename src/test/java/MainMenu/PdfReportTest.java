/*
 * Generates the PDF report for a loaded test through GeneratePDF and checks the text extracted
 * from it. It covers the company, test details, dates, average and hourly values of a CRM test,
 * the extra pages report images add, and a tamper monitor report with no result section. generate
 * runs the worker to completion, checks that the file lands in the reports folder under the loaded
 * file name, and returns the text PDFBox strips from it.
 */
package MainMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

class PdfReportTest {

    static String generate() throws Exception {
        GeneratePDF worker = new GeneratePDF();
        // TestApp.run returns only after done() has run, so get below does not block.
        TestApp.run(worker);
        File pdf = worker.get();
        assertEquals(new File(InitDirs.reportsDir, MainMenuUI.strLoadedFileName + ".pdf"), pdf);
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    void crmReportHoldsTheCompanyTestDetailsAverageAndHourlyRows() throws Exception {
        AppUI.strCompanyName = "Acme Radon";
        AppUI.strCompanyAddress1 = "1 Test Road";
        LoadSavedFile.main(DownloadTest.crmTest().getPath());
        String text = generate();
        // The company statics are shared, so they are emptied before the assertions can fail.
        AppUI.strCompanyName = AppUI.strCompanyAddress1 = "";
        assertTrue(text.contains("Acme Radon"), text);
        assertTrue(text.contains("1 Test Road"));
        assertTrue(text.contains("Jane Doe"));
        assertTrue(text.contains("12 Main St"));
        assertTrue(text.contains("1357"));
        SimpleDateFormat shown = AppUI.dateTimeFormat;
        // Start and end are stored in one date format and printed in another, so each is parsed
        // and reformatted before searching.
        assertTrue(text.contains(shown.format(AppUI.dateFormatStartEndTime.parse(LoadSavedFile.strStartDate))));
        assertTrue(text.contains(shown.format(AppUI.dateFormatStartEndTime.parse(LoadSavedFile.strEndDate))));
        assertTrue(text.contains("Results (pCi/L)"));
        // Strips the label's prefix and unit to leave the bare number, e.g. "Avg: 2.5 pCi/L" gives
        // "2.5".
        String average = MainMenuUI.appUI.lblFinalAvg.getText().replace("Avg: ", "").replace(" pCi/L", "");
        assertTrue(text.contains("Average: " + average + " pCi/L"), text);
        for (Object[] row : CreateGraph.hourlyRows) {
            // The first five characters of each hourly value in column 1 must appear somewhere in
            // the text.
            assertTrue(text.contains(String.valueOf(row[1]).substring(0, 5)), String.valueOf(row[1]));
        }
        assertTrue(text.contains("Page 1 of "));
    }

    @Test
    void reportImagesAddPagesAndATamperReportHasNoResults() throws Exception {
        LoadSavedFile.main(DownloadTest.crmTest().getPath());
        // imagesDir is joined to the file name by string concatenation.
        File folder = new File(InitDirs.imagesDir + MainMenuUI.strLoadedFileName);
        folder.mkdirs();
        for (int i = 0; i < 5; i++) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, i + ".jpg"));
        }
        // a stray file that is no image is passed over
        Files.writeString(new File(folder, "notes.txt").toPath(), "not an image");
        // Generated with five images and one text file in the folder.
        String before = generate();
        for (File image : folder.listFiles()) {
            image.delete();
        }
        String after = generate();
        // The regex keeps only N from "Page 1 of N"; (?s) lets .* run across line breaks.
        int pages = Integer.parseInt(after.replaceAll("(?s).*Page 1 of (\\d+).*", "$1"));
        // The five images add exactly two pages to the image-free report.
        assertTrue(before.contains("Page 1 of " + (pages + 2)), before);

        // A TM device with one six-hour session.
        try (Stub stub = Stub.device("--model", "TM", "--serial", "99", "--sessions", "1", "--hours", "6")) {
            DownloadTest.download(0);
        }
        String tamper = generate();
        assertTrue(tamper.contains("A Tamper Monitor was used"));
        assertFalse(tamper.contains("Results ("));
        assertFalse(tamper.contains("Hourly Results"));
    }
}
