package MainMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class UpdateManager
{

    // Endpoint returning a JSON manifest like:
    // {
    //   "latestVersion": "v.0.0.13",
    //   "macUrl": "https://.../update.dmg",
    //   "windowsUrl": "https://.../update.exe",
    //   "linuxUrl": "https://.../update.tar.gz"
    // }
    private static final String MANIFEST_URL =
            System.getProperty("rdt.update.url", "https://updates.example/software_service/rdt/manifest.json");

    private static class UpdateManifest
    {
        String latestVersion;   // "v.0.0.13"
        String macUrl;          // .dmg
        String windowsUrl;      // .exe
        String linuxUrl;        // .tar.gz
    }

    // Most recently fetched manifest
    private static UpdateManifest cachedManifest = null;

    /**
     * Checks the manifest and, if a newer version exists, asks the user
     * whether to download it.
     *
     * @param parentComponent UI parent (usually your JFrame)
     * @param localVersion    your current version string, e.g. "v.0.0.12"
     */
    public static void checkForUpdates(Component parentComponent, String localVersion)
    {
        // 1) Parse local version
        int[] localNumeric = parseVersionToArray(localVersion);

        // 2) Fetch manifest with version + download URLs
        UpdateManifest manifest;
        try
        {
            manifest = fetchManifest();
            cachedManifest = manifest;
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(parentComponent,
                    "Could not contact update server:\n" + ex.getMessage(),
                    "Update check error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // 3) Parse remote version
        int[] remoteNumeric = parseVersionToArray(manifest.latestVersion);

        // 4) Build message
        String info = "Your version:  " + localVersion + "\n" +
                      "Latest version: " + manifest.latestVersion + "\n\n";

        int comparison = compareVersionArrays(localNumeric, remoteNumeric);

        if (comparison < 0)
        {
            // Remote is newer than local
            int choice = JOptionPane.showConfirmDialog(parentComponent,
                    info + "A newer version is available.\n" +
                    "Do you want to download it now?",
                    "Update available",
                    JOptionPane.YES_NO_OPTION);

            if (choice == JOptionPane.YES_OPTION)
            {
                startDownloadWithProgress(parentComponent, manifest);
            }
        }
        else
        {
            JOptionPane.showMessageDialog(parentComponent,
                    info + "Your application is up to date.",
                    "No update",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // ========= Helper: Parse version into numeric array =========

    // e.g. "v.0.0.12" -> [0, 0, 12]
    private static int[] parseVersionToArray(String version)
    {
        if (version == null || version.trim().isEmpty())
            return new int[]{0};

        version = version.trim();

        // Normalize leading prefix like "v.", "V."
        if (version.startsWith("v") || version.startsWith("V"))
        {
            if (version.startsWith("v.") || version.startsWith("V."))
                version = version.substring(2);
            else
                version = version.substring(1);
        }

        // Split on "."
        String[] parts = version.split("\\.");
        int[] versionNumbers = new int[parts.length];

        for (int i = 0; i < parts.length; i++)
        {
            versionNumbers[i] = Integer.parseInt(parts[i]);
        }

        return versionNumbers;
    }

    /**
     * Compare two arrays of version numbers.
     *
     * @return -1 if v1 < v2, 0 if v1 == v2, 1 if v1 > v2
     */
    public static int compareVersionArrays(int[] v1, int[] v2)
    {
        int maxLength = Math.max(v1.length, v2.length);
        for (int i = 0; i < maxLength; i++)
        {
            int num1 = (i < v1.length) ? v1[i] : 0;
            int num2 = (i < v2.length) ? v2[i] : 0;

            if (num1 < num2)
                return -1;
            else if (num1 > num2)
                return 1;
        }
        return 0;
    }

    // ========= Fetch manifest (JSON) =========
    private static UpdateManifest fetchManifest() throws Exception
    {
        URL url = new URL(MANIFEST_URL);

        // Read the whole JSON into a String
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
        }

        String json = sb.toString();

        // Very simple manual JSON parsing – no external libraries
        UpdateManifest m = new UpdateManifest();
        m.latestVersion = extractJsonString(json, "latestVersion");
        m.macUrl        = extractJsonString(json, "macUrl");
        m.windowsUrl    = extractJsonString(json, "windowsUrl");
        m.linuxUrl      = extractJsonString(json, "linuxUrl");

        if (m.latestVersion == null || m.macUrl == null ||
            m.windowsUrl == null || m.linuxUrl == null)
        {
            throw new Exception("Manifest is missing required fields.");
        }

        return m;
    }

    /**
     * Very small, dumb JSON string extractor for a key of the form:
     * "key": "value"
     */
    private static String extractJsonString(String json, String key)
    {
        if (json == null || key == null)
            return null;

        String pattern = "\"" + key + "\"";
        int index = json.indexOf(pattern);
        if (index == -1)
            return null;           // key not found

        index = json.indexOf(':', index);
        if (index == -1)
            return null;           // colon not found

        // Find the opening quote
        int firstQuote = json.indexOf('"', index);
        if (firstQuote == -1)
            return null;

        // Find the closing quote
        int secondQuote = json.indexOf('"', firstQuote + 1);
        if (secondQuote == -1)
            return null;

        return json.substring(firstQuote + 1, secondQuote).trim();
    }

    // ========= Download dialog with progress bar =========
    private static void startDownloadWithProgress(Component parentComponent,
                                                  UpdateManifest manifest)
    {
        // Decide OS and corresponding URL + filename
        String osName = System.getProperty("os.name").toLowerCase();
        String downloadUrl;
        String fileName;

        if (osName.contains("mac"))
        {
            downloadUrl = manifest.macUrl;
            fileName    = "AppUpdate.dmg";
        }
        else if (osName.contains("win"))
        {
            downloadUrl = manifest.windowsUrl;
            fileName    = "AppUpdate.exe";
        }
        else
        {
            // Linux and others
            downloadUrl = manifest.linuxUrl;
            fileName    = "AppUpdate.tar.gz";
        }

        // Determine destination path in ~/Downloads

        String userHome = System.getProperty("user.home");
        File downloadsDir = new File(userHome, "Downloads");

        if (!downloadsDir.exists())
        {
            downloadsDir.mkdirs();
        }

        File destFile = new File(downloadsDir, fileName);


        // Progress dialog
        Window owner = SwingUtilities.getWindowAncestor(parentComponent);
        JDialog dialog;

        if (owner instanceof Frame)
        {
            dialog = new JDialog((Frame) owner, "Downloading update", true);
        }
        else if (owner instanceof Dialog)
        {
            dialog = new JDialog((Dialog) owner, "Downloading update", true);
        }
        else
        {
            dialog = new JDialog((Frame) null, "Downloading update", true);
        }

        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);

        JLabel label = new JLabel("Downloading " + fileName + " ...");
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(label, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);

        dialog.getContentPane().add(panel);
        dialog.setSize(400, 100);
        dialog.setLocationRelativeTo(parentComponent);

        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                HttpURLConnection connection = null;
                BufferedInputStream in = null;
                FileOutputStream out = null;

                try
                {
                    URL url = new URL(downloadUrl);
                    // The installer is fetched only over the manifest's own scheme, so an https
                    // manifest cannot send it over plain http or from a local file.
                    String manifestScheme = new URL(MANIFEST_URL).getProtocol();
                    if (!url.getProtocol().equals(manifestScheme))
                    {
                        throw new Exception("The update address does not use " + manifestScheme + ": " + downloadUrl);
                    }
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("User-Agent", "Java-UpdateManager");
                    connection.connect();

                    int contentLength = connection.getContentLength(); // may be -1 if unknown
                    in = new BufferedInputStream(connection.getInputStream());
                    out = new FileOutputStream(destFile);

                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    long totalRead = 0;

                    while ((bytesRead = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, bytesRead);
                        totalRead += bytesRead;

                        if (contentLength > 0)
                        {
                            int percent = (int) ((totalRead * 100L) / contentLength);
                            setProgress(percent);  // triggers progress property change
                        }
                    }
                }
                finally
                {
                    try
                    {
                        if (in != null)
                            in.close();
                    }
                    catch (Exception ignore)
                    {
                    }
                    try
                    {
                        if (out != null)
                            out.close();
                    }
                    catch (Exception ignore)
                    {
                    }
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void done()
            {
                try
                {
                    // Check for exceptions
                    get(); // will throw if download failed

                    // Update label to "Installing..."
                    label.setText("Installing " + fileName + " ...");
                    progressBar.setIndeterminate(true); // show busy state

                    // Run installer (this only starts the installer, it does not wait for completion)
                    boolean started = runInstaller(destFile, parentComponent);

                    dialog.dispose();

                    if (started)
                    {
                        JOptionPane.showMessageDialog(parentComponent,
                                "Update downloaded and installer started.\n" +
                                "Follow the installer to complete the update.",
                                "Installer launched",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(parentComponent,
                                "The update file was downloaded, but the installer could not be started.",
                                "Installer error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
                catch (Exception ex)
                {
                    dialog.dispose();
                    JOptionPane.showMessageDialog(parentComponent,
                            "Error during download:\n" + ex.getMessage(),
                            "Download error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        // Listen for progress changes
        worker.addPropertyChangeListener(evt ->
        {
            if ("progress".equals(evt.getPropertyName()))
            {
                int value = (Integer) evt.getNewValue();
                progressBar.setValue(value);
            }
        });

        worker.execute();
        dialog.setVisible(true);
    }

    /**
     * Launches the OS-specific installer application for the downloaded file.
     *
     * This method only starts the installer and returns; it does NOT wait for
     * the installer process to complete.
     */
    private static boolean runInstaller(File installerFile, Component parentComponent)
    {
        String osName = System.getProperty("os.name").toLowerCase();

        try
        {
            if (osName.contains("mac"))
            {
                // macOS: open the downloaded file with the default handler
                String[] cmd = {"open", installerFile.getAbsolutePath()};
                new ProcessBuilder(cmd).start();
            }
            else if (osName.contains("win"))
            {
                // Windows: run installer via cmd
                // Using "start" so the process is detached from our JVM.
                String[] cmd = {"cmd", "/c", "start", "", installerFile.getAbsolutePath()};
                new ProcessBuilder(cmd).start();
            }
            else
            {
                // Linux/Unix: try to open with default handler (file manager, etc.)
                String[] cmd = {"xdg-open", installerFile.getAbsolutePath()};
                new ProcessBuilder(cmd).start();
            }

            return true; // assume started ok
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(parentComponent,
                    "Could not start installer process:\n" + ex.getMessage(),
                    "Installer error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
