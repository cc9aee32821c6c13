/*
 * Starts the whole application through Launcher.main and waits for the main window and its status
 * label. Settings selecting no command station and English are saved first, so startup reads them.
 * With NONE the launcher holds no command station, and the status label reports that none is
 * connected.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static testutil.Stubs.await;
import static testutil.Swing.find;

import app.elrivo.home.AppSettings;

import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class LauncherTest {

    @Test
    void startsIntoTheMainWindowWithoutACommandStation() throws Exception {
        AppSettings settings = AppSettings.load();
        settings.setCommandStationType("NONE");
        settings.setLanguage("en");
        settings.save();

        Launcher.main(new String[0]);

        // The window appears asynchronously, so await polls until a visible MainWindow exists.
        await("main window", () -> Arrays.stream(Frame.getFrames())
                .anyMatch(f -> f instanceof MainWindow && f.isVisible()));
        MainWindow window = (MainWindow) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof MainWindow).findFirst().orElseThrow();
        // The status label is found by its component name, status.
        JLabel status = find(window.getContentPane(), JLabel.class).stream()
                .filter(l -> "status".equals(l.getName())).findFirst().orElseThrow();
        await("status", () -> "No command station connected".equals(status.getText()));
        assertEquals("ElriVo", window.getTitle());
        assertNull(Launcher.getCommandStation());
    }
}
