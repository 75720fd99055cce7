/*
 * Integration tests that run the built setup jar, named by the setupJar system property, in the
 * current working folder. Each test loads the jar through a fresh class loader and invokes
 * BelroVan.main directly. The first test checks that only the veldavik folder appears, with the
 * expected files, and that the progress window shows a full bar. The second test adds a root entry
 * to a copy of the jar and checks that the entry lands in the working folder.
 */
package belrovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The built setup jar, started as java -jar starts it, from a folder other than its own.
 */
public class SetupJarIT {

    /**
     * Searches only direct children, not nested containers, and returns the first match of the
     * type, or null.
     */
    private static <T> T find(Container parent, Class<T> type) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
        }
        return null;
    }

    @Test
    void unpacksToolsIntoWorkingFolder() throws Exception {
        // An empty path made absolute is the JVM's working folder.
        File here = new File("").getAbsoluteFile();
        File[] old = here.listFiles();
        if (old != null && new File(here, "veldavik").exists()) {
            // Reverse order deletes the deepest paths first, so each folder is empty by the time
            // its own delete runs.
            java.nio.file.Files.walk(new File(here, "veldavik").toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        // The platform loader as parent keeps the test's own classpath from supplying belrovan
        // classes, so every one of them comes from the jar.
        URLClassLoader jar = new URLClassLoader(new URL[] {new File(System.getProperty("setupJar")).toURI().toURL()}, ClassLoader.getPlatformClassLoader());
        // The (Object) cast passes the empty array as main's single argument instead of spreading
        // it as the varargs array.
        jar.loadClass("belrovan.BelroVan").getMethod("main", String[].class).invoke(null, (Object) new String[0]);

        // The working folder must hold exactly one entry, so any file left by another test breaks
        // this check.
        assertEquals(Arrays.asList("veldavik"), Arrays.asList(here.list()));
        for (String file : new String[] {"VeldaVikStudio.jar", "reports/test_run_template.htm", "logs/.gitkeep", "reports/images/.gitkeep", "images/.gitkeep", "screenshots/.gitkeep", "icons/camera.png", "icons/record_web_app.png"}) {
            assertTrue(new File(here, "veldavik/" + file).isFile(), file);
        }
        assertFalse(new File(here, "veldavik/.gitignore").exists());

        Window dialog = null;
        // The class is matched by name because the jar's loader defines its own
        // SetupProgressDialog, which is a different Class from the test's.
        for (Window w : Window.getWindows()) {
            if (w.getClass().getName().equals("belrovan.SetupProgressDialog") && w.isShowing()) {
                dialog = w;
            }
        }
        // The JFrame cast works across loaders because JFrame comes from the shared platform
        // loader.
        Container content = ((javax.swing.JFrame) dialog).getContentPane();
        JProgressBar bar = find(content, JProgressBar.class);
        assertEquals(bar.getMaximum(), bar.getValue());
        assertTrue(find(content, JLabel.class).getText().contains("extracted to the \"veldavik\" directory"));
        Window shown = dialog;
        // Disposing on the event thread does not fire windowClosing, so the window's EXIT_ON_CLOSE
        // never ends the test JVM.
        SwingUtilities.invokeAndWait(() -> shown.dispose());
    }

    @Test
    void unpacksFileAtJarRoot() throws Exception {
        File here = new File("").getAbsoluteFile();
        File jar = new File(new File(System.getProperty("setupJar")).getParentFile(), "RootEntrySetup.jar");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(System.getProperty("setupJar")));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            // notes.txt goes in first, then every entry of the original jar is copied under a new
            // ZipEntry that keeps only its name.
            out.putNextEntry(new ZipEntry("notes.txt"));
            out.write("read me".getBytes("UTF-8"));
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.transferTo(out);
            }
        }
        File notes = new File(here, "notes.txt");
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
            Thread setup = new Thread(() -> {
                try {
                    loader.loadClass("belrovan.BelroVan").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // As a daemon, a setup thread left waiting after a failure cannot keep the JVM alive,
            // and join gives up after 20 seconds.
            setup.setDaemon(true);
            setup.start();
            // A failed extraction waits on its error message
            setup.join(20000);
            assertEquals("read me", new String(java.nio.file.Files.readAllBytes(notes.toPath()), "UTF-8"));
            assertTrue(new File(here, "veldavik/VeldaVikStudio.jar").isFile());
        } finally {
            // Removing notes.txt keeps the other test's exact folder listing valid, and disposing
            // every window also closes any error dialog a failed run left open.
            notes.delete();
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    w.dispose();
                }
            });
        }
    }
}
