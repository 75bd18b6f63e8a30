package MainMenu;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

/**
 * Starts the program: creates the folders, loads the settings and shows the main window.
 * appUI holds that window for the rest of the program.
 */
public class MainMenuUI extends AppUI {

    public static AppUI appUI;
    // Name and path of the loaded test file
    public static String strLoadedFileName;
    public static String strLoadedFilePath;

    public static void main(String[] args) throws InterruptedException, InvocationTargetException {
        InitDirs.main();
        AppUI.loadSettings();
        Logging.main("Starting RDT " + version);
        EventQueue.invokeAndWait(() -> {
            appUI = new LegacyUI();
            appUI.setVisible(true);
        });
    }
}
