/*
 * Shows a Swing window where the user narrows the loaded data set to a start and end time and then
 * redraws the graph for that range. On construction it scans the shared LoadSavedFile buffer for
 * "=DB" records, fills both combo boxes with formatted timestamps, and maps each label to the
 * record's field 1 in addressIndex. Changing a selection rewrites startDateTime or endDateTime in
 * the "MM,dd,yy,HH,mm" form and refreshes the labels and the hour total. Save writes the chosen
 * addresses and the averaging flag to LoadSavedFile, reloads and processes the range buffer, and
 * queues the graph redraw. Use All drops the range and refills the boxes from the full file
 * buffer.
 */
package MainMenu;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

public class RangeSelectionFrame extends javax.swing.JFrame {    
    /**
     * Holds the range ends in originalFormat text. It stays "not set" until a record or a
     * selection sets it, and RefreshStartEndDateLabels cannot parse that value, so it only logs.
     */
    private String startDateTime;
    private String endDateTime;
    /**
     * The pattern matches the order in which record fields 4, 5, 3, 6 and 7 (month, day, year,
     * hour, minute) are joined with commas, so raw record values parse directly.
     */
    private SimpleDateFormat originalFormat = new SimpleDateFormat("MM,dd,yy,HH,mm");
    /**
     * Adding, selecting and removing items fires the combo boxes' action events. The handlers act
     * only once this is true, so the boxes are not read while half filled.
     */
    private boolean comboBoxesLoaded = false;
    /**
     * Maps each formatted date label to field 1 of its record. If two records format to the same
     * label, the later put overwrites the earlier one, and Save resolves the chosen labels through
     * this map.
     */
    private Map<String, String> addressIndex;
    
    /**
     * Components must exist before the checkbox is set and the boxes are filled. The boxes are
     * filled before the labels are refreshed because filling is what sets startDateTime and
     * endDateTime from the S and E records.
     */
    public RangeSelectionFrame() {
        startDateTime = "not set";
        endDateTime = "not set";
        addressIndex = new HashMap<>();
        initComponents();
        // Restores the averaging choice from the last Save so that reopening the window shows it.
        chkIncludeFirstFourHours.setSelected(LoadSavedFile.rangeAverageFirstFourHours);
        PopulateComboBoxes();
        RefreshStartEndDateLabels();
    }
    
    // JDK variables declaration - DO NOT MODIFY                     
    private javax.swing.JButton btnSave;
    private javax.swing.JButton btnUseAll;
    private javax.swing.JComboBox<String> cboEndTime;
    private javax.swing.JComboBox<String> cboStartTime;
    private javax.swing.JLabel lblEnd;
    private javax.swing.JLabel lblEndText;
    private javax.swing.JLabel lblStart;
    private javax.swing.JLabel lblStartText;
    private javax.swing.JLabel lblTotalHours;
    private javax.swing.JLabel lblTotalHoursText;
    private JCheckBox chkIncludeFirstFourHours;
    // End of variables declaration  
    
