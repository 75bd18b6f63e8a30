/*
 * Waits for a device command's Future to finish, then shows the given success text on the status
 * line, or logs the failure and asks the user to reconnect.
 */
package MainMenu;

import java.util.concurrent.Future;

/** Puts a finished device command's outcome on the status line. */
final class DeviceCommandResult {

    private DeviceCommandResult() {
    }

    static void report(Future<?> command, String success) {
        try {
            command.get();
            MainMenuUI.appUI.displayProgressLabel(success);
        } catch (Exception ex) {
            Logging.main("ERROR: device command failed: " + ex);
            MainMenuUI.appUI.displayProgressLabel("The device did not answer. Connect again and retry.");
        }
    }
}
