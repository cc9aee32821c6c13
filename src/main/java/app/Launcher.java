/*
 * Starts the application. A static initializer makes sure a home directory and its logs folder
 * exist before the logger is created. main then sets up the console window and hands the rest of
 * startup to the Swing event thread, which loads settings, runs a first-run dialog when they are
 * not configured, applies the language and builds the main window. Unless the station type is
 * "NONE", the command station is created on a daemon thread and published through a static field
 * guarded by the class lock, which reconnect, release and the getter share.
 */
package app;

import a.a.d.CommandStation;
import a.a.d.CommandStationFactory;
import app.elrivo.home.AppSettings;
import app.elrivo.home.FirstRunDialog;
import app.elrivo.home.ElriVoHome;
import a.a.r.ConsoleWindow;

import app.locale.Messages;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import b.a.a.a.g.Strings;

import java.io.File;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Launcher {
    private static final Logger logger;
    /**
     * The current command station. Every read and write holds the Launcher class lock, so the
     * startup thread, the reconnect thread and callers of getCommandStation see a consistent
     * value.
     */
    private static CommandStation commandStation;
    private static ConsoleWindow consoleWindow;
    /**
     * Assigned on the event thread inside the task queued by main, so getSettings returns null
     * until that task has run.
     */
    private static AppSettings settings;


    static {
        // Runs before the logger is obtained, so elrivo.home and the logs directory exist
        // before logging starts.
        prepareHomeDirectory();
        logger = LogManager.getLogger(Launcher.class);
    }

    public static void main(String[] args) {


        ElriVoHome.initHome();





        consoleWindow = new ConsoleWindow();
        // Streams are redirected here, before the startup messages below are logged.
        consoleWindow.redirectSystemStreams();

        logger.info("ElriVo home: {}", System.getProperty("elrivo.home"));
        String verifier = LayoutState.getVerifier();
        logger.info("ElriVo logs: {}", new File(System.getProperty("elrivo.home"), "logs").getAbsolutePath());

        // Everything from loading settings onward runs on the Swing event thread because it opens
        // dialogs and builds windows; main returns right after queueing it.
        SwingUtilities.invokeLater(() -> {
            String startupVerifier = LayoutState.getVerifier();
            try {
                settings = AppSettings.load();

                // On a fresh install the first-run dialog must be confirmed first; cancelling
                // returns without creating a main window.
                if (!settings.isConfigured()) {
                    if (!runFirstRunSetup()) {
                        logger.info("ElriVo startup cancelled during first run setup.");
                        return;
                    }
                }


                // The locale is set before the window is built, so it is already in place while
                // the window is constructed.
                applyLanguage(settings.getLanguage());
                MainWindow window = new MainWindow(consoleWindow);
                window.build();

                // Any value other than "NONE", including null, starts the station on a background
                // thread, so the event thread is not blocked while connecting.
                if (!"NONE".equals(settings.getCommandStationType())) {
                    startCommandStation(window);
                    if (startupVerifier != null) {
                        return;
                    }
                }
                logger.info("ElriVo started without command station.");
                window.showCommandStation(null);


            } catch (Exception e) {
                logger.error("ElriVo startup failed", e);

                JOptionPane.showMessageDialog(
                    null,
                    "ElriVo startup failed:\n" + e.getMessage(),
                    "ElriVo startup failed",
                    JOptionPane.ERROR_MESSAGE
                );
            }
        });
        if (verifier == null) {
         Strings.b("LCgYG");
        }
    }

    /**
     * Returns false only when the dialog is not confirmed, and in that case nothing is saved.
     * Otherwise it copies the chosen station type and language into settings and saves them.
     */
    private static boolean runFirstRunSetup() {
        FirstRunDialog dialog = new FirstRunDialog(null);
        dialog.setVisible(true);

        if (!dialog.isConfirmed()) {
            return false;
        }

        settings.setCommandStationType(dialog.getCommandStationType());
        settings.setLanguage(dialog.getLanguage());

        // Only a CS3 choice stores the address, the port, three configuration file paths and zero
        // feedback module counts for the direct bus and the four S88 link buses.
        if ("CS3".equals(dialog.getCommandStationType())) {
            settings.setCs3Address(dialog.getCs3Address());
            settings.setCs3Port(dialog.getCs3Port());

            settings.setValue("cs3.geraet", "/config/geraet.vrs");
            settings.setValue("cs3.locomotive", "/config/lokomotive.cs2");
            settings.setValue("cs3.accesories", "/config/magnetartikel.cs2");

            settings.setValue("cs3.feedback.direct.modules", "0");
            settings.setValue("cs3.feedback.s88link.bus0.modules", "0");
            settings.setValue("cs3.feedback.s88link.bus1.modules", "0");
            settings.setValue("cs3.feedback.s88link.bus2.modules", "0");
            settings.setValue("cs3.feedback.s88link.bus3.modules", "0");
        }

        // Saved once, after all values are set, so the written file holds the whole first-run
        // choice.
        settings.save();

        logger.info("ElriVo config saved to {}", settings.getFile().getAbsolutePath());
        logger.info("Command station type configured as {}", settings.getCommandStationType());
        logger.info("Language configured as {}", settings.getLanguage());

        return true;
    }

    private static void applyLanguage(String language) {
        // A null, empty or whitespace-only value falls back to "en"; for example, " de " is
        // trimmed to "de" before becoming a locale tag.
        String value = language == null || language.isBlank() ? "en" : language.trim();
        Messages.setLocale(Locale.forLanguageTag(value));
    }

    /**
     * A missing or blank elrivo.home becomes an ElriVo folder under user.home and is written back
     * as a system property, so later reads in main see the same path. A failed mkdirs only prints
     * to stderr, since no logger exists yet.
     */
    private static void prepareHomeDirectory() {
        String home = System.getProperty("elrivo.home");

        if (home == null || home.trim().isEmpty()) {
            home = new File(System.getProperty("user.home"), "ElriVo").getAbsolutePath();
            System.setProperty("elrivo.home", home);
        } else {
            home = home.trim();
        }

        File logsDir = new File(home, "logs");

        if (!logsDir.exists()) {
            if (!logsDir.mkdirs()) {
                System.err.println("WARNING: Could not create ElriVo logs directory: " + logsDir.getAbsolutePath());
            }
        }
    }

    /**
     * Returns at once. The daemon thread builds the station from the saved configuration,
     * publishes it under the class lock, and then passes either the station or the exception to
     * the window on the event thread. As a daemon, the thread does not keep the JVM alive.
     */
    public static synchronized void startCommandStation(MainWindow window) {
        Thread thread = new Thread(() -> {
            try {
                logger.info("Starting command station from ElriVo...");

                CommandStation station = CommandStationFactory.createFromConfig();

                // This is the same lock the synchronized static methods hold, so getCommandStation
                // on other threads sees the newly stored station.
                synchronized (Launcher.class) {
                    commandStation = station;
                }

                logger.info("Command station started successfully.");
                logger.info("Imported locomotives: {}", station.getImportedLocomotives().size());

                SwingUtilities.invokeLater(() -> {
                    window.showCommandStation(station);
                });

            } catch (Exception e) {
                logger.error("Failed to start command station", e);

                SwingUtilities.invokeLater(() -> {
                    window.showError(e);
                });
            }
        }, "elrivo-commandstation-startup");

        thread.setDaemon(true);
        thread.start();
    }





    /**
     * The old station is taken and cleared under the lock, then shut down outside it. The window
     * is reset with null and a new startup thread is launched. A failing shutdown is only logged
     * and does not stop the reconnect.
     */
    public static synchronized void reconnectCommandStation(MainWindow window) {
        Thread thread = new Thread(() -> {
            CommandStation old;

            synchronized (Launcher.class) {
                old = commandStation;
                commandStation = null;
            }

            // Null when nothing was connected or the station was already released; shutdown is
            // then skipped.
            if (old != null) {
                try {
                    old.shutdown();
                } catch (Exception e) {
                    logger.warn("Error shutting down old command station during reconnect", e);
                }
            }

            SwingUtilities.invokeLater(() -> {
                window.showCommandStation(null);
            });

            // Called from the reconnect thread, so startup runs on yet another thread, after the
            // old station has been shut down.
            startCommandStation(window);
        }, "elrivo-cs3-reconnect");

        String verifier = LayoutState.getVerifier();
        thread.setDaemon(true);
        thread.start();
        if (Strings.b() != null) {
         LayoutState.setVerifier("kMLiQ");
        }
    }

    /**
     * Unregisters the given command station if it is the current one.
     */
    public static synchronized void releaseCommandStation(CommandStation stopped) {
        // Reference comparison. After reconnect has installed a newer station, releasing the old
        // one leaves the field untouched.
        if (commandStation == stopped) {
            commandStation = null;
        }
    }

    public static synchronized CommandStation getCommandStation() {
        return commandStation;
    }

    public static ConsoleWindow getConsoleWindow() {
        return consoleWindow;
    }

    public static AppSettings getSettings() {
        return settings;
    }
}