    private void initComponents() {

        lblStart = new javax.swing.JLabel();
        lblEnd = new javax.swing.JLabel();
        lblTotalHours = new javax.swing.JLabel();
        cboStartTime = new javax.swing.JComboBox<>();
        cboEndTime = new javax.swing.JComboBox<>();
        btnUseAll = new javax.swing.JButton();
        btnSave = new javax.swing.JButton();
        lblStartText = new javax.swing.JLabel();
        lblEndText = new javax.swing.JLabel();
        lblTotalHoursText = new javax.swing.JLabel();
        chkIncludeFirstFourHours = new javax.swing.JCheckBox();

        // Closing the window disposes only this frame, and without Save no LoadSavedFile range
        // field is changed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        lblStart.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12)); // NOI18N
        lblStart.setText("Start:");

        lblEnd.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12)); // NOI18N
        lblEnd.setText("End:");

        lblTotalHours.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12)); // NOI18N
        lblTotalHours.setText("Total Hours:");

        cboStartTime.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12)); // NOI18N
        cboStartTime.setToolTipText("Select start time of the test.");
        cboStartTime.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cboStartTimeActionPerformed(evt);
            }
        });

        cboEndTime.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12)); // NOI18N
        cboEndTime.setToolTipText("Select end time of the test.");
        cboEndTime.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cboEndTimeActionPerformed(evt);
            }
        });

        btnUseAll.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12)); // NOI18N
        btnUseAll.setText("Use All");
        btnUseAll.setToolTipText("Undo changes you have made, and use all of the test.");
        btnUseAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUseAllActionPerformed(evt);
            }
        });

        btnSave.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12)); // NOI18N
        btnSave.setText("Save");
        btnSave.setToolTipText("Close window and redraw graph with your selection.");
        btnSave.setPreferredSize(new java.awt.Dimension(73, 25));
        btnSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });

        lblStartText.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12)); // NOI18N

        lblEndText.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12)); // NOI18N

        lblTotalHoursText.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 14)); // NOI18N

        chkIncludeFirstFourHours.setText("Average First Four Hours");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(cboStartTime, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cboEndTime, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(lblStart)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblStartText))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(lblEnd)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblEndText))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(lblTotalHours)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblTotalHoursText))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(12, 12, 12)
                                .addComponent(btnUseAll)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnSave, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(chkIncludeFirstFourHours))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // The flexible gap after the checkbox pushes the combo boxes and buttons to the bottom of
        // the window.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblStart)
                    .addComponent(lblStartText))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblEnd)
                    .addComponent(lblEndText))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblTotalHours)
                    .addComponent(lblTotalHoursText))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkIncludeFirstFourHours)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(cboStartTime, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cboEndTime, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnUseAll)
                    .addComponent(btnSave, javax.swing.GroupLayout.PREFERRED_SIZE, 21, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        pack();
    }                      

    private void btnUseAllActionPerformed(java.awt.event.ActionEvent evt) {       
        // Drops the labels that belonged to the range buffer so that only full-file labels can be
        // looked up afterwards.
        addressIndex.clear(); // clear list                                                       
        // With this false, PopulateComboBoxes reads fileBuffer instead of rangeBuffer.
        LoadSavedFile.dataRangePresent = false;
        chkIncludeFirstFourHours.setSelected(false);
        // The listeners ignore the emptied boxes until PopulateComboBoxes has refilled them.
        comboBoxesLoaded = false;
        
        // Any exception while emptying the boxes is discarded, and the refill still runs.
        try {
            cboStartTime.removeAllItems();
            cboEndTime.removeAllItems();
        } 
        catch (Exception e) {}
        PopulateComboBoxes();
    }                                       

    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {     
        // A label that is missing from addressIndex yields null here.
        LoadSavedFile.userRangeStartAddress = addressIndex.get(cboStartTime.getSelectedItem());
        // Both addresses are stored on LoadSavedFile before rangeBuffer is cleared and
        // LoadRangeBuffer is called.
        LoadSavedFile.userRangeEndAddress = addressIndex.get(cboEndTime.getSelectedItem());
        LoadSavedFile.rangeBuffer.clear();
        LoadSavedFile.LoadRangeBuffer();
        
        // dispose only hides and releases the window, and the rest of this method still runs.
        this.dispose();
        // The checkbox is read after dispose, which is fine because its state stays on the
        // component.
        LoadSavedFile.rangeAverageFirstFourHours = chkIncludeFirstFourHours.isSelected();
        
        LoadSavedFile.dataRangePresent = true;
        LoadSavedFile.ProcessBuffer(LoadSavedFile.rangeBuffer); // parse new data set
        
        // Both values are copied into finals because the anonymous Runnable can only capture
        // effectively final locals. The user's excludeFirst4Hours setting is captured here, before
        // the runnable overrides it.
        final boolean applyAverageFirstFourHours = LoadSavedFile.rangeAverageFirstFourHours;
        final boolean originalExcludeFirstFourHours = MainMenuUI.appUI.excludeFirst4Hours; // save the excludeF4 control for later
        
        // The redraw is queued to run on the event dispatch thread after this handler returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // dataRangePresent is read when the runnable runs, not when it was queued.
                if (LoadSavedFile.dataRangePresent) {
                    // The checkbox asks for averaging, so exclusion is its negation: a checked box
                    // sets excludeFirst4Hours to false for this draw only.
                    MainMenuUI.appUI.excludeFirst4Hours = !applyAverageFirstFourHours; // apply the range's averaging choice for this redraw
                }
                
                // Both channel failure flags are cleared before CreateGraph runs, so failures
                // recorded in an earlier draw do not carry over.
                CreateGraph.photodiodeFailure_Ch1 = false;
                CreateGraph.photodiodeFailure_Ch2 = false;
                
                try {
                    // draw the graph
                    String[] graphArgs = {"Radon Concentration", LoadSavedFile.strOpenFileName};
                    CreateGraph.main(graphArgs);
                } 
                finally {
                    // The finally block restores the user's setting even if CreateGraph.main
                    // throws.
                    if (LoadSavedFile.dataRangePresent) {
                        MainMenuUI.appUI.excludeFirst4Hours = originalExcludeFirstFourHours; // restore the excludeF4 control for user
                    }
                }
            }
        });
    } 

    private void cboStartTimeActionPerformed(java.awt.event.ActionEvent evt) {                                             
        // During a refill the boxes can be empty, and getSelectedItem would then be null. The flag
        // keeps toString from being called on it.
        if (comboBoxesLoaded) {
            SetStartEndDateStrings("start", cboStartTime.getSelectedItem().toString());
            RefreshStartEndDateLabels();
        }
    }                                            

    /**
     * Mirrors the start handler, but writes endDateTime.
     */
    private void cboEndTimeActionPerformed(java.awt.event.ActionEvent evt) {                                           
        if (comboBoxesLoaded) {
            SetStartEndDateStrings("end", cboEndTime.getSelectedItem().toString());
            RefreshStartEndDateLabels();
        }
    } 
                               
    public static void main(String args[]) {

    }

    /**
     * After a Save, dataRangePresent is true, so reopening the window lists only the records of
     * the saved range. The flag is set only after loading so that events from addItem are ignored.
     */
    private void PopulateComboBoxes() {
        if(!LoadSavedFile.dataRangePresent)
            LoadDateStringsFromDataSet(LoadSavedFile.fileBuffer);
        else
           LoadDateStringsFromDataSet(LoadSavedFile.rangeBuffer);
        
        comboBoxesLoaded = true;      
    }
    
    /**
     * Only lines containing "=DB" and none of "H", "W" or "Z" anywhere in the line are used. Each
     * such line must split into at least eight comma fields: 1 is the address, 3 the year, 4 the
     * month, 5 the day, 6 the hour and 7 the minute.
     */
    private void LoadDateStringsFromDataSet(LinkedList<String> dataSet) {
        String currentLine = null;
        String[] currentLine_parsed = null;
        // Starting at 6 makes the first matching record a combo entry. Trace: after that record
        // the counter is reset to 0 and incremented to 1, the next five records raise it to 6, and
        // the seventh record is added. Entries therefore come from matching records 1, 7, 13 and
        // so on.
        int hourCounter = 6;
        
        for(int i = 0; i < dataSet.size(); i++) {
            currentLine = dataSet.get(i);
            if(currentLine.contains("=DB") && !currentLine.contains("H") && !currentLine.contains("W") && !currentLine.contains("Z")) {
                currentLine_parsed = currentLine.split(",");
                
                // When several lines contain "S", the last one sets startDateTime. Its label is
                // registered in addressIndex even when it is not one of the sixth records listed
                // in the boxes.
                if(currentLine.contains("S")) {
                    SetStartEndDateStrings("start",currentLine_parsed[4], currentLine_parsed[5], currentLine_parsed[3], currentLine_parsed[6], currentLine_parsed[7]);
                    addressIndex.put(GetDateStringFormatted(currentLine_parsed), currentLine_parsed[1]);
                }
                
                if(currentLine.contains("E")) {
                    SetStartEndDateStrings("end",currentLine_parsed[4], currentLine_parsed[5], currentLine_parsed[3], currentLine_parsed[6], currentLine_parsed[7]);
                    addressIndex.put(GetDateStringFormatted(currentLine_parsed), currentLine_parsed[1]);
                }
                
                // only every sixth data record becomes a selectable entry
                if(hourCounter == 6) {
                    cboStartTime.addItem(GetDateStringFormatted(currentLine_parsed));
                    // Each add reselects index 0, so the start box stays on the earliest entry.
                    // The end box below always moves to the newest entry, so the default range
                    // spans all listed entries.
                    cboStartTime.setSelectedIndex(0);
                    
                    cboEndTime.addItem(GetDateStringFormatted(currentLine_parsed));
                    cboEndTime.setSelectedIndex(cboEndTime.getItemCount() - 1);
                    addressIndex.put(GetDateStringFormatted(currentLine_parsed), currentLine_parsed[1]);
                    hourCounter = 0;
                }               
                hourCounter++;
            }
        }
    }
    
    /**
     * Rebuilds the raw month, day, year, hour and minute order from the split fields and reformats
     * it with AppUI.niceDateFormat. For example, fields 3="21", 4="03", 5="14", 6="09" and 7="30"
     * are parsed as "03,14,21,09,30".
     */
    private String GetDateStringFormatted(String[] reconString) {
        String strFormattedDate = "not set";
        
        try {

            Date tempDate =  originalFormat.parse(reconString[4] + "," +reconString[5] + "," +reconString[3] + "," +reconString[6] + "," + reconString[7]);
            strFormattedDate = AppUI.niceDateFormat.format(tempDate);
        }
        catch (Exception anyEx) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                anyEx.printStackTrace(pw);
                Logging.main(sw.toString());
        } 
        finally {
            // Because the return is in finally, a parse failure is logged and "not set" is
            // returned instead of an exception. Several failing records would therefore all share
            // the key "not set" in addressIndex.
            return strFormattedDate;
        }
    }
    
    /**
     * Joins the raw field values without parsing them. Any startOrEnd other than "start" or "end"
     * changes nothing.
     */
    private void SetStartEndDateStrings(String startOrEnd, String month, String day, String year, String hour, String minute) {
        switch (startOrEnd) {
            case "start": startDateTime = month + "," + day + "," + year +  
                    "," + hour + "," + minute;
                break;
            case "end": endDateTime = month + "," + day + "," + year +  
                    "," + hour + "," + minute;
                break;
        }   
    }    
    
    /**
     * Converts a combo label back into originalFormat text. If parsing fails, it logs the error
     * and keeps the previous value.
     */
    private void SetStartEndDateStrings(String startOrEnd, String comboBoxNiceDateFormatString) {
        try {
            Date stringDate = AppUI.niceDateFormat.parse(comboBoxNiceDateFormatString);
            switch (startOrEnd) {
                case "start": startDateTime = originalFormat.format(stringDate);
                    break;
                case "end": endDateTime = originalFormat.format(stringDate);
                    break;
            }
        } catch (Exception anyEx) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                anyEx.printStackTrace(pw);
                Logging.main(sw.toString());
          
        } 
    }
    
    /**
     * Both stored strings must parse with originalFormat, otherwise the labels and colour stay as
     * they were and the error is logged.
     */
    private void RefreshStartEndDateLabels() {
        try {
            Date startDate = originalFormat.parse(startDateTime);
            Date endDate = originalFormat.parse(endDateTime);
            
            lblStartText.setText(AppUI.niceDateFormat.format(startDate));
            lblEndText.setText(AppUI.niceDateFormat.format(endDate));
            // getTime() returns milliseconds, so 3600000 milliseconds in an hour
            lblTotalHoursText.setText(Long.toString((endDate.getTime() - startDate.getTime()) / 3600000));
            
            // Make the "Total Hours" red if it's below 48.
            if (Integer.parseInt(lblTotalHoursText.getText().toString()) < 48) {
                lblTotalHoursText.setForeground(Color.RED);
            } 
            else {
                lblTotalHoursText.setForeground(Color.GREEN);
            }
        } catch (Exception anyEx) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            anyEx.printStackTrace(pw);
            Logging.main(sw.toString());
        }
    }
}
