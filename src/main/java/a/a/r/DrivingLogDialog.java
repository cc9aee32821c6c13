/*
 * Shows the driving log in a shared, non-modal table that follows the live log and can be filtered
 * by action and originator. The constructor copies the log's current entries and then registers
 * the dialog as a listener, so later entries arrive through onDrivingLogEntryAdded. Each entry is
 * added to allEntries, and also to filteredEntries if it passes the two combo boxes; the inner
 * table model reads filteredEntries row by row. Each combo box is rebuilt from an
 * insertion-ordered set of values seen so far, and the rebuild keeps the current selection.
 * Closing the dialog removes the listener and resets the shared instance, so openShared builds a
 * fresh dialog next time.
 */
package a.a.r;

import app.locale.Messages;
import app.monitor.DrivingLog;
import app.monitor.DrivingLogEntry;
import app.monitor.DrivingLogListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class DrivingLogDialog extends JDialog implements DrivingLogListener {

	private static final long serialVersionUID = 1L;

	private static final String FILTER_ALL = "ALL";

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	/**
	 * The one shared dialog, created by openShared and set back to null by the window listener
	 * when the dialog closes.
	 */
	private static DrivingLogDialog instance;

	/**
	 * Every non-null entry received, in arrival order.
	 */
	private final List<DrivingLogEntry> allEntries = new ArrayList<>();
	/**
	 * The subset of allEntries that passes the current combo selection, in the same order; the
	 * table model and the clipboard copy read only this list.
	 */
	private final List<DrivingLogEntry> filteredEntries = new ArrayList<>();

	/**
	 * LinkedHashSet drops duplicates and keeps first-seen order, so each combo box lists values in
	 * the order they first appeared; add returning true tells registerFilters that a rebuild is
	 * needed.
	 */
	private final Set<String> knownActions = new LinkedHashSet<>();
	private final Set<String> knownOriginators = new LinkedHashSet<>();

	private final DrivingLogTableModel tableModel = new DrivingLogTableModel();

	private JTable table;
	private JScrollPane scrollPane;
	private JComboBox<String> actionCombo;
	private JComboBox<String> originatorCombo;

	/**
	 * buildUi must run before loadExistingEntries, because passesCurrentFilter reads both combo
	 * boxes without a null check.
	 */
	private DrivingLogDialog(Frame owner) {
		super(owner, Messages.get("drivingLog.title"), false);
		buildUi();
		loadExistingEntries();
		DrivingLog.getInstance().addListener(this);

		// The title-bar close disposes the dialog like the close button, so no hidden dialog is left
		// behind when openShared builds a new one. It fires windowClosing, then windowClosed.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				DrivingLog.getInstance().removeListener(DrivingLogDialog.this);
				instance = null;
			}

			// The close button's dispose() fires only windowClosed, not windowClosing, so this
			// handler detaches the listener on that path.
			@Override
			public void windowClosed(WindowEvent e) {
				DrivingLog.getInstance().removeListener(DrivingLogDialog.this);
				instance = null;
			}
		});

		setSize(1200, 480);
		setLocationRelativeTo(owner);
	}

	/**
	 * A disposed dialog is no longer displayable, so it is replaced here rather than shown again.
	 */
	public static synchronized DrivingLogDialog openShared(Frame owner) {
		if (instance == null || !instance.isDisplayable()) {
			instance = new DrivingLogDialog(owner);
		}
		if (!instance.isVisible()) {
			instance.setVisible(true);
		}
		instance.toFront();
		instance.requestFocus();
		return instance;
	}

	private void buildUi() {
		setLayout(new BorderLayout(8, 8));

		table = new JTable(tableModel);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		table.setFillsViewportHeight(true);
		table.setShowGrid(true);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		// Column indices 0 to 4 follow the column order of the model's getValueAt.
		table.getColumnModel().getColumn(0).setPreferredWidth(70);
		table.getColumnModel().getColumn(1).setPreferredWidth(120);
		table.getColumnModel().getColumn(2).setPreferredWidth(140);
		table.getColumnModel().getColumn(3).setPreferredWidth(260);
		table.getColumnModel().getColumn(4).setPreferredWidth(600);

		scrollPane = new JScrollPane(table);

		JButton clearButton = new JButton(Messages.get("button.clear"));
		JButton copyButton = new JButton(Messages.get("button.copy"));
		JButton closeButton = new JButton(Messages.get("button.close"));

		actionCombo = new JComboBox<>();
		// The combo box starts with only the no-filter item; real values are added as entries
		// register them.
		actionCombo.addItem(FILTER_ALL);
		actionCombo.setSelectedItem(FILTER_ALL);
		// Runs on every selection change, including the changes made while the rebuild methods
		// clear and refill the items.
		actionCombo.addActionListener(e -> refreshFilter());

		originatorCombo = new JComboBox<>();
		originatorCombo.addItem(FILTER_ALL);
		originatorCombo.setSelectedItem(FILTER_ALL);
		originatorCombo.addActionListener(e -> refreshFilter());

		// This only asks the shared log to clear; the dialog's own lists are emptied in
		// onDrivingLogCleared.
		clearButton.addActionListener(e -> DrivingLog.getInstance().clear());
		copyButton.addActionListener(e -> copyVisibleRowsToClipboard());
		closeButton.addActionListener(e -> dispose());

		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 8));
		bottom.add(new JLabel("Action:"));
		bottom.add(actionCombo);
		bottom.add(new JLabel("Originator:"));
		bottom.add(originatorCombo);
		bottom.add(clearButton);
		bottom.add(copyButton);
		bottom.add(closeButton);

		add(scrollPane, BorderLayout.CENTER);
		add(bottom, BorderLayout.SOUTH);
	}

	/**
	 * registerFilters rebuilds a combo box whenever a new value appears; refreshFilter then fills
	 * filteredEntries from the current selection.
	 */
	private void loadExistingEntries() {
		allEntries.clear();
		filteredEntries.clear();

		knownActions.clear();
		knownOriginators.clear();

		for (DrivingLogEntry entry : DrivingLog.getInstance().getEntries()) {
			if (entry == null) continue;
			allEntries.add(entry);
			registerFilters(entry);
		}

		rebuildActionComboKeepingSelection();
		rebuildOriginatorComboKeepingSelection();
		refreshFilter();
	}

	/**
	 * A category that trims to exactly "ALL" is never registered, because it could not be told
	 * apart from the no-filter item. Blank values become "OTHER" and are registered like any other
	 * value.
	 */
	private void registerFilters(DrivingLogEntry entry) {
		String action = normalizeAction(entry.getCategory());
		if (!FILTER_ALL.equals(action)) {
			if (knownActions.add(action)) {
				rebuildActionComboKeepingSelection();
			}
		}

		String originator = normalizeOriginator(entry.getSource());
		if (!FILTER_ALL.equals(originator)) {
			if (knownOriginators.add(originator)) {
				rebuildOriginatorComboKeepingSelection();
			}
		}
	}

	/**
	 * Display, filtering and the clipboard copy all use this method, so they agree on each value.
	 * For example, "  Brake " becomes "Brake", and null or "   " becomes "OTHER".
	 */
	private String normalizeAction(String value) {
		if (value != null && !value.isBlank()) {
			return value.trim();
		}
		return "OTHER";
	}

	private String normalizeOriginator(String value) {
		if (value != null && !value.isBlank()) {
			return value.trim();
		}
		return "OTHER";
	}

	private void rebuildActionComboKeepingSelection() {
		if (actionCombo == null) {
			return;
		}

		// The selection is read before removeAllItems, which clears it. If the saved value is no
		// longer in the list, the final setSelectedItem leaves the first item, ALL, selected.
		String current = (String) actionCombo.getSelectedItem();
		if (current == null || current.isBlank()) {
			current = FILTER_ALL;
		}

		actionCombo.removeAllItems();
		actionCombo.addItem(FILTER_ALL);
		for (String action : knownActions) {
			actionCombo.addItem(action);
		}

		actionCombo.setSelectedItem(current);
	}

	private void rebuildOriginatorComboKeepingSelection() {
		if (originatorCombo == null) {
			return;
		}

		String current = (String) originatorCombo.getSelectedItem();
		if (current == null || current.isBlank()) {
			current = FILTER_ALL;
		}

		originatorCombo.removeAllItems();
		originatorCombo.addItem(FILTER_ALL);
		for (String originator : knownOriginators) {
			originatorCombo.addItem(originator);
		}

		originatorCombo.setSelectedItem(current);
	}

	/**
	 * A null selection, which occurs while a combo box is being rebuilt, applies no filter.
	 * Comparison uses normalized values, so selecting "OTHER" matches entries whose category is
	 * null or blank.
	 */
	private boolean passesCurrentFilter(DrivingLogEntry entry) {
		String selectedAction = (String) actionCombo.getSelectedItem();
		if (selectedAction != null && !FILTER_ALL.equals(selectedAction)) {
			if (!selectedAction.equals(normalizeAction(entry.getCategory()))) {
				return false;
			}
		}

		String selectedOriginator = (String) originatorCombo.getSelectedItem();
		if (selectedOriginator != null && !FILTER_ALL.equals(selectedOriginator)) {
			if (!selectedOriginator.equals(normalizeOriginator(entry.getSource()))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Scans the whole of allEntries again and signals a full table change; this is used when the
	 * selection changes.
	 */
	private void refreshFilter() {
		filteredEntries.clear();

		for (DrivingLogEntry entry : allEntries) {
			if (passesCurrentFilter(entry)) {
				filteredEntries.add(entry);
			}
		}

		tableModel.fireTableDataChanged();
		scrollToBottom();
	}

	/**
	 * The entry's values are registered first, so a new value appears in the combo box at once.
	 * The rebuild keeps the user's selection, so the filter test below still uses the user's
	 * choice.
	 */
	private void addEntryToModelAndView(DrivingLogEntry entry) {
		if (entry == null) {
			return;
		}

		registerFilters(entry);
		allEntries.add(entry);

		if (!passesCurrentFilter(entry)) {
			return;
		}

		filteredEntries.add(entry);
		// Reports only the appended row. For example, if filteredEntries grows from 4 to 5
		// entries, row 4 is inserted.
		tableModel.fireTableRowsInserted(filteredEntries.size() - 1, filteredEntries.size() - 1);
		scrollToBottom();
	}

	private void scrollToBottom() {
		// The scroll is deferred until the table has handled the model change and resized. The
		// empty check is repeated because the lists may have been cleared before the task runs.
		SwingUtilities.invokeLater(() -> {
			if (table == null || filteredEntries.isEmpty()) {
				return;
			}
			int lastRow = filteredEntries.size() - 1;
			table.scrollRectToVisible(table.getCellRect(lastRow, 0, true));
		});
	}

	private void copyVisibleRowsToClipboard() {
		StringBuilder sb = new StringBuilder();
		// The header uses the same field widths as the rows so the columns line up; a sequence
		// number of 42 prints as "000042", six characters, matching %-6s.
		sb.append(String.format("%-6s | %-12s | %-12s | %-25s | %s",
				Messages.get("drivingLog.seqnr"),
				Messages.get("drivingLog.timestamp"),
				Messages.get("drivingLog.action"),
				Messages.get("drivingLog.originator"),
				Messages.get("drivingLog.data")));
		sb.append(System.lineSeparator());

		for (DrivingLogEntry entry : filteredEntries) {
			sb.append(formatEntryForClipboard(entry));
			sb.append(System.lineSeparator());
		}

		StringSelection selection = new StringSelection(sb.toString());
		// Passing a null owner means no callback is made when another program takes the clipboard.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
	}

	private String formatEntryForClipboard(DrivingLogEntry entry) {
		return String.format(
				"%06d | %-12s | %-12s | %-25s | %s",
				entry.getSequence(),
				entry.getTimestamp() == null ? "" : entry.getTimestamp().format(TIME_FORMAT),
				normalizeAction(entry.getCategory()),
				normalizeOriginator(entry.getSource()),
				entry.getMessage() == null ? "" : entry.getMessage());
	}

	/**
	 * This may be called from any thread that adds to the log. The work is moved to the event
	 * dispatch thread because the lists and the Swing model are only changed there; on that thread
	 * it runs at once, which keeps entries in order.
	 */
	@Override
	public void onDrivingLogEntryAdded(DrivingLogEntry entry) {
		if (SwingUtilities.isEventDispatchThread()) {
			addEntryToModelAndView(entry);
		} else {
			SwingUtilities.invokeLater(() -> addEntryToModelAndView(entry));
		}
	}

	@Override
	public void onDrivingLogCleared() {
		Runnable task = () -> {
			allEntries.clear();
			filteredEntries.clear();
			knownActions.clear();
			knownOriginators.clear();
			rebuildActionComboKeepingSelection();
			rebuildOriginatorComboKeepingSelection();
			// The selection is reset explicitly so that no filter from before the clear stays in
			// effect.
			actionCombo.setSelectedItem(FILTER_ALL);
			originatorCombo.setSelectedItem(FILTER_ALL);
			tableModel.fireTableDataChanged();
		};

		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	/**
	 * The model reads filteredEntries directly, so each change to that list must happen on the
	 * event dispatch thread and be followed by a fire call.
	 */
	private class DrivingLogTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return filteredEntries.size();
		}

		@Override
		public int getColumnCount() {
			return 5;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
				case 0:
					return Messages.get("drivingLog.seqnr");
				case 1:
					return Messages.get("drivingLog.timestamp");
				case 2:
					return Messages.get("drivingLog.action");
				case 3:
					return Messages.get("drivingLog.originator");
				case 4:
					return Messages.get("drivingLog.data");
				default:
					return "";
			}
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// An out-of-range row yields an empty cell instead of an exception.
			if (rowIndex < 0 || rowIndex >= filteredEntries.size()) {
				return "";
			}

			DrivingLogEntry entry = filteredEntries.get(rowIndex);

			switch (columnIndex) {
				case 0:
					// Numbers are zero-padded to six digits and are not cut: 42 shows as "000042",
					// and 1234567 shows in full.
					return String.format("%06d", entry.getSequence());
				case 1:
					return entry.getTimestamp() == null ? "" : entry.getTimestamp().format(TIME_FORMAT);
				case 2:
					return normalizeAction(entry.getCategory());
				case 3:
					return normalizeOriginator(entry.getSource());
				case 4:
					return entry.getMessage() == null ? "" : entry.getMessage();
				default:
					return "";
			}
		}
	}
}
