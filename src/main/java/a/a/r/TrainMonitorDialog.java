/*
 * Shows a modeless table of the canvas panel's train rows, with one grid row per train and a bar
 * of global actions. openShared keeps a single static instance. dispose stops the one-second Swing
 * timer and clears that instance, so the next openShared builds a fresh dialog. Every button calls
 * into CanvasPanel and then refreshRows, which discards all cells and rebuilds them from
 * getTrainRows(). Hovering a tooltip cell sets a flag that makes timer ticks skip the rebuild, and
 * leaving the cell clears it and rebuilds at once.
 */
package a.a.r;

import app.layout.menu.CanvasPanel;
import app.locale.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ToolTipManager;

/** Modeless dashboard listing the active trains with per-train and global controls.

The rows are rebuilt from the canvas panel once a second, except while the mouse
rests on a cell that shows a tooltip. */
public class TrainMonitorDialog extends JDialog {
  private static final long serialVersionUID = 1L;
  /**
   * The one shared dialog; null until openShared first runs, and null again after dispose.
   */
  private static TrainMonitorDialog instance;

  private final CanvasPanel canvasPanel;
  private final JPanel rowsPanel = new JPanel(new GridBagLayout());
  private final javax.swing.Timer refreshTimer;
  /**
   * Set by the registerTooltipHover listeners. A rebuild would remove the label under the mouse
   * and its tooltip with it, so timer ticks skip refreshRows while this is true.
   */
  private boolean mouseOverTooltipCell = false;
  private JButton emergencyStopButton;
  private JButton startQueuedButton;
  private JButton pauseAllButton;

  private TrainMonitorDialog(Frame parent, CanvasPanel canvasPanel) {
    super(parent, Messages.get("trainMonitor.title"), false);
    this.canvasPanel = canvasPanel;
    buildUi();
    refreshRows();
    // These calls change the shared ToolTipManager, so the delays apply to tooltips across the
    // whole application, not only this dialog.
    ToolTipManager.sharedInstance().setInitialDelay(150);
    ToolTipManager.sharedInstance().setReshowDelay(50);
    ToolTipManager.sharedInstance().setDismissDelay(15000);
    // A Swing timer fires on the event dispatch thread, so this flag check runs on the same thread
    // as the mouse listeners that set it.
    refreshTimer = new javax.swing.Timer(1000, e -> {
      if (mouseOverTooltipCell) return;
      refreshRows();
    });
    refreshTimer.setRepeats(true);
    refreshTimer.start();
    // The title-bar close ends in dispose() as well, which stops the timer.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setSize(1000, 360);
    setLocationRelativeTo(parent);
  }

  /** Open one shared monitor instead of stacking duplicates. */
  public static synchronized TrainMonitorDialog openShared(Frame parent, CanvasPanel canvasPanel) {
    // isDisplayable turns false once dispose has run, so a closed dialog is replaced rather than
    // reshown; while the old one is still displayable, the parent and panel passed on a later call
    // are ignored.
    if (instance == null || !instance.isDisplayable()) {
      instance = new TrainMonitorDialog(parent, canvasPanel);
    }
    if (!instance.isVisible()) instance.setVisible(true);
    instance.toFront();
    instance.requestFocus();
    return instance;
  }

  @Override
  public void dispose() {
    // Without this the timer would keep rebuilding rows of a disposed dialog and keep it
    // reachable.
    refreshTimer.stop();
    instance = null;
    super.dispose();
  }

  private void buildUi() {
    setLayout(new BorderLayout(8, 8));
    rowsPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    add(new JScrollPane(rowsPanel), BorderLayout.CENTER);
    add(buildButtonBar(), BorderLayout.SOUTH);
  }

