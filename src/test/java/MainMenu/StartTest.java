/*
 * Checks that MainMenuUI.main opens a LegacyUI window showing the version, the connect, config,
 * open-file, open-PDF and close buttons, with the session and report controls hidden, and that the
 * data, reports, fonts and images folders exist under the temporary home.
 */
package MainMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void mainOpensTheLegacyWindowWithOnlyItsStartControls() throws Exception {
        // a window of its own, as the start leaves it, whatever other tests did before
        AppUI previous = TestApp.start();
        MainMenuUI.main(new String[0]);
        previous.dispose();
        AppUI ui = MainMenuUI.appUI;
        assertTrue(ui instanceof LegacyUI);
        assertTrue(TestApp.waitFor(10, ui::isShowing));
        assertEquals(AppUI.version, ui.lblVersion.getText());
        // The limiter label is visible exactly when countLimiter is off.
        assertEquals(!AppUI.countLimiter, ui.limiterLabel.isVisible());
        assertTrue(ui.btnConnect.isVisible());
        assertTrue(ui.btnConfig.isVisible());
        assertTrue(ui.btnOpenSavedFile.isVisible());
        assertTrue(ui.btnOpenPDF.isVisible());
        assertTrue(ui.btnCloseProgram.isVisible());
        assertFalse(ui.btnDownloadSession.isVisible());
        assertFalse(ui.btnGeneratePDF.isVisible());
        assertFalse(ui.cboSessionSelect.isVisible());
        assertFalse(ui.txtNewFileName.isVisible());
        // imagesDir is a String, so it is wrapped in a File for the check.
        for (File dir : new File[] {InitDirs.dataDir, InitDirs.reportsDir, InitDirs.fontsDir, new File(InitDirs.imagesDir)}) {
            assertTrue(dir.isDirectory(), dir + " exists");
            // Every folder lies under the temporary home because user.home was pointed there.
            assertTrue(dir.toPath().startsWith(TestApp.home), dir + " is under the home folder");
        }
    }
}
