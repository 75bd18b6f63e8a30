package MainMenu;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends each message with a timestamp to the day's log file in the logs folder of the
 * program's folder, and prints it.
 */
public class Logging {

    private static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static synchronized void main(String message) {
        Date now = new Date();
        String line = STAMP.format(now) + " " + message;
        System.out.println(line);
        File logsDir = new File(InitDirs.baseDir, "logs");
        if (!logsDir.isDirectory() && !logsDir.mkdirs()) {
            return;
        }
        try (PrintWriter pw = new PrintWriter(new FileWriter(new File(logsDir, "RDT_" + DAY.format(now) + ".log"), true))) {
            pw.println(line);
        } catch (IOException ex) {
            System.err.println("Unable to write log: " + ex.getMessage());
        }
    }
}