  private JPanel buildButtonBar() {
    JButton refresh = new JButton(Messages.get("button.refresh"));
    refresh.addActionListener(e -> { resetEmergencyStopButton(); refreshRows(); });

    JButton stopAll = new JButton(Messages.get("trainMonitor.stopAll"));
    stopAll.addActionListener(e -> { canvasPanel.stopAllTrains(); refreshRows(); });

    JButton abortAll = new JButton(Messages.get("trainMonitor.abortAll"));
    abortAll.addActionListener(e -> { canvasPanel.abortAllTrains(); refreshRows(); });

    startQueuedButton = new JButton(Messages.get("trainMonitor.startQueued"));
    startQueuedButton.addActionListener(e -> { canvasPanel.startQueuedTrains(); refreshRows(); });

    emergencyStopButton = new JButton(Messages.get("trainMonitor.emergencyStop"));
    emergencyStopButton.setBackground(Color.RED);
    emergencyStopButton.addActionListener(e -> onEmergencyStop());

    pauseAllButton = new JButton(Messages.get("trainMonitor.queueAll"));
    pauseAllButton.addActionListener(e -> { canvasPanel.queueAllTrains(); refreshRows(); });

    JButton close = new JButton(Messages.get("button.close"));
    close.addActionListener(e -> dispose());

    JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 8));
    buttonBar.add(refresh);
    buttonBar.add(stopAll);
    buttonBar.add(abortAll);
    buttonBar.add(startQueuedButton);
    buttonBar.add(emergencyStopButton);
    buttonBar.add(pauseAllButton);
    buttonBar.add(close);
    // Called here so the Start queued button is shown or hidden before the first refresh;
    // refreshRows calls it again on every rebuild.
    updateButtonVisibility();
    return buttonBar;
  }

  private void updateButtonVisibility() {
    // Only the Start queued button depends on panel state, shown when the panel reports queued
    // trains; the pause button is always shown.
    if (startQueuedButton != null) startQueuedButton.setVisible(canvasPanel != null && canvasPanel.hasQueuedTrains());
    if (pauseAllButton != null) pauseAllButton.setVisible(true);
  }

  private void onEmergencyStop() {
    if (canvasPanel == null) return;
    // The button keeps the stopped label through timer refreshes, since refreshRows never touches
    // it; only the Refresh button restores the original text through resetEmergencyStopButton.
    if (emergencyStopButton != null) {
      emergencyStopButton.setBackground(Color.RED);
      emergencyStopButton.setText(Messages.get("trainMonitor.stopped"));
    }
    canvasPanel.emergencyStop();
    refreshRows();
  }

  private void resetEmergencyStopButton() {
    if (emergencyStopButton == null) return;
    emergencyStopButton.setBackground(Color.RED);
    emergencyStopButton.setText(Messages.get("trainMonitor.emergencyStop"));
  }

  /**
   * Rebuilds the whole grid: header in row 0, then one row per train from row 1. removeAll
   * discards the old components and their listeners, so each button acts on the row snapshot it
   * was built with.
   */
  private void refreshRows() {
    String routeFilter = RouteDialog.getRouteFilter();
    rowsPanel.removeAll();
    String routeFilterForStop = routeFilter;
    updateButtonVisibility();

    GridBagConstraints gc = new GridBagConstraints();
    gc.insets = new Insets(3, 6, 3, 6);
    gc.anchor = GridBagConstraints.WEST;
    gc.fill = GridBagConstraints.HORIZONTAL;

    addHeader(gc);
    List<CanvasPanel.TrainRow> rows = canvasPanel.getTrainRows();
    // With no trains, a message spanning all seven columns goes in row 1. The early return happens
    // only when the route filter is null; otherwise control falls through, the loop adds nothing,
    // and the same revalidate and repaint run.
    if (rows.isEmpty()) {
      gc.gridx = 0; gc.gridy = 1; gc.gridwidth = 7; gc.weightx = 1.0;
      rowsPanel.add(new JLabel(Messages.get("trainMonitor.noActiveTrains")), gc);
      if (routeFilterForStop == null) {
        rowsPanel.revalidate();
        rowsPanel.repaint();
        return;
      }
    }

    int y = 1;
    for (CanvasPanel.TrainRow row : rows) {
      addRow(row, y++, gc);
    }

    // revalidate makes the GridBagLayout lay out the new cells after removeAll and add; repaint
    // clears the pixels of the removed ones.
    rowsPanel.revalidate();
    rowsPanel.repaint();
  }

  /**
   * The header uses the same weights per column as addRow, so the Actions column gets no extra
   * width and the Train and Reserved blocks columns take the largest share.
   */
  private void addHeader(GridBagConstraints gc) {
    gc.gridy = 0;
    gc.gridwidth = 1;
    addCell("Train", 0, 0, 1.0, gc);
    addCell("State", 1, 0, 0.4, gc);
    addCell("Speed", 2, 0, 0.2, gc);
    addCell("Current block", 3, 0, 0.8, gc);
    addCell("Destination", 4, 0, 0.8, gc);
    addCell("Reserved blocks", 5, 0, 1.0, gc);
    addCell("Actions", 6, 0, 0.0, gc);
  }

  private void addRow(CanvasPanel.TrainRow row, int y, GridBagConstraints gc) {
    addTrainNameCell(row, 0, y, 1.0, gc);
    addCell(row.getState(), row.getStateTooltip(), 1, y, 0.4, gc);
    addCell(row.getSpeed(), null, 2, y, 0.2, gc);
    addCell(row.getCurrentBlock(), null, 3, y, 0.8, gc);
    addCell(row.getDestination(), row.getDestinationTooltip(), 4, y, 0.8, gc);
    addCell(row.getReservedBlocks(), null, 5, y, 1.0, gc);

    // Once a stop is requested the button is relabelled and disabled, so the same row cannot send
    // the request again until the panel stops reporting it.
    JButton stop = new JButton(row.isStopRequested() ? "Stop requested" : "Stop Cycle");
    stop.setEnabled(!row.isStopRequested());
    stop.addActionListener(e -> { canvasPanel.requestStopCycle(row.getTrainId()); refreshRows(); });
    JButton abort = new JButton("Abort");
    abort.addActionListener(e -> { canvasPanel.abortTrain(row.getTrainId()); refreshRows(); });
    JButton release = new JButton("Release");
    // Release is added to every row but shown only when the row reports it releasable.
    release.setVisible(row.isReleasable());
    release.addActionListener(e -> { canvasPanel.releaseTrain(row.getTrainId()); refreshRows(); });
    JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    actions.add(stop);
    actions.add(abort);
    actions.add(release);
    // gc is shared by every cell, so each field the actions panel depends on is set again here
    // instead of relying on the previous cell's values.
    gc.gridx = 6;
    gc.gridy = y;
    gc.weightx = 0.0;
    gc.gridwidth = 1;
    rowsPanel.add(actions, gc);
  }

  private void addTrainNameCell(CanvasPanel.TrainRow row, int x, int y, double weight, GridBagConstraints gc) {
    gc.gridx = x;
    gc.gridy = y;
    gc.weightx = weight;
    gc.gridwidth = 1;
    // Like addCell, but the tooltip is the row's debug info and a double click opens the full
    // text; the click listener is attached even when there is no tooltip.
    JLabel label = new JLabel(row.getName() == null ? "" : row.getName());
    String tip = row.getDebugInfo();
    if (tip != null && !tip.isBlank()) {
      label.setToolTipText(tip);
      registerTooltipHover(label);
    }
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() >= 2) showTrainDebugInfo(row);
      }
    });
    rowsPanel.add(label, gc);
  }

  private void showTrainDebugInfo(CanvasPanel.TrainRow row) {
    if (row == null) return;
    String details = row.getDebugInfo();
    // Falls back to the train name, or to an empty string when the name is also null.
    if (details == null || details.isBlank()) details = row.getName() == null ? "" : row.getName();
    String text = htmlToPlainText(details);
    JTextArea area = new JTextArea(text);
    area.setEditable(false);
    area.setLineWrap(false);
    area.setWrapStyleWord(false);
    area.setCaretPosition(0);
    JScrollPane scroll = new JScrollPane(area);
    // Line wrap is off, so long lines scroll sideways inside this fixed 900 by 650 viewport.
    scroll.setPreferredSize(new Dimension(900, 650));
    JOptionPane.showMessageDialog(this, scroll, "Train debug info - " + (row.getName() == null ? "" : row.getName()), JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Only the exact tag spellings listed are removed. Any other markup passes through unchanged.
   * &amp; is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
   */
  private String htmlToPlainText(String html) {
    if (html == null) return "";
    String text = html
        .replace("<html>", "")
        .replace("</html>", "")
        .replace("<body style='font-family:sans-serif;'>", "")
        .replace("</body>", "")
        .replace("<br>", "\n")
        .replace("<b>", "")
        .replace("</b>", "")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&amp;", "&");
    // trim also removes newlines produced by a <br> at the very start or end.
    return text.trim();
  }

  private void addCell(String value, int x, int y, double weight, GridBagConstraints gc) {
    addCell(value, null, x, y, weight, gc);
  }

  private void addCell(String value, String tooltip, int x, int y, double weight, GridBagConstraints gc) {
    gc.gridx = x;
    gc.gridy = y;
    gc.weightx = weight;
    gc.gridwidth = 1;
    JLabel label = new JLabel(value == null ? "" : value);
    // A blank tooltip counts as none, so no hover listener is attached and the cell never pauses
    // the timer.
    if (tooltip != null && !tooltip.isBlank()) {
      label.setToolTipText(tooltip);
      registerTooltipHover(label);
    }
    rowsPanel.add(label, gc);
  }

  private void registerTooltipHover(javax.swing.JComponent component) {
    component.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        mouseOverTooltipCell = true;
      }

      @Override
      public void mouseExited(MouseEvent e) {
        mouseOverTooltipCell = false;
        // Rebuilds at once to catch up on ticks skipped while hovering; the old label is then
        // gone, so entering the new label sets the flag again.
        refreshRows();
      }
    });
  }
}
