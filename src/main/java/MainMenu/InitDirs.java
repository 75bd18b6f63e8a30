package MainMenu;

import java.io.File;

/**
 * The program's folders: the program's folder directly under the user's Documents, with the data,
 * reports, fonts and images folders inside it. The paths are read from user.home each time main
 * runs, so a test can point them at a temporary folder.
 */
public class InitDirs {

    public static String userHomeDirectory;
    public static File rootDocumentsDir;
    public static File baseDir;
    public static File dataDir;
    public static File reportsDir;
    public static File fontsDir;
    // Ends with the separator, since callers append a file name directly
    public static String imagesDir;

    static {
        resolve();
    }

    private static void resolve() {
        userHomeDirectory = System.getProperty("user.home");
        rootDocumentsDir = new File(userHomeDirectory, "Documents");
        baseDir = new File(rootDocumentsDir, "RDT");
        dataDir = new File(baseDir, "data");
        reportsDir = new File(baseDir, "reports");
        fontsDir = new File(baseDir, "fonts");
        imagesDir = new File(baseDir, "images").getPath() + File.separator;
    }

    // Resolves the folders from user.home and creates any that are missing
    public static void main() {
        resolve();
        for (File dir : new File[] { baseDir, dataDir, reportsDir, fontsDir, new File(imagesDir) }) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                System.err.println("Unable to create folder " + dir);
            }
        }
    }
}
