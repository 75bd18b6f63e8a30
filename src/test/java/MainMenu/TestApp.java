package MainMenu;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.SwingWorker;

/** Starts the program once per test run, in a temporary home folder. */
public final class TestApp {

    public static Path home;

    private TestApp() {
    }

    public static synchronized AppUI start() throws Exception {
        if (MainMenuUI.appUI == null) {
            home = Files.createTempDirectory("rdt-home");
            System.setProperty("user.home", home.toString());
            MainMenuUI.main(new String[0]);
        }
        return MainMenuUI.appUI;
    }

    /** Runs a worker and waits until its done() has run on the event thread. */
    static void run(SwingWorker<?, ?> worker) throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        worker.addPropertyChangeListener(event -> {
            if ("state".equals(event.getPropertyName()) && event.getNewValue() == SwingWorker.StateValue.DONE) {
                finished.countDown();
            }
        });
        worker.execute();
        if (!finished.await(180, TimeUnit.SECONDS)) {
            throw new IllegalStateException("worker did not finish");
        }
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
