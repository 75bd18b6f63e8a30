/*
 * Builds the main window on top of AppUI. The constructor lays out the form, attaches edit
 * listeners to the deployment text fields and hides every session and file control except Open
 * Saved File. Most button handlers create a fresh worker object and call execute, or open a
 * separate settings, image or flag frame; opening a saved file runs LoadSavedFile.main on a new
 * thread. The static field ui points at the constructed window, so the static listener code can
 * reach its zipCode, which is kept in step with the weather location field. Any edit to the
 * customer, site, location or weather fields sets AppUI.rewriteDataFile, and leaving or submitting
 * the weather field refreshes the weather cache when the trimmed text differs from the cached
 * location.
 */
package MainMenu;

import Config.Config_2;
import Config.FlagForm;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Concrete main window. The deployment text fields it assigns in initComponents are static,
 * because the static methods below use them. A second instance would therefore repoint those
 * fields at its own components, and the listeners of the first window would stop being reached
 * through them.
 */
public class LegacyUI extends AppUI {
    
    /**
     * Holds the raw text of the weather report location field. The document listener updates it on
     * every edit, and so do the Enter handler and setZipCode. It is read through getZipCode and
     * getCurrentZipCode.
     */
    private String zipCode;
    /**
     * Last constructed window, assigned at the start of the constructor. The static weather
     * listener writes ui.zipCode, and commitZipIfChanged and getCurrentZipCode test it for null.
     */
    public static LegacyUI ui;

    /**
     * Creates new form LegacyUI
     */
    public LegacyUI() 
    {
        // Must run before InitDeploymentFields. The weather document listener writes ui.zipCode,
        // so a null ui would throw on the first edit of that field.
        ui = this;
        
        // Creates every component and assigns the component fields. Every later step in the
        // constructor, including attaching listeners and hiding controls, needs these fields to be
        // non-null.
        initComponents();
        
        // Set size for the svg
        lblRadonScoutQuickCal.setPreferredSize(new Dimension(580, 102));
        lblRadonScoutQuickCal.setSize(580, 102);
        // Set SVG icon
        lblRadonScoutQuickCal.setIcon(new HiDPISvgIcon("/MainMenu/RadElecReconDownloadTool_legacy.svg", 580, 183));
        
        // Get Zip Code from the weather report location field
        zipCode = txtWeatherReportLocation.getText();
    
        // Check for the existence of the XLS template
        File xlsTemplate = new File("ReconTemplate.xls");
        // The template is looked up relative to the process working directory. A missing file only
        // logs a message: startup continues and no control is disabled here because of it.
        if(!xlsTemplate.exists()) {
            Logging.main("XLS template not present. You will not be able to create XLS files.");
        }
        
        // Listeners are attached only after the components exist. From here on, every change to
        // the four fields sets AppUI.rewriteDataFile, whether the user types it or code calls
        // setText.
        InitDeploymentFields();

        // Hide the following components since nothing is loaded initially
        lblReconSN.setVisible(false);
        lblFirmwareVersion.setVisible(false);
        lblDataSessions.setVisible(false);
        btnClearSession.setVisible(false);
        btnClearMemory.setVisible(false);
        btnAllDataDump.setVisible(false);
        btnDownloadSession.setVisible(false);
        // Open Saved File stays visible, so loading a stored file is the one file action offered
        // at startup; the other controls in this block start hidden.
        btnOpenSavedFile.setVisible(true);
        btnGeneratePDF.setVisible(false);
        btnExport.setVisible(false);
        btnEraseReconData.setVisible(false);
        lblLoadedFile.setVisible(false);
        lblLoadedFileName.setVisible(false);
        btnSyncTime.setVisible(false);
        btnClearTamperFlag.setVisible(false);
        btnMainImages.setVisible(false);
        btnDisplaySettings.setVisible(false);
        
        // Set Version on main window
        lblVersion.setText(version);
        
        // Hide the "count limiter off" label when the count limiter is on
        if(countLimiter)limiterLabel.setVisible(false);
        
        // File naming starts disabled and the session combo hidden, alongside the other session
        // controls set invisible above.
        EnableFileNaming(false);
        cboSessionSelect.setVisible(false);
    }
    
