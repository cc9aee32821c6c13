/*
 * build() must run once after construction: it assembles the menus, registers the canvas with the
 * FeedbackMonitor, lays out the track plan and the status line, and shows the frame. The station
 * field stays null until showCommandStation hands over a station. The menu's Go and Stop items act
 * on that field, and reconnecting is left to Launcher. Opening a project gives the same project to
 * the canvas and the monitor. Closing the window shuts the station down, releases it through
 * Launcher and exits the JVM.
 */
package app;

import a.a.d.CommandStation;
import a.a.l.ElriVoProject;
import a.a.l.ProjectIO;
import a.a.r.ConsoleWindow;
import a.a.r.DrivingLogDialog;
import a.a.r.TrainMonitorDialog;
import app.elrivo.home.ElriVoHome;
import app.layout.menu.CanvasPanel;
import app.locale.Messages;
import app.monitor.FeedbackMonitor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * The main window: the track plan of the open project in its centre, menus for the project, the
 * command station and the views, and a status line that names the connected station. It owns the
 * FeedbackMonitor that follows the station and tells the track plan.
 */
public class MainWindow extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger(MainWindow.class);

    private final ConsoleWindow consoleWindow;
    private final FeedbackMonitor feedbackMonitor = new FeedbackMonitor();
    private final CanvasPanel canvas = new CanvasPanel();
    private final JLabel statusLabel = new JLabel();
    /**
     * Null until showCommandStation passes a station, and null again when it passes none; the Go
     * and Stop items check it, so they do nothing without a station.
     */
    private CommandStation station;

    /**
     * Only sets the title and keeps the console window; menus, layout and listeners are added
     * later by build().
     */
    public MainWindow(ConsoleWindow consoleWindow) {
        super(Messages.get("mainWindow.title"));
        this.consoleWindow = consoleWindow;
    }

    public void build() {
        JMenuBar bar = new JMenuBar();
        JMenu project = new JMenu(Messages.get("menu.project"));
        project.add(item("menu.project.open", this::openProject));
        JMenu commandStation = new JMenu(Messages.get("menu.commandStation"));
        commandStation.add(item("menu.commandStation.go", () -> { if (station != null) station.go(); }));
        commandStation.add(item("menu.commandStation.stop", () -> { if (station != null) station.stop(); }));
        commandStation.add(item("menu.commandStation.reconnect", () -> Launcher.reconnectCommandStation(this)));
        JMenu view = new JMenu(Messages.get("menu.view"));
        view.add(item("menu.view.drivingLog", () -> DrivingLogDialog.openShared(this)));
        // The train monitor gets the canvas as well as this window.
        view.add(item("menu.view.trainMonitor", () -> TrainMonitorDialog.openShared(this, canvas)));
        view.add(item("menu.view.console", () -> consoleWindow.setVisible(true)));
        bar.add(project);
        bar.add(commandStation);
        bar.add(view);
        setJMenuBar(bar);

        // The canvas becomes a listener of the monitor before any station is attached to it.
        feedbackMonitor.addListener(canvas);
        add(canvas, BorderLayout.CENTER);
        statusLabel.setName("status");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        add(statusLabel, BorderLayout.SOUTH);

        // The frame does not close itself; windowClosing calls close(), so every close shuts the
        // station down before the JVM exits.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        setSize(1200, 800);
        // Null centres the window on the screen.
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private JMenuItem item(String key, Runnable action) {
        JMenuItem item = new JMenuItem(Messages.get(key));
        // The ActionEvent is dropped; each menu action is a plain Runnable.
        item.addActionListener(e -> action.run());
        return item;
    }

    /** Shows the connected station (or none), follows its feedback and asks it for every contact. */
    public void showCommandStation(CommandStation station) {
        // Monitor and canvas receive the station before the null check, so they are told about it
        // even when there is none.
        this.station = station;
        feedbackMonitor.attachCommandStation(station);
        canvas.setCommandStation(station);
        // Resets the red colour that showError may have set.
        statusLabel.setForeground(Color.BLACK);
        if (station == null) {
            statusLabel.setText(Messages.get("status.noStation"));
            return;
        }
        // The status format takes host, port and the counts of imported locomotives, imported
        // accessories and feedback definitions, in that order.
        statusLabel.setText(String.format(Messages.get("status.connected"), station.getHost(), station.getPort(),
                station.getImportedLocomotives().size(), station.getImportedAccessories().size(),
                station.getCommandStationFeedbackDefinitions().size()));
        // Asked last, once the monitor already follows this station, so the monitor is in place
        // when the replies arrive.
        station.resyncAllFeedbackStates();
    }

    public void showError(Exception e) {
        statusLabel.setForeground(Color.RED);
        // Only the exception message is shown; the status stays red until the next
        // showCommandStation.
        statusLabel.setText(String.format(Messages.get("status.error"), e.getMessage()));
    }

    private void openProject() {
        // The chooser starts in the projects folder below the ElriVo home directory.
        JFileChooser chooser = new JFileChooser(new File(ElriVoHome.getHomeDir(), "projects"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        try {
            // The project is read in full before canvas, monitor or title change, so a read that
            // throws leaves all three as they were.
            ElriVoProject project = ProjectIO.read(file);
            canvas.setProject(project, file);
            feedbackMonitor.applyProject(project);
            setTitle(Messages.get("mainWindow.title") + " - " + file.getName());
            logger.info("Project opened: {}", file.getAbsolutePath());
        } catch (Exception e) {
            // Any exception, not only I/O errors, is logged with its file and shown in a dialog;
            // the window stays open.
            logger.error("Project could not be opened: {}", file, e);
            JOptionPane.showMessageDialog(this, e.getMessage(), Messages.get("project.openFailed"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Shuts the station down, releases it and ends the program. */
    private void close() {
        if (station != null) {
            try {
                // A failing shutdown is only logged, so the station is still released and the
                // program still exits.
                station.shutdown();
            } catch (Exception e) {
                logger.warn("Error shutting down the command station", e);
            }
            Launcher.releaseCommandStation(station);
        }
        dispose();
        // The console window only hides when closed, so it is disposed here as well.
        consoleWindow.dispose();
        System.exit(0);
    }
}
