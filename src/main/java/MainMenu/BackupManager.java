/*
 * Backs up and restores the application's data directory as a zip archive, driven from Swing file
 * dialogs. performUserDataBackup asks for a destination, forces a .zip extension, confirms any
 * overwrite through the main UI, then passes the base directory to BackupUtil.zipDirectory.
 * performUserDataRestore asks for an archive and unpacks it with BackupUtil.unzip into the
 * documents directory. Both helpers open the archive as a zip file system through the "jar" URI
 * scheme and copy entries with a file tree walk, carrying over modification times. Failures are
 * logged with a full stack trace and shown in an error dialog.
 */
package MainMenu;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class BackupManager {

    /**
     * Turning off the accept-all filter leaves the zip filter as the only choice, so the dialog
     * lists only directories and .zip files.
     */
    private JFileChooser createZipFileChooser(String title, File startDir) {
        JFileChooser chooser = new JFileChooser(startDir);
        chooser.setDialogTitle(title);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new FileNameExtensionFilter("Zip archive", "zip"));
        return chooser;
    }

    public void performUserDataBackup() {
        JFileChooser chooser = createZipFileChooser("Select Destination File", new File(InitDirs.userHomeDirectory));
        // Pre-fills the file name, which the chooser resolves against the home directory it was
        // opened in.
        chooser.setSelectedFile(new File("RDT-backup.zip"));

        int choice = chooser.showSaveDialog(null);
        if (choice != JFileChooser.APPROVE_OPTION) {
            Logging.main("Export of user data cancelled.");
            return;
        }

        File sel = chooser.getSelectedFile();
        // Appends ".zip" when the chosen name lacks it, ignoring case: "backup" becomes
        // "backup.zip" in the same folder, while "Data.ZIP" is kept as is.
        Path zipTarget = sel.getName().toLowerCase().endsWith(".zip")
                ? sel.toPath() : sel.toPath().resolveSibling(sel.getName() + ".zip");

        // A false answer from the overwrite prompt aborts here, because zipDirectory deletes any
        // existing file at this path without asking.
        if (!MainMenuUI.appUI.ShowFileExistsOptionPane(zipTarget.toString())) {
            Logging.main("Export of user data cancelled.");
            return;
        }

        try {
            // obtain baseDir path
            Path sourceDir = Paths.get(InitDirs.baseDir.getAbsolutePath());
            // Any IOException from deleting, creating directories or copying ends up in the catch
            // below.
            BackupUtil.zipDirectory(sourceDir, zipTarget);
            Logging.main("Backup created at: " + zipTarget);
        } catch (IOException ex) {
            Logging.main(BackupUtil.getStackTrace(ex));
            JOptionPane.showMessageDialog(null,
                    "Backup failed: " + ex.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public void performUserDataRestore() {
        JFileChooser chooser = createZipFileChooser("Select Restore File", new File(InitDirs.userHomeDirectory));
        int choice = chooser.showOpenDialog(null);
        if (choice != JFileChooser.APPROVE_OPTION) {
            Logging.main("Restore cancelled.");
            return;
        }

        Path zipPath = chooser.getSelectedFile().toPath();

        // Restore targets the documents root, not baseDir. Archive paths begin with the folder
        // name of baseDir written by zipDirectory, so entries are rebuilt under a folder of that
        // name inside this directory.
        Path destDir = Paths.get(InitDirs.rootDocumentsDir.toString());

        try {
            // Files with the same relative path are overwritten; files that exist on disk but not
            // in the archive are left in place.
            BackupUtil.unzip(zipPath, destDir);
            JOptionPane.showMessageDialog(null,
                    "Restore complete. Please restart the application.",
                    "Success",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            Logging.main(BackupUtil.getStackTrace(ex));
            JOptionPane.showMessageDialog(null,
                    "Restore failed: " + ex.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Stateless static helpers; the private constructor prevents instances.
     */
    public static final class BackupUtil {
        private static final int BUFFER_SIZE = 8192;
        /**
         * "jar" is the URI scheme of the JDK zip file system provider, so "jar:" followed by a
         * file URI opens that zip file as a FileSystem.
         */
        private static final String ZIP_SCHEME = "jar";

        private static final String LOGS_DIR_NAME = "logs";
        private static final String GRAPH_PNG_SUBSTRING = "graph.png";

        private BackupUtil() {/* no-op */}

        /**
         * Captures printStackTrace output as a string for the log, and falls back to a fixed
         * message if writing it fails.
         */
        public static String getStackTrace(Throwable t) {
            try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
                t.printStackTrace(pw);
                return sw.toString();
            } catch (Exception ignored) {
                return "Unable to retrieve stack trace.";
            }
        }

        /**
         * Deleting first makes the archive start empty; with "create" set, an existing zip would
         * be opened and added to instead. The parent folder is created because the zip provider
         * does not create missing folders on disk.
         */
        public static void zipDirectory(Path sourceDir, Path zipTarget) throws IOException {
            if (Files.exists(zipTarget)) {
                Files.delete(zipTarget);
            }
            Files.createDirectories(zipTarget.getParent());

            URI zipUri = URI.create(ZIP_SCHEME + ":" + zipTarget.toUri());
            Map<String, String> env = Collections.singletonMap("create", "true");

            // Top-level folder name inside ZIP will match sourceDir folder name
            final String topLevelName = sourceDir.getFileName().toString();

            // The archive is written out to disk when this file system is closed at the end of the
            // try block.
            try (FileSystem zipFs = FileSystems.newFileSystem(zipUri, env)) {
                // No FOLLOW_LINKS option is given, so symbolic links to directories are not walked
                // into; the depth is unlimited.
                Files.walkFileTree(sourceDir, EnumSet.noneOf(FileVisitOption.class),Integer.MAX_VALUE,
                        new SimpleFileVisitor<>(){
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        // skip logs subtree under sourceDir
                        if (!dir.equals(sourceDir) && dir.getFileName().toString().equalsIgnoreCase(LOGS_DIR_NAME)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }

                        Path relPath = sourceDir.relativize(dir);
                        // The root relativizes to an empty path and maps to the top-level folder
                        // itself. Otherwise, with sourceDir named "base", base/a/b maps to
                        // base/a/b inside the zip.
                        Path zipPath = relPath.toString().isEmpty()
                                ? zipFs.getPath(topLevelName)
                                : zipFs.getPath(topLevelName, relPath.toString());

                        Files.createDirectories(zipPath);
                        Files.setLastModifiedTime(zipPath, FileTime.from(attrs.lastModifiedTime().toInstant()));
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        if (file.getFileName().toString().contains(GRAPH_PNG_SUBSTRING)) {
                            // graph images are left out of the backup
                            return FileVisitResult.CONTINUE;
                        }
                        // Every file is stored under the top-level folder, keeping its path
                        // relative to sourceDir.
                        Path relPath = sourceDir.relativize(file);
                        Path zipPath = zipFs.getPath(topLevelName, relPath.toString());

                        // preVisitDirectory has normally created this folder already;
                        // createDirectories does nothing when it exists.
                        Path parentInZip = zipPath.getParent();
                        if (parentInZip != null) {
                            Files.createDirectories(parentInZip);
                        }

                        Files.copy(file, zipPath, StandardCopyOption.REPLACE_EXISTING);
                        Files.setLastModifiedTime(zipPath, FileTime.from(attrs.lastModifiedTime().toInstant()));
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        }

        /**
         * Mirrors the archive's whole tree into destDir, creating destDir first and copying each
         * entry's stored modification time onto the extracted file or folder.
         */
        public static void unzip(Path zipFile, Path destDir) throws IOException {
            Files.createDirectories(destDir);
            URI zipUri = URI.create(ZIP_SCHEME + ":" + zipFile.toUri());

            try (FileSystem zipFs = FileSystems.newFileSystem(zipUri, Collections.emptyMap())) {
                Files.walkFileTree(zipFs.getPath(""), new SimpleFileVisitor<>(){
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        // Relativizing against the archive root gives the entry's path, which is
                        // resolved under destDir as a string.
                        Path relative = zipFs.getPath("").relativize(dir);
                        Path target = destDir.resolve(relative.toString());
                        // ignore entries that would land outside destDir
                        if (!target.normalize().startsWith(destDir.normalize())) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        if (!Files.exists(target)) {
                            Files.createDirectories(target);
                        }
                        FileTime time = Files.getLastModifiedTime(dir);
                        Files.setLastModifiedTime(target, time);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Path relative = zipFs.getPath("").relativize(file);
                        Path target = destDir.resolve(relative.toString());
                        // ignore entries that would land outside destDir
                        if (!target.normalize().startsWith(destDir.normalize())) {
                            // For a single file, returning CONTINUE skips only that entry and the
                            // walk goes on.
                            return FileVisitResult.CONTINUE;
                        }
                        // Parents are created here as well, so files are extracted even when the
                        // archive has no explicit entry for their folder.
                        Files.createDirectories(target.getParent());
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                        FileTime time = Files.getLastModifiedTime(file);
                        Files.setLastModifiedTime(target, time);
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        }
    }
}
