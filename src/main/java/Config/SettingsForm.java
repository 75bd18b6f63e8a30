/*
 * Base class for settings windows. A subclass constructor calls addSetting or addFlag, and each
 * call reads the same-named public static AppUI field by reflection and adds a label and an editor
 * to a two-column grid. Save walks the editors in the order they were added, turns each editor
 * into text for AppUI.setSetting, then writes the settings file, runs the applied hook and closes
 * the window. A value that setSetting rejects stops the walk with a dialog and leaves the window
 * open.
 */
package Config;

import MainMenu.AppUI;
import MainMenu.Logging;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * A form of settings: one editor per AppUI setting, shown with its current value. Save copies the
 * edited values into AppUI and writes the settings file.
 */
abstract class SettingsForm extends JFrame {

    /**
     * The LinkedHashMap keeps insertion order, so save applies the settings in the order they were
     * added. A repeated name replaces the editor in the map, but both rows stay in the grid.
     */
    protected final Map<String, JComponent> editors = new LinkedHashMap<>();
    /**
     * Zero rows means any number of rows, with two columns: the label first, then the editor.
     */
    private final JPanel rows = new JPanel(new GridLayout(0, 2, 6, 4));
    /**
     * Protected so that subclasses can insert their own buttons around Save.
     */
    protected final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    SettingsForm(String title) {
        super(title);
        JButton btnSave = new JButton("Save");
        btnSave.addActionListener(evt -> {
            // The window closes only when every value was accepted.
            if (save()) {
                dispose();
            }
        });
        buttons.add(btnSave);
        getContentPane().add(new JScrollPane(rows), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /** A text field, or a combo when choices are given. */
    protected void addSetting(String name, String label, String... choices) {
        String value = current(name);
        JComponent editor;
        if (choices.length > 0) {
            JComboBox<String> combo = new JComboBox<>(choices);
            combo.setSelectedItem(value);
            editor = combo;
        } else {
            // 24 is the field's width in columns, not a length limit.
            editor = new JTextField(value, 24);
        }
        addEditor(name, label, editor);
    }

    protected void addFlag(String name, String label) {
        String value = current(name);
        // The checkbox carries its own text, so the grid's label cell is left empty. It is checked
        // for "true", which is how booleans print, or for "1" (displaySig). Any other text, such
        // as "2", shows the box unchecked.
        addEditor(name, "", new JCheckBox(label, value.equals("true") || value.equals("1")));
    }

    private void addEditor(String name, String label, JComponent editor) {
        editors.put(name, editor);
        rows.add(new JLabel(label));
        rows.add(editor);
    }

    private static String current(String name) {
        try {
            // getField finds only public fields, and get(null) reads a static one. A misspelled
            // name fails while the form is being built, with an IllegalArgumentException that
            // carries the name.
            Object value = AppUI.class.getField(name).get(null);
            return value instanceof org.apache.pdfbox.pdmodel.common.PDRectangle
                    ? AppUI.pageSizeName((org.apache.pdfbox.pdmodel.common.PDRectangle) value) : String.valueOf(value);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(name, ex);
        }
    }

    /** Copies every editor's value into AppUI and writes the settings file; false on a bad value. */
    boolean save() {
        for (Map.Entry<String, JComponent> entry : editors.entrySet()) {
            JComponent editor = entry.getValue();
            String value;
            if (editor instanceof JCheckBox) {
                boolean selected = ((JCheckBox) editor).isSelected();
                // Boolean fields take "true" or "false", but displaySig is an int, so
                // Integer.parseInt("true") would throw. It is written as "1" or "0" instead.
                value = entry.getKey().equals("displaySig") ? (selected ? "1" : "0") : String.valueOf(selected);
            } else if (editor instanceof JComboBox) {
                value = String.valueOf(((JComboBox<?>) editor).getSelectedItem());
            } else {
                value = ((JTextField) editor).getText();
            }
            try {
                AppUI.setSetting(entry.getKey(), value);
            } catch (ReflectiveOperationException | IllegalArgumentException ex) {
                Logging.main("Invalid value '" + value + "' for " + entry.getKey());
                JOptionPane.showMessageDialog(this, "'" + value + "' is not a valid value.", getTitle(), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // saveSettings writes every name in AppUI.SETTINGS, including the ones owned by the other
        // form.
        AppUI.saveSettings();
        applied();
        return true;
    }

    /** What the program does once the new values are in force. */
    protected void applied() {
    }
}