    /**
     * This method adds listeners that track changes to the Customer Information,
     * Test Site Information, Test Location and weather report location fields.
     */
    public static void InitDeploymentFields() 
    {
        // Add listener for changes to Customer Information
        txtCustomerInfo.getDocument().addDocumentListener(new DocumentListener(){
        // All three DocumentListener callbacks set the same flag, so insertion, removal and
        // attribute changes all count as an edit. JTextComponent.setText fires removal and
        // insertion events, so text loaded or cleared by code also sets the flag.
        @Override
        public void changedUpdate(DocumentEvent e) {
            AppUI.rewriteDataFile = true;
        }
        @Override
        public void removeUpdate(DocumentEvent e) {
            AppUI.rewriteDataFile = true;
        }
        @Override
        public void insertUpdate(DocumentEvent e) {
            AppUI.rewriteDataFile = true;
        }
        });
        
        // Add listener for changes to Site Address
        txtTestSiteInfo.getDocument().addDocumentListener(new DocumentListener(){
        // The site text area follows the same rule: any change sets AppUI.rewriteDataFile. Nothing
        // in this class ever resets the flag to false.
        @Override
        public void changedUpdate(DocumentEvent e) {
            AppUI.rewriteDataFile = true;
        }
        @Override
        public void removeUpdate(DocumentEvent e) {
            AppUI.rewriteDataFile = true;
        }
        @Override
        public void insertUpdate(DocumentEvent e) {
            AppUI.rewriteDataFile = true;
        }
        });
        
        // Add listener for changes to Site Location
        txtLocation.getDocument().addDocumentListener(new DocumentListener(){
        // The single-line location field gets the same listener, so its edits also mark the data
        // file for rewriting.
        @Override
        public void changedUpdate(DocumentEvent e) {
            AppUI.rewriteDataFile = true;
        }
        @Override
        public void removeUpdate(DocumentEvent e) {
            AppUI.rewriteDataFile = true;
        }
        @Override
        public void insertUpdate(DocumentEvent e) {
            AppUI.rewriteDataFile = true;
        }
        });

        // One listener object serves all three callbacks, so the mirrored zipCode and the rewrite
        // flag always change together. The mirror keeps the raw, untrimmed text; for example, "
        // 12345 " is stored with its spaces.
        DocumentListener zipListener = new DocumentListener() {
            private void handleChange() {
                // The listener is built in a static method and has no outer instance, so it writes
                // zipCode through the static ui. That means it updates whichever window ui names
                // when the edit happens.
                ui.zipCode = txtWeatherReportLocation.getText();
                AppUI.rewriteDataFile = true;
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                handleChange();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                handleChange();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                handleChange();
            }
        };
        // Document events fire on every edit, so zipCode follows each keystroke. The weather
        // refresh check below runs only on Enter or on loss of focus, not once per character.
        txtWeatherReportLocation.getDocument().addDocumentListener(zipListener);
        // Pressing Enter fires this listener and also the Enter handler registered in
        // initComponents. Both run for the same key press, one committing the weather check and
        // the other copying the text into zipCode.
        txtWeatherReportLocation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                commitZipIfChanged();
            }
        });
        // Leaving the field also commits, so a value typed without pressing Enter still reaches
        // the weather cache check. Pressing Enter and then tabbing away runs the check twice, and
        // the second run refreshes again only if the comparison still differs.
        txtWeatherReportLocation.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitZipIfChanged();
            }
        });
    }

    /**
     * Compares the trimmed field text with LoadSavedFile.strReportWeatherLocation and calls
     * refreshWeatherCacheIfLocationChanged only on a mismatch, passing the untrimmed text.
     * Example: field " 12345 " against a cached "12345" trims to equal, so nothing is called.
     * Field "Springfield, IL" against a null cache is compared with the empty string and triggers
     * the refresh with "Springfield, IL".
     */
    private static void commitZipIfChanged() {
        // Falls back to the empty string when no window or field exists yet. That case calls the
        // refresh only if the cache already holds a non-empty value.
        String fieldValue = (ui != null && txtWeatherReportLocation != null)
                ? txtWeatherReportLocation.getText()
                : "";
        String normalizedFieldValue = fieldValue != null ? fieldValue.trim() : "";
        // A null cache is treated as empty, so the equals call below never runs on null.
        String cachedLocation = LoadSavedFile.strReportWeatherLocation != null
                ? LoadSavedFile.strReportWeatherLocation
                : "";
        if (!cachedLocation.equals(normalizedFieldValue)) {
            LoadSavedFile.refreshWeatherCacheIfLocationChanged(fieldValue);
        }
    }

    /**
     * Returns the mirrored text as it was last stored, without trimming.
     */
    public String getZipCode()
    {
        return zipCode;
    }
    
    /**
     * Sets the mirror first and the field second. Because setText fires the document listener, the
     * listener then overwrites zipCode with the field text and sets AppUI.rewriteDataFile. No
     * Enter or focus event occurs here, so commitZipIfChanged is not run by this call.
     */
    public void setZipCode(String zipCode)
    {
        this.zipCode = zipCode;
        txtWeatherReportLocation.setText(zipCode);
    }

    /**
     * Runs the AppUI handling first, then writes the raw location into the field, with null turned
     * into the empty string. In this override formattedLocation reaches only the superclass call;
     * the field shows the unformatted location.
     */
    @Override
    protected void applyWeatherLocation(String location, String formattedLocation)
    {
        super.applyWeatherLocation(location, formattedLocation);
        String normalized = location != null ? location : "";
        setZipCode(normalized);
    }
    
    /**
     * Static access for code that has no window reference. Returns null until a LegacyUI has been
     * constructed.
     */
    public static String getCurrentZipCode()
    {
        return (ui != null) ? ui.getZipCode() : null;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every call creates a new component, replacing whatever the field held before. Listeners
        // and settings made later in this method act on these new objects.
        btnCloseProgram = new JButton();
        lblRadonScoutQuickCal = new JLabel();
        lblSystemConsole = new JLabel();
        btnConnect = new JButton();
        lblReconSN = new JLabel();
        lblFirmwareVersion = new JLabel();
        lblDataSessions = new JLabel();
        btnConfig = new JButton();
        lblTestSiteInfo = new JLabel();
        jScrollPane1 = new JScrollPane();
        txtTestSiteInfo = new JTextArea();
        jScrollPane2 = new JScrollPane();
        txtCustomerInfo = new JTextArea();
        lblCustomerInfo = new JLabel();
        lblLocation = new JLabel();
        txtLocation = new JTextField();
        pnlSelectSession = new JPanel();
        cboSessionSelect = new JComboBox<>();
        txtNewFileName = new JTextField();
        chkUseStreetAddressForFilename = new JCheckBox();
        pnlSessionInfo = new JPanel();
        lblLoadedFile = new JLabel();
        lblLoadedFileName = new JLabel();
        lblFinalAvg = new JLabel();
        pnlRightButtons = new JPanel();
        btnAllDataDump = new JButton();
        btnOpenSavedFile = new JButton();
        btnSyncTime = new JButton();
        btnDisplaySettings = new JButton();
        btnDownloadSession = new JButton();
        btnExport = new JButton();
        btnEraseReconData = new JButton();
        btnGeneratePDF = new JButton();
        btnMainImages = new JButton();
        btnClearTamperFlag = new JButton();
        btnOpenPDF = new JButton();
        btnClearMemory = new JButton();
        btnUpdate = new JButton();
        pnlVersInfo = new JPanel();
        limiterLabel = new JLabel();
        lblVersion = new JLabel();
        lblWeatherReportLocation = new JLabel();
        txtWeatherReportLocation = new JTextField();

        // Closing the frame exits the JVM, but the window listener added below runs first.
        // CloseFile and CloseGraphWindows therefore still run when the user closes the window.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Rad Elec Recon Download Tool");
        setIconImages(null);
        // The frame cannot be resized by the user; it keeps the 808 by 753 size set at the end of
        // this method.
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        btnCloseProgram.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnCloseProgram.setText("Close");
        btnCloseProgram.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnCloseProgram.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseProgramActionPerformed(evt);
            }
        });

        lblRadonScoutQuickCal.setHorizontalAlignment(SwingConstants.CENTER);

        lblSystemConsole.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        lblSystemConsole.setHorizontalAlignment(SwingConstants.CENTER);
        lblSystemConsole.setText("System Console");

        // The connect button uses the largest font here, bold at 24 points, and the vertical
        // layout gives it a fixed height of 48 pixels.
        btnConnect.setFont(new Font("Calibri", Font.BOLD, 24)); // NOI18N
        btnConnect.setText("Connect");
        btnConnect.setToolTipText("Click here to search for the Recon CRM.");
        btnConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnConnectActionPerformed(evt);
            }
        });

        lblReconSN.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        lblReconSN.setText("Recon S/N:");

        lblFirmwareVersion.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        lblFirmwareVersion.setText("Firmware v");

        lblDataSessions.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        lblDataSessions.setHorizontalAlignment(SwingConstants.CENTER);
        lblDataSessions.setText("Data Sessions:");
        lblDataSessions.setHorizontalTextPosition(SwingConstants.CENTER);
        // Minimum, maximum and preferred sizes are all pinned to 181 by 16, so changing the label
        // text does not move its bounds in the layout.
        lblDataSessions.setMaximumSize(new Dimension(181, 16));
        lblDataSessions.setMinimumSize(new Dimension(181, 16));
        lblDataSessions.setName(""); // NOI18N
        lblDataSessions.setPreferredSize(new Dimension(181, 16));

        btnConfig.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnConfig.setText("Config");
        btnConfig.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnConfig.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnConfigActionPerformed(evt);
            }
        });

        lblTestSiteInfo.setFont(new Font("Calibri", Font.BOLD, 14)); // NOI18N
        lblTestSiteInfo.setText("Test Site Information");

        // Twenty columns by five rows define the preferred size of the text area. The scroll pane
        // is added to the layout at its preferred size, so that size sets the visible box.
        txtTestSiteInfo.setColumns(20);
        txtTestSiteInfo.setRows(5);
        txtTestSiteInfo.setTabSize(4);
        txtTestSiteInfo.setBorder(null);
        jScrollPane1.setViewportView(txtTestSiteInfo);

        txtCustomerInfo.setColumns(20);
        txtCustomerInfo.setRows(5);
        txtCustomerInfo.setTabSize(4);
        txtCustomerInfo.setBorder(null);
        jScrollPane2.setViewportView(txtCustomerInfo);
        txtCustomerInfo.getAccessibleContext().setAccessibleName("");

        lblCustomerInfo.setFont(new Font("Calibri", Font.BOLD, 14)); // NOI18N
        lblCustomerInfo.setText("Customer Information");

        lblLocation.setFont(new Font("Calibri", Font.BOLD, 14)); // NOI18N
        lblLocation.setText("Test Location");

        txtLocation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtLocationActionPerformed(evt);
            }
        });

        cboSessionSelect.setFont(new Font("Calibri", Font.BOLD, 14)); // NOI18N
        cboSessionSelect.setToolTipText("Select a data session to download.");
        // The combo fires this action on user selection and also when code changes its selected
        // item, so setting the selection from code runs the same session update.
        cboSessionSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cboSessionSelectActionPerformed(evt);
            }
        });

        txtNewFileName.setToolTipText("Enter preferred filename for the downloaded test. Do not include an extension.");

        chkUseStreetAddressForFilename.setFont(new Font("Calibri", Font.BOLD, 14)); // NOI18N
        chkUseStreetAddressForFilename.setText("Use street address?");
        chkUseStreetAddressForFilename.setToolTipText("Check to use the first line of Test Site Information.");

        // Stacks the session combo, the filename field (27 pixels high) and the street address
        // checkbox. The combo is 169 wide, and the non-resizable parallel group lets the filename
        // field take the same width.
        GroupLayout pnlSelectSessionLayout = new GroupLayout(pnlSelectSession);
        pnlSelectSession.setLayout(pnlSelectSessionLayout);
        pnlSelectSessionLayout.setHorizontalGroup(
            pnlSelectSessionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSelectSessionLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSelectSessionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlSelectSessionLayout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addComponent(chkUseStreetAddressForFilename))
                    .addGroup(pnlSelectSessionLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(txtNewFileName)
                        .addComponent(cboSessionSelect, GroupLayout.PREFERRED_SIZE, 169, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        pnlSelectSessionLayout.setVerticalGroup(
            pnlSelectSessionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSelectSessionLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cboSessionSelect, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtNewFileName, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkUseStreetAddressForFilename)
                .addContainerGap())
        );

        lblLoadedFile.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        lblLoadedFile.setHorizontalAlignment(SwingConstants.CENTER);
        lblLoadedFile.setText("Loaded File");
        lblLoadedFile.setHorizontalTextPosition(SwingConstants.CENTER);
        lblLoadedFile.setMaximumSize(new Dimension(181, 16));
        lblLoadedFile.setMinimumSize(new Dimension(181, 16));
        lblLoadedFile.setName(""); // NOI18N
        lblLoadedFile.setPreferredSize(new Dimension(181, 16));

        lblLoadedFileName.setFont(new Font("Calibri", Font.BOLD, 12)); // NOI18N
        lblLoadedFileName.setHorizontalAlignment(SwingConstants.CENTER);
        lblLoadedFileName.setText("No File Loaded");
        lblLoadedFileName.setHorizontalTextPosition(SwingConstants.CENTER);
        lblLoadedFileName.setMaximumSize(new Dimension(181, 16));
        lblLoadedFileName.setMinimumSize(new Dimension(181, 16));
        lblLoadedFileName.setName(""); // NOI18N
        lblLoadedFileName.setPreferredSize(new Dimension(181, 16));

        lblFinalAvg.setFont(new Font("Calibri", Font.BOLD, 24)); // NOI18N

        GroupLayout pnlSessionInfoLayout = new GroupLayout(pnlSessionInfo);
        pnlSessionInfo.setLayout(pnlSessionInfoLayout);
        // Centres the two loaded-file labels at 181 pixels wide after a 70 pixel indent.
        // lblFinalAvg sits below them at 295 wide, and a trailing gap of at least 21 absorbs extra
        // height.
        pnlSessionInfoLayout.setHorizontalGroup(
            pnlSessionInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, pnlSessionInfoLayout.createSequentialGroup()
                .addGap(28, 28, 28)
                .addComponent(lblFinalAvg, GroupLayout.PREFERRED_SIZE, 295, GroupLayout.PREFERRED_SIZE)
                .addGap(25, 25, 25))
            .addGroup(pnlSessionInfoLayout.createSequentialGroup()
                .addGap(70, 70, 70)
                .addGroup(pnlSessionInfoLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(lblLoadedFile, GroupLayout.PREFERRED_SIZE, 181, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblLoadedFileName, GroupLayout.PREFERRED_SIZE, 181, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        pnlSessionInfoLayout.setVerticalGroup(
            pnlSessionInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSessionInfoLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblLoadedFile, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblLoadedFileName, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblFinalAvg, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(21, Short.MAX_VALUE))
        );

        btnAllDataDump.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        // AbstractButton.setLabel is the older spelling of setText and sets the same button text.
        btnAllDataDump.setLabel("All Data Dump");
        btnAllDataDump.setMaximumSize(new Dimension(125, 25));
        btnAllDataDump.setMinimumSize(new Dimension(125, 25));
        btnAllDataDump.setPreferredSize(new Dimension(125, 25));
        btnAllDataDump.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAllDataDumpActionPerformed(evt);
            }
        });

        btnOpenSavedFile.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnOpenSavedFile.setText("Open Saved File");
        btnOpenSavedFile.setToolTipText("Open previously downloaded data file.");
        btnOpenSavedFile.setMaximumSize(new Dimension(125, 25));
        btnOpenSavedFile.setMinimumSize(new Dimension(125, 25));
        btnOpenSavedFile.setName(""); // NOI18N
        btnOpenSavedFile.setPreferredSize(new Dimension(125, 25));
        btnOpenSavedFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOpenSavedFileActionPerformed(evt);
            }
        });

        btnSyncTime.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnSyncTime.setToolTipText("Sync Recon time to PC time. Must have Recon connected.");
        btnSyncTime.setLabel("Sync Time");
        btnSyncTime.setMaximumSize(new Dimension(125, 25));
        btnSyncTime.setMinimumSize(new Dimension(125, 25));
        btnSyncTime.setPreferredSize(new Dimension(125, 25));
        btnSyncTime.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSyncTimeActionPerformed(evt);
            }
        });

        btnDisplaySettings.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnDisplaySettings.setText("Display Settings");
        btnDisplaySettings.setMaximumSize(new Dimension(125, 25));
        btnDisplaySettings.setMinimumSize(new Dimension(125, 25));
        btnDisplaySettings.setPreferredSize(new Dimension(125, 25));
        btnDisplaySettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDisplaySettingsActionPerformed(evt);
            }
        });

        btnDownloadSession.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnDownloadSession.setText("Download Session");
        btnDownloadSession.setToolTipText("Download current session from Recon.");
        btnDownloadSession.setMaximumSize(new Dimension(125, 25));
        btnDownloadSession.setMinimumSize(new Dimension(125, 25));
        btnDownloadSession.setPreferredSize(new Dimension(125, 25));
        btnDownloadSession.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDownloadSessionActionPerformed(evt);
            }
        });

        btnExport.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnExport.setText("Export");
        btnExport.setToolTipText("Export open radon test to other formats.");
        btnExport.setMaximumSize(new Dimension(125, 25));
        btnExport.setMinimumSize(new Dimension(125, 25));
        btnExport.setPreferredSize(new Dimension(125, 25));
        btnExport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnExportActionPerformed(evt);
            }
        });

        btnEraseReconData.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnEraseReconData.setText("Clear Session");
        btnEraseReconData.setToolTipText("Clears current data session from Recon.");
        btnEraseReconData.setMaximumSize(new Dimension(125, 25));
        btnEraseReconData.setMinimumSize(new Dimension(125, 25));
        btnEraseReconData.setPreferredSize(new Dimension(125, 25));
        btnEraseReconData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEraseReconDataActionPerformed(evt);
            }
        });

        btnGeneratePDF.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnGeneratePDF.setToolTipText("Generate PDF from current results.");
        btnGeneratePDF.setLabel("Generate PDF");
        btnGeneratePDF.setMaximumSize(new Dimension(125, 25));
        btnGeneratePDF.setMinimumSize(new Dimension(125, 25));
        btnGeneratePDF.setName(""); // NOI18N
        btnGeneratePDF.setPreferredSize(new Dimension(125, 25));
        btnGeneratePDF.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGeneratePDFActionPerformed(evt);
            }
        });

        btnMainImages.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnMainImages.setText("Report Images");
        btnMainImages.setToolTipText("Select images to add to report.");
        btnMainImages.setMaximumSize(new Dimension(125, 25));
        btnMainImages.setMinimumSize(new Dimension(125, 25));
        btnMainImages.setPreferredSize(new Dimension(125, 25));
        btnMainImages.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnMainImagesActionPerformed(evt);
            }
        });

        btnClearTamperFlag.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnClearTamperFlag.setText("Clear Tamper Flag");
        btnClearTamperFlag.setMaximumSize(new Dimension(125, 25));
        btnClearTamperFlag.setMinimumSize(new Dimension(125, 25));
        btnClearTamperFlag.setPreferredSize(new Dimension(125, 25));
        btnClearTamperFlag.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnClearTamperFlagActionPerformed(evt);
            }
        });

        btnOpenPDF.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnOpenPDF.setText("Open PDF Folder");
        btnOpenPDF.setToolTipText("Opens the PDF directory, where your generated reports are stored.");
        btnOpenPDF.setMaximumSize(new Dimension(125, 25));
        btnOpenPDF.setMinimumSize(new Dimension(125, 25));
        btnOpenPDF.setName(""); // NOI18N
        btnOpenPDF.setPreferredSize(new Dimension(125, 25));
        btnOpenPDF.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOpenPDFActionPerformed(evt);
            }
        });

        btnClearMemory.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnClearMemory.setText("Reset Memory");
        btnClearMemory.setToolTipText("Reset memory to 0. Next test will overwrite previous data! Unless you have a specific reason to do this, use Clear Session!");
        btnClearMemory.setMaximumSize(new Dimension(125, 25));
        btnClearMemory.setMinimumSize(new Dimension(125, 25));
        btnClearMemory.setPreferredSize(new Dimension(125, 25));
        btnClearMemory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnClearMemoryActionPerformed(evt);
            }
        });

        btnUpdate.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        btnUpdate.setText("Update");
        btnUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpdateActionPerformed(evt);
            }
        });

        // Every button may stretch to Short.MAX_VALUE inside a non-resizable parallel group. All
        // of them therefore take the width of the group, with 136 as the preferred width of three
        // of them.
        GroupLayout pnlRightButtonsLayout = new GroupLayout(pnlRightButtons);
        pnlRightButtons.setLayout(pnlRightButtonsLayout);
        pnlRightButtonsLayout.setHorizontalGroup(
            pnlRightButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlRightButtonsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlRightButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(btnClearTamperFlag, GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE)
                    .addComponent(btnAllDataDump, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnDownloadSession, GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE)
                    .addComponent(btnClearMemory, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnGeneratePDF, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnEraseReconData, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnSyncTime, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnDisplaySettings, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnMainImages, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnExport, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnOpenPDF, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnOpenSavedFile, GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE)
                    .addComponent(btnUpdate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The on-screen order comes from this vertical sequence, not from the order of the
        // declarations: Download Session is first and Update last. Most rows are fixed at 26
        // pixels, and the final gap of at least 52 takes the spare height.
        pnlRightButtonsLayout.setVerticalGroup(
            pnlRightButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlRightButtonsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnDownloadSession, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnAllDataDump, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(7, 7, 7)
                .addComponent(btnOpenSavedFile, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnOpenPDF, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addGap(6, 6, 6)
                .addComponent(btnGeneratePDF, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnEraseReconData, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnExport, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnSyncTime, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnDisplaySettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnMainImages, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnClearMemory, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnClearTamperFlag, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnUpdate)
                .addContainerGap(52, Short.MAX_VALUE))
        );

        // AbsoluteLayout places the two labels at fixed x,y offsets. A width or height of -1 in
        // AbsoluteConstraints means the label's preferred size.
        pnlVersInfo.setLayout(new AbsoluteLayout());

        // Dark red warning text. The constructor hides it when countLimiter is true, so it shows
        // only when the limiter is off.
        limiterLabel.setForeground(new Color(204, 0, 0));
        limiterLabel.setText("COUNT LIMITER = OFF");
        pnlVersInfo.add(limiterLabel, new AbsoluteConstraints(6, 27, -1, -1));
        limiterLabel.getAccessibleContext().setAccessibleName("limiterLabel");

        lblVersion.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        // Placeholder text; the constructor replaces it with the value of version.
        lblVersion.setText("v?");
        lblVersion.setToolTipText("");
        pnlVersInfo.add(lblVersion, new AbsoluteConstraints(110, 10, -1, -1));

        lblWeatherReportLocation.setFont(new Font("Calibri", Font.BOLD, 14)); // NOI18N
        lblWeatherReportLocation.setText("City & State or Zip Code");

        // This Enter handler only copies the text into zipCode. The weather cache check for Enter
        // is attached separately in InitDeploymentFields.
        txtWeatherReportLocation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtWeatherReportLocationActionPerformed(evt);
            }
        });

        // The horizontal group builds three areas. On the left are the banner, the connect
        // controls and the deployment fields; in the middle are the session info and session
        // selection panels, with Config and Close below them. On the right, the version panel sits
        // above the button panel.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblWeatherReportLocation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(lblLocation)
                                    .addComponent(lblCustomerInfo, GroupLayout.PREFERRED_SIZE, 223, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(lblTestSiteInfo, GroupLayout.PREFERRED_SIZE, 223, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(txtLocation, GroupLayout.PREFERRED_SIZE, 139, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(txtWeatherReportLocation, GroupLayout.PREFERRED_SIZE, 139, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 76, Short.MAX_VALUE)))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addComponent(pnlSelectSession, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(btnConfig, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(btnCloseProgram, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)))
                                .addGap(113, 113, 113))
                            .addGroup(layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(pnlSessionInfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(12, 12, 12)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                    .addComponent(lblSystemConsole, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(btnConnect, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(lblDataSessions, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 181, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(lblReconSN, GroupLayout.DEFAULT_SIZE, 104, Short.MAX_VALUE)
                                    .addComponent(lblFirmwareVersion, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                            .addComponent(lblRadonScoutQuickCal, GroupLayout.PREFERRED_SIZE, 620, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(pnlRightButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(pnlVersInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        // Vertically, the banner and the version panel share the top row. Below it, the session
        // info panel starts 168 pixels down and the selection panel 27 pixels under that, while
        // the left column stacks the connect row, the console label, the session count and the
        // four input fields.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblRadonScoutQuickCal)
                    .addComponent(pnlVersInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(168, 168, 168)
                                .addComponent(pnlSessionInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(27, 27, 27)
                                .addComponent(pnlSelectSession, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addComponent(pnlRightButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 11, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(btnConfig, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                            .addComponent(btnCloseProgram, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btnConnect, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE)
                                .addComponent(lblReconSN))
                            .addComponent(lblFirmwareVersion))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblSystemConsole)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblDataSessions, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(lblCustomerInfo, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, 0)
                        .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblTestSiteInfo, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblLocation, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtLocation, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblWeatherReportLocation)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtWeatherReportLocation, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)))
                .addGap(16, 16, 16))
        );

        // 808 by 753 is the final window size, and it stays fixed because the frame is not
        // resizable. Centring relative to null places the frame in the middle of the screen.
        setSize(new Dimension(808, 753));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Each click creates a new ConnectWorker and calls execute. Nothing here disables the button,
     * so clicking again while a run is active starts another worker.
     */
    private void btnConnectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnConnectActionPerformed
       ConnectWorker worker = new ConnectWorker();
       worker.execute();
    }//GEN-LAST:event_btnConnectActionPerformed

    /**
     * Same one-worker-per-click pattern, here with ClearReconMemory; no confirmation is asked
     * before execute.
     */
    private void btnClearMemoryActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearMemoryActionPerformed
        ClearReconMemory worker = new ClearReconMemory();
        worker.execute();
    }//GEN-LAST:event_btnClearMemoryActionPerformed

    /**
     * A new AllDataDump instance per click, started with execute.
     */
    private void btnAllDataDumpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAllDataDumpActionPerformed
        AllDataDump worker = new AllDataDump();
        worker.execute();
    }//GEN-LAST:event_btnAllDataDumpActionPerformed

    /**
     * Opens a new Config_2 frame on every click, centred over this window. DISPOSE_ON_CLOSE makes
     * closing it release only that frame, instead of exiting the program as closing the main
     * window does.
     */
    private void btnConfigActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnConfigActionPerformed
        JFrame frameOptions = new Config_2();
        frameOptions.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        frameOptions.setLocationRelativeTo(this);
        frameOptions.setVisible(true);
    }//GEN-LAST:event_btnConfigActionPerformed

    /**
     * A new DownloadSession per click; the session it acts on comes from the values that
     * cboSessionSelect last stored in the protocol classes.
     */
    private void btnDownloadSessionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDownloadSessionActionPerformed
        DownloadSession worker = new DownloadSession();
        worker.execute();
    }//GEN-LAST:event_btnDownloadSessionActionPerformed

    /**
     * Lets the user pick a txt, csv or json file, starting in InitDirs.dataDir, then loads it off
     * the event dispatch thread. Cancelling or closing the dialog hides the loaded-file labels,
     * even if a file was loaded earlier.
     */
    private void btnOpenSavedFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOpenSavedFileActionPerformed
        // Open a browsing window
        JFileChooser SavedReconTXT_Dialog = new JFileChooser();
        // The filter matches files only by extension; the first argument is the description the
        // chooser displays.
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
        "RDT Data Files (txt, csv, json)","txt","csv","json");
        SavedReconTXT_Dialog.setFileFilter(filter);
        File workingDirectory = InitDirs.dataDir;
        SavedReconTXT_Dialog.setCurrentDirectory(workingDirectory);
        // A null parent centres the dialog on the screen rather than over this frame. The call
        // blocks until the user approves or cancels.
        int returnVal = SavedReconTXT_Dialog.showOpenDialog(null);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            // Show the loaded file labels
            lblLoadedFile.setVisible(true);
            lblLoadedFileName.setVisible(true);

            // Close all open graph windows
            CloseGraphWindows();

            // Open a thread to run the import because it could be a large file
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The chosen file is resolved to its canonical path before loading. If
                    // resolving fails, the error is logged and LoadSavedFile.main is never called,
                    // though the labels have already been shown.
                    try {
                        LoadSavedFile.main(SavedReconTXT_Dialog.getSelectedFile().getCanonicalPath());
                    } catch (IOException ex) {
                        Logging.main("ERROR: Unable to determine file path for the loaded file!");
                    }
                }
            }).start();
        } else {
            // Hide the loaded file labels
            lblLoadedFile.setVisible(false);
            lblLoadedFileName.setVisible(false);
        }
    }//GEN-LAST:event_btnOpenSavedFileActionPerformed

    /**
     * A new GeneratePDF worker per click, started with execute.
     */
    private void btnGeneratePDFActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnGeneratePDFActionPerformed
        GeneratePDF worker = new GeneratePDF();
        worker.execute();
    }//GEN-LAST:event_btnGeneratePDFActionPerformed

    /**
     * This button is labelled Clear Session but runs ClearCurrentSession, a separate worker from
     * the Reset Memory button.
     */
    private void btnEraseReconDataActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEraseReconDataActionPerformed
        ClearCurrentSession worker = new ClearCurrentSession();
        worker.execute();
    }//GEN-LAST:event_btnEraseReconDataActionPerformed

    /**
     * A new SyncReconTime worker per click, started with execute.
     */
    private void btnSyncTimeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSyncTimeActionPerformed
        SyncReconTime worker = new SyncReconTime();
        worker.execute();
    }//GEN-LAST:event_btnSyncTimeActionPerformed

    /**
     * Opens InitDirs.reportsDir in the platform file manager. Without Desktop support only a log
     * line appears. A folder that cannot be opened is logged and shown on the status line.
     */
    private void btnOpenPDFActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOpenPDFActionPerformed
        Desktop desktop = null;
        
        try 
        {
            // Check for Desktop class support
            if (Desktop.isDesktopSupported()) {
                desktop = Desktop.getDesktop();
                desktop.open(InitDirs.reportsDir);
            } else {
                // Desktop is not supported on your platform
                Logging.main("ERROR: Opening PDF Folder!");
            }
        } catch (IOException | IllegalArgumentException e) {
            Logging.main("ERROR: Opening PDF Folder! " + e.getMessage());
            displayProgressLabel("Unable to open the PDF folder " + InitDirs.reportsDir);
        }
    }//GEN-LAST:event_btnOpenPDFActionPerformed

    /**
     * A new ClearTamperStatus worker per click, started with execute.
     */
    private void btnClearTamperFlagActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearTamperFlagActionPerformed
        ClearTamperStatus worker = new ClearTamperStatus();
        worker.execute();
    }//GEN-LAST:event_btnClearTamperFlagActionPerformed

    private void txtLocationActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txtLocationActionPerformed
    }//GEN-LAST:event_txtLocationActionPerformed

    /**
     * CloseFile runs before System.exit. Exiting this way does not go through the windowClosing
     * handler, so CloseGraphWindows is not called here, but all windows end with the JVM.
     */
    private void btnCloseProgramActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseProgramActionPerformed
        CloseFile();
        System.exit(0);
    }//GEN-LAST:event_btnCloseProgramActionPerformed

    /**
     * Both protocol classes receive the same zero-based index; for example, the third entry stores
     * 2. With no selection, getSelectedIndex returns -1 and that value is stored unchanged.
     */
    private void cboSessionSelectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cboSessionSelectActionPerformed
        // Update session variables to the selected session
        ReconProtocol.currentSession = cboSessionSelect.getSelectedIndex();
        TMProtocol.currentSession = cboSessionSelect.getSelectedIndex();
        
        // Recomputes the default file name for the chosen session, then clears the street address
        // checkbox, so each new session choice starts with that option off.
        RefreshDefaultFileName();
        chkUseStreetAddressForFilename.setSelected(false);
    }//GEN-LAST:event_cboSessionSelectActionPerformed

    /**
     * Opens a new ImageSelectionPanel frame per click, disposed on close like the Config frame.
     */
    private void btnMainImagesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnMainImagesActionPerformed
        JFrame frameImages = new ImageSelectionPanel();
        frameImages.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        frameImages.setLocationRelativeTo(this);
        frameImages.setVisible(true);
    }//GEN-LAST:event_btnMainImagesActionPerformed

    private void btnDisplaySettingsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDisplaySettingsActionPerformed
        // Bring up the flag settings form
        JFrame flagOptions = new FlagForm();
        // A new FlagForm per click, so repeated clicks open several forms; each is disposed on
        // close without ending the program.
        flagOptions.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        flagOptions.setLocationRelativeTo(this);
        flagOptions.setVisible(true);
    }//GEN-LAST:event_btnDisplaySettingsActionPerformed

    /**
     * Runs before EXIT_ON_CLOSE ends the program, so a window close also closes the open file and
     * disposes the graph windows.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        CloseFile();
        CloseGraphWindows();
    }//GEN-LAST:event_formWindowClosing

    private void btnExportActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExportActionPerformed
        // Show the export dialog for the open file
        ShowExportDialog(LoadSavedFile.strOpenFileName);
    }//GEN-LAST:event_btnExportActionPerformed

    /**
     * Copies the raw text into zipCode, the same value the document listener already stored on the
     * last edit.
     */
    private void txtWeatherReportLocationActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txtWeatherReportLocationActionPerformed
        zipCode = txtWeatherReportLocation.getText();
        }//GEN-LAST:event_txtWeatherReportLocationActionPerformed

    /**
     * Passes this frame and the version string, the same one shown in lblVersion, to
     * UpdateManager.checkForUpdates.
     */
    private void btnUpdateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpdateActionPerformed
        // Check for updates
        UpdateManager.checkForUpdates(this, version);
    }//GEN-LAST:event_btnUpdateActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
    }
    
    // *************************************************************************
    
    
    public static void ClearDeploymentFields() 
    {
        // Clear all the deployment fields
        txtCustomerInfo.setText("");
        // Each setText on a non-empty field fires the document listeners, so clearing these fields
        // sets AppUI.rewriteDataFile. The weather location field and zipCode are left untouched.
        txtTestSiteInfo.setText("");
        txtLocation.setText("");
    }
    
    /**
     * Disposes every application window whose class name contains MainMenu.CreateGraph. The test
     * uses Class.toString, which gives "class MainMenu.CreateGraph" for that class, so names such
     * as MainMenu.CreateGraph$1 or MainMenu.CreateGraphX would also match.
     */
    protected static void CloseGraphWindows() 
    {
        // Window.getWindows returns every window this application has created, hidden ones
        // included, so graph windows that are not visible are disposed too.
        Window[] progWindows = getWindows();
        // Close all instances of drawn graph windows if any are present
        for(Window window : progWindows) {
            if(window.getClass().toString().contains("MainMenu.CreateGraph")) {
                window.dispose();
            }
        }
    }
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnUpdate;
    private JPanel pnlRightButtons;
    private JPanel pnlSelectSession;
    private JPanel pnlSessionInfo;
    private JPanel pnlVersInfo;
    // End of variables declaration//GEN-END:variables
}
