/*
 * Builds record objects of the selected device type from raw text lines. Each line is split on
 * commas and trimmed, then checked for a minimum token count. For the Recon family it is also
 * checked for an accepted type flag before going to the matching record constructor. Lines failing
 * a check are skipped silently, and lines whose constructor throws are logged and skipped, so the
 * result can hold fewer records than input lines.
 */
package MainMenu;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates various record structs from data read from a file
 */
public class RecordStructFactory {
    /**
     * Creates various types of record structs (based on the AppUI.RDevice selection)
     * @param arrDataFile The arraylist of lines read from a file
     * @param chartDevice An id to indicate which type of record-structure to create
     * @return A dynamic arraylist of RecordStructs of various types
     */
    public static ArrayList parseRecords(ArrayList<String> arrDataFile, AppUI.RDevice chartDevice) {
        // Parses the lines of data from the arraylist where each record is delimited (split) by the ',' character
        String[] lineArgs;
        // A raw list because it mixes record classes; callers cast each element according to
        // chartDevice.
        ArrayList objList = new ArrayList();
        // A null input yields an empty list rather than null.
        if (arrDataFile == null) return objList;
        for (String line : arrDataFile) {
            // Split the line by the comma delimeter
            lineArgs = line.split(",");

            // Normalize each token by trimming whitespace
            for (int i = 0; i < lineArgs.length; i++)
                lineArgs[i] = lineArgs[i].trim();

            // The try sits inside the loop so one bad line does not stop parsing of the rest.
            try {
                // A null chartDevice makes this switch throw NullPointerException, which the catch
                // below logs once per line.
                switch (chartDevice) {
                    case RECON: // Parses the recon device entries
                        // Only want records that have enough data
                        if (lineArgs.length < 15)
                            break;

                        // Parse string and integer fields for RECON records
                        String crmTypeFlag = lineArgs[2];

                        // Any other flag in column 2, including a lowercase one, drops the line
                        // without logging.
                        if (crmTypeFlag.equals("W") || crmTypeFlag.equals("S") || crmTypeFlag.equals("I") || crmTypeFlag.equals("E")) {
                            Logging.main("Adding [RECON] data: " + line);
                            objList.add(new RecordStructCRM(lineArgs));
                        }
                        break;
                    case RECONPLUS: // Parses the Recon Plus device entries
                        // Only want records that have enough data
                        if (lineArgs.length < 31)
                            break;

                        // Parse string and integer fields for Recon Plus records
                        String reconPlusTypeFlag = lineArgs[2];

                        if (reconPlusTypeFlag.equals("W") || reconPlusTypeFlag.equals("S") || reconPlusTypeFlag.equals("I") || reconPlusTypeFlag.equals("E")) {
                            Logging.main("Adding [RECONPLUS] data: " + line);
                            objList.add(new RecordStructReconPlus(lineArgs));
                        }
                        break;
                    case RPM: // Parses the Recon RPM device entries
                        // Only want records that have enough data
                        if (lineArgs.length < 15)
                            break;
            
                        // Parse string and integer fields for Recon RPM records
                        String rpmTypeFlag = lineArgs[2];
            
                        if (rpmTypeFlag.equals("W") || rpmTypeFlag.equals("S") || rpmTypeFlag.equals("I") || rpmTypeFlag.equals("E")) {
                            Logging.main("Adding [RPM] data: " + line);
                            objList.add(new RecordStructRPM(lineArgs));
                        }
                        break;
                    // The three TM variants share one layout and are not filtered by type flag.
                    case TM: // Parses the TM device entries
                    case MTM:
                    case MTM2:
                        // Only want records that have enough data
                        if (lineArgs.length < 22)
                            break;

                        // Parse string and integer fields for TM records
                        Logging.main("Adding [" + chartDevice + "] data: " + line);
                        objList.add(new RecordStructTM(lineArgs));
                        break;
                    // Any other device value produces no records.
                    default:
                        break;
                }
            } catch (Exception ex) {
                // Catching Exception also covers column indexes beyond the line's length inside
                // the record constructors; that line is skipped and parsing goes on.
                Logging.main("ERROR: Found malformed record!");
                Logger.getLogger(RecordStructFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        return objList;
    }
}
