/*
 * Holds mutable per-train fields for speed measurement: train id, feedback guid, the running
 * segment's command, direction, start time and moving flag, the last recorded speed and direction,
 * and a command-changed flag. It has no logic: every method only reads or sets one field, and none
 * checks its value.
 */
package app.monitor;

import java.time.Instant;

/**
 * Speed measurement state of one train: the running segment's command, direction and start,
 * and the last speed command recorded for it.
 */
public class TrainState
{
	private String trainId;
	private String feedbackGuid;
	private String command;
	private String direction;
	/**
	 * Zero until setSpeed is called, just as moving and commandChanged stay false until set.
	 */
	private int speed;
	private String recordedDirection;
	private boolean moving;
	/**
	 * Null until setStartedAt is called.
	 */
	private Instant startedAt;
	private boolean commandChanged;

	public void setTrainId(String trainId) { this.trainId = trainId; }

	public void setFeedbackGuid(String feedbackGuid) { this.feedbackGuid = feedbackGuid; }

	public String getCommand() { return command; }

	public void setCommand(String command) { this.command = command; }

	public String getDirection() { return direction; }

	public void setDirection(String direction) { this.direction = direction; }

	public int getSpeed() { return speed; }

	public void setSpeed(int speed) { this.speed = speed; }

	public String getRecordedDirection() { return recordedDirection; }

	public void setRecordedDirection(String recordedDirection) { this.recordedDirection = recordedDirection; }

	public boolean isMoving() { return moving; }

	public void setMoving(boolean moving) { this.moving = moving; }

	public Instant getStartedAt() { return startedAt; }

	public void setStartedAt(Instant startedAt) { this.startedAt = startedAt; }

	public boolean isCommandChanged() { return commandChanged; }

	public void setCommandChanged(boolean commandChanged) { this.commandChanged = commandChanged; }
}
