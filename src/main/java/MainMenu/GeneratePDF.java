/*
 * Builds the loaded test's PDF report off the event thread through CreatePdf, then shows the
 * returned file's path, or the cause of the failure, on the status line.
 */
package MainMenu;

import java.io.File;

import javax.swing.SwingWorker;

import pdf.CreatePdf;

/** Generate PDF: writes the loaded test's report into the reports folder. */
class GeneratePDF extends SwingWorker<File, Void> {

    @Override
    protected File doInBackground() throws Exception {
        MainMenuUI.appUI.displayProgressLabel("Generating PDF...");
        return CreatePdf.main();
    }

    @Override
    protected void done() {
        try {
            MainMenuUI.appUI.displayProgressLabel("PDF saved to " + get());
        } catch (Exception ex) {
            Logging.main("ERROR: PDF generation failed: " + ex);
            // get wraps the worker's exception in an ExecutionException, so getCause gives the
            // exception CreatePdf actually threw.
            MainMenuUI.appUI.displayProgressLabel("Unable to generate the PDF: " + ex.getCause());
        }
    }
}
