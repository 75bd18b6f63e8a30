/*
 * Builds the Display Settings window with one checkbox per on/off setting of AppUI. After a
 * successful Save it syncs the main window's limiter label and redraws any graph window that is
 * open, so the new flags take effect at once.
 */
package Config;

import MainMenu.AppUI;
import MainMenu.CreateGraph;
import MainMenu.MainMenuUI;

/** Display Settings: the on/off settings. Saving redraws an open graph with them. */
public class FlagForm extends SettingsForm {

    public FlagForm() {
        super("Display Settings");
        addFlag("countLimiter", "Count limiter");
        addFlag("boolUseTwoChambers", "Show both chambers");
        addFlag("excludeFirst4Hours", "Exclude the first four hours from the average");
        addFlag("photodiodeFailureRecovery", "Photodiode failure recovery");
        addFlag("highlightAverage", "Highlight the average in the report");
        addFlag("displayLogo", "Show the logo in the report");
        // displaySig is an int field: addFlag checks the box for "1", and save writes "1" or "0"
        // for this one name.
        addFlag("displaySig", "Show the signature in the report");
        addFlag("boolShowXLSHighlights", "Highlight limited counts in XLS");
        addFlag("showDepInfXLSXReport", "Deployment details in the XLSX report");
        pack();
    }

    /**
     * Runs only after every value has been set and the settings file written. The limiter label is
     * shown exactly when countLimiter is off, and CreateGraph.redraw rebuilds only a graph window
     * that is still displayable.
     */
    @Override
    protected void applied() {
        MainMenuUI.appUI.limiterLabel.setVisible(!AppUI.countLimiter);
        CreateGraph.redraw();
    }
}
