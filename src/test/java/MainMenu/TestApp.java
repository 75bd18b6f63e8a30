package MainMenu;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Starts the program once per test run, in a temporary home folder. */
final class TestApp {

    static Path home;

    private TestApp() {
    }

    static synchronized AppUI start() throws Exception {
        if (MainMenuUI.appUI == null) {
            home = Files.createTempDirectory("rdt-home");
            System.setProperty("user.home", home.toString());
            MainMenuUI.main(new String[0]);
        }
        return MainMenuUI.appUI;
    }

    /** Waits up to the given seconds for a condition, checked on the event thread. */
    static boolean waitFor(int seconds, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            boolean[] met = new boolean[1];
            EventQueue.invokeAndWait(() -> met[0] = condition.getAsBoolean());
            if (met[0]) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
