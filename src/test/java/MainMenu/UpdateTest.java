/*
 * Checks the update check against an HTTP server process: a newer version is downloaded into the
 * home Downloads folder, the same version is reported up to date, and a refused connection is
 * reported. checkAnswering sets the manifest address property and runs
 * UpdateManager.checkForUpdates on the test thread. Meanwhile a helper thread answers Yes to each
 * option pane, and their messages are returned in the order shown.
 */
package MainMenu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class UpdateTest {

    /** Runs the check, answering Yes to every message it shows, and returns their texts. */
    static List<String> checkAnswering(String manifest) throws Exception {
        // The program reads the manifest address from this property.
        System.setProperty("rdt.update.url", manifest);
        List<String> messages = new CopyOnWriteArrayList<>();
        AtomicBoolean checking = new AtomicBoolean(true);
        Thread answer = new Thread(() -> {
            try {
                // until the check has returned and no message is left
                while (TestApp.waitFor(2, () -> optionPane() != null) || checking.get()) {
                    EventQueue.invokeAndWait(() -> {
                        JOptionPane pane = optionPane();
                        if (pane != null) {
                            messages.add(String.valueOf(pane.getMessage()));
                            // Yes accepts whatever the message offers, such as the download.
                            pane.setValue(JOptionPane.YES_OPTION);
                            SwingUtilities.getWindowAncestor(pane).dispose();
                        }
                    });
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        answer.start();
        // The check runs on this thread and returns once its messages are answered.
        UpdateManager.checkForUpdates(MainMenuUI.appUI, AppUI.version);
        checking.set(false);
        answer.join(60000);
        return messages;
    }

    /**
     * Returns the first showing dialog whose first content component is an option pane, or null
     * when none is showing.
     */
    static JOptionPane optionPane() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()
                    && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
                return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
            }
        }
        return null;
    }

    @Test
    void aNewerVersionIsDownloadedAndTheSameVersionIsUpToDate() throws Exception {
        TestApp.start();
        // the manifest address is read once, so both stand-ins take the same port
        int port;
        // Port 0 binds any free port; the socket is closed at the end of the try so the server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try (Stub server = Stub.server("stubs/update.py", port, "--version", "v.1.0.7")) {
            List<String> messages = checkAnswering(server.url() + "/manifest.json");
            assertTrue(messages.get(0).contains("Your version:  " + AppUI.version), messages.toString());
            assertTrue(messages.get(0).contains("Latest version: v.1.0.7"));
            File update = new File(System.getProperty("user.home"), "Downloads/AppUpdate.tar.gz");
            // The download finishes after the message is answered, so the file is polled until it
            // is not empty.
            assertTrue(TestApp.waitFor(10, () -> update.length() > 0), update.toString());
        }
        try (Stub server = Stub.server("stubs/update.py", port, "--version", AppUI.version)) {
            List<String> messages = checkAnswering(server.url() + "/manifest.json");
            assertTrue(messages.get(0).contains("Your application is up to date."), messages.toString());
        }
        // No server is left on that port, so the connection is refused.
        List<String> messages = checkAnswering("http://127.0.0.1:" + port + "/manifest.json");
        assertTrue(messages.get(0).startsWith("Could not contact update server:\nConnection refused"), messages.toString());
    }
}
