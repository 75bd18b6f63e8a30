/*
 * Checks that the settings forms and the backup utility work through the app that TestApp starts.
 * The first test fills the Config_2 and FlagForm editors on the Swing event thread and saves them.
 * It then resets the AppUI statics to a fresh start's values, reloads the settings file and checks
 * that each saved value came back, and finally saves the starting values again. The second test
 * writes a data file and a log under baseDir and zips baseDir. It deletes the data file and unzips
 * into rootDocumentsDir, expecting the logs to be missing from the archive and the data file to
 * return.
 */
package Config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MainMenu.AppUI;
import MainMenu.BackupManager;
import MainMenu.InitDirs;
import MainMenu.MainMenuUI;
import MainMenu.TestApp;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void savedFormsSurviveARestartAndChangeTheLimiterLabel() throws Exception {
        TestApp.start();
        // The forms are Swing components, so they are built, filled and saved on the event thread;
        // invokeAndWait returns only after both saves have run, so the checks below see the
        // written settings.
        EventQueue.invokeAndWait(() -> {
            Config_2 config = new Config_2();
            ((JComboBox<?>) config.editors.get("unitType")).setSelectedItem("SI");
            ((JTextField) config.editors.get("strCompanyName")).setText("Acme Radon");
            ((JTextField) config.editors.get("intPDFMarginTop")).setText("55");
            assertTrue(config.save());
            // FlagForm is a separate form holding the check-box options; displaySig is a check box
            // here but an int in AppUI, so unticking it is expected to read back as 0 after
            // reloading.
            FlagForm flags = new FlagForm();
            ((JCheckBox) flags.editors.get("countLimiter")).setSelected(false);
            ((JCheckBox) flags.editors.get("displaySig")).setSelected(false);
            assertTrue(flags.save());
        });
        // Read after invokeAndWait so the label reflects the saves; with the count limiter
        // unticked the label is expected to show, and once it is ticked again further down it is
        // expected hidden.
        assertTrue(MainMenuUI.appUI.limiterLabel.isVisible());

        // what a restart starts from, then the settings file
        AppUI.unitType = "US";
        AppUI.strCompanyName = "";
        AppUI.intPDFMarginTop = 40;
        AppUI.countLimiter = true;
        AppUI.displaySig = 1;
        // loadSettings must overwrite each reset value from the file, so any field still holding
        // its reset value means it was not saved or not read back.
        AppUI.loadSettings();
        assertEquals("SI", AppUI.unitType);
        assertEquals("Acme Radon", AppUI.strCompanyName);
        assertEquals(55, AppUI.intPDFMarginTop);
        assertFalse(AppUI.countLimiter);
        assertEquals(0, AppUI.displaySig);

        // Saves the same values assigned above as the restart state, so tests that run after this
        // one start from those settings.
        EventQueue.invokeAndWait(() -> {
            Config_2 config = new Config_2();
            ((JComboBox<?>) config.editors.get("unitType")).setSelectedItem("US");
            ((JTextField) config.editors.get("strCompanyName")).setText("");
            ((JTextField) config.editors.get("intPDFMarginTop")).setText("40");
            assertTrue(config.save());
            FlagForm flags = new FlagForm();
            ((JCheckBox) flags.editors.get("countLimiter")).setSelected(true);
            ((JCheckBox) flags.editors.get("displaySig")).setSelected(true);
            assertTrue(flags.save());
        });
        assertFalse(MainMenuUI.appUI.limiterLabel.isVisible());
    }

    @Test
    void backupLeavesOutLogsAndRestorePutsTheFolderBack() throws Exception {
        TestApp.start();
        Path base = InitDirs.baseDir.toPath();
        Path data = base.resolve("data").resolve("kept.json");
        Files.createDirectories(data.getParent());
        Files.writeString(data, "[]");
        Files.createDirectories(base.resolve("logs"));
        Files.writeString(base.resolve("logs").resolve("today.log"), "log");
        // The archive goes into a new temp directory outside baseDir, so it is not among the files
        // being zipped.
        Path zip = Files.createTempDirectory("rdt-backup").resolve("backup.zip");

        BackupManager.BackupUtil.zipDirectory(base, zip);
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            // Matched by suffix and substring because entry names carry leading folders; a "logs/"
            // anywhere in a name would mean the log folder or its file was packed.
            assertTrue(archive.stream().anyMatch(e -> e.getName().endsWith("data/kept.json")));
            assertFalse(archive.stream().anyMatch(e -> e.getName().contains("logs/")));
        }
        // Deleting the data file before restoring makes the read below show that its content came
        // back from the archive.
        Files.delete(data);
        // Unzipping into rootDocumentsDir must recreate the file at its old place under baseDir,
        // so the archive's entry paths start above baseDir's own folder.
        BackupManager.BackupUtil.unzip(zip, InitDirs.rootDocumentsDir.toPath());
        assertEquals("[]", Files.readString(data));
        // The logs folder was never deleted, so this only checks that the restore left it in
        // place.
        assertTrue(new File(InitDirs.baseDir, "logs").isDirectory());
    }
}
