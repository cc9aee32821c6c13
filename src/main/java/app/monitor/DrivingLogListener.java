package app.monitor;

/** Receives driving log changes, always on the Swing EDT. */
public interface DrivingLogListener {
    void onDrivingLogEntryAdded(DrivingLogEntry entry);

    void onDrivingLogCleared();
}
