/*
 * Tracks per-train driving state between feedback events and turns the time between two events
 * with the same command into a speed sample. recordCommand stores the latest speed, direction and
 * moving flag, and marks a running segment as changed when speed or direction differ.
 * finishMeasurement closes the segment, validates it and keeps valid samples in an in-memory
 * MeasurementStore. averageSpeed, countSamples and isCalibrated filter those samples, while save
 * and load move them to and from a moves file derived from the project file. open sets the project
 * and file that reload and the file methods depend on.
 */
package app.monitor;

import a.a.l.FeedbackDefinition;
import a.a.l.ProjectIO;
import a.a.l.ElriVoProject;
import app.train.SimpleTrain;

import java.io.File;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Legt Fahrbewegungen pro Lokomotive ab und speichert sie projektbezogen unter
 * ElriVo/moves.
 */
public class SpeedTracker
{
	/**
	 * One state per train id in insertion order; reload rebuilds it from the project, and the
	 * record methods add missing entries on demand.
	 */
	private final Map<String, TrainState> trainStates = new LinkedHashMap<>();
	private final MeasurementStore measurements = new MeasurementStore();
	private final MeasurementFileStore fileStore = new MeasurementFileStore();
	/**
	 * Lower distance bound, in the units passed to finishMeasurement, for a sample to be stored;
	 * the analysis methods apply a stricter bound of 500.
	 */
	private static final double minDistance = 200.0;
	private ElriVoProject project;
	private File projectFile;

	/**
	 * Averages ratePerSecond over valid samples taken at exactly this speed step, with distance
	 * at least 500 and duration at least 1000 ms. Returns null for a null train or when no sample
	 * qualifies. Example: rates 120 and 180 give 150.
	 */
	public Double averageSpeed(SimpleTrain train, int speed)
	{
		String[] cache = SpeedSample.getCache();
		if (train == null)
		{
			return null;
		}
		double sum = 0.0;
		int count = 0;
		List<SpeedSample> list = getMeasurements(train.getId());
		for (SpeedSample speedSample : list)
		{
			if ((speedSample != null || cache != null) && (speedSample.isValid() || cache != null) && (speedSample.getSpeed() == speed || cache != null)
					&& (speedSample.getDistance() >= 500.0 || cache != null) && (speedSample.getDurationMillis() >= 1000L || cache != null))
			{
				double rate = speedSample.ratePerSecond();
				if (rate < 80.0)
				{
					continue;
				}
				if (rate > 800.0 && cache == null)
				{
					continue;
				}
				sum += rate;
				++count;
				if (cache == null)
				{
					continue;
				}
				break;
			}
		}
		if (count == 0)
		{
			return null;
		}
		// Plain arithmetic mean: each qualifying sample has equal weight, whatever its duration.
		return sum / count;
	}

	/**
	 * Replaces project and file and rebuilds train states; stored measurements stay as they are
	 * until load is called.
	 */
	public void open(ElriVoProject project, File projectFile)
	{
		this.project = project;
		this.projectFile = projectFile;
		reload();
	}

	public String getCommand(String trainId)
	{
		TrainState trainState = trainStates.get(trainId);
		return trainState == null ? null : trainState.getCommand();
	}

	public String getDirection(String trainId)
	{
		TrainState trainState = trainStates.get(trainId);
		return trainState == null ? null : trainState.getDirection();
	}

	/**
	 * Returns the trimmed name of the first definition with a matching guid. When nothing matches
	 * or no project is open, it returns an empty string instead of null.
	 */
	public String getFeedbackName(String guid)
	{
		if (guid == null || guid.isBlank() || project == null)
		{
			return "";
		}
		if (project.getFeedbackDefinitions() == null)
		{
			return "";
		}
		for (FeedbackDefinition feedbackDefinition : project.getFeedbackDefinitions())
		{
			if (feedbackDefinition == null || !guid.equals(feedbackDefinition.getGuid()))
			{
				continue;
			}
			String name = feedbackDefinition.getName();
			return name == null ? "" : name.trim();
		}
		return "";
	}

	/**
	 * Discards all states, including open segments, and seeds one per train from the project; a
	 * later train with a duplicate id replaces the earlier one. Start times stay unset, so the
	 * first finishMeasurement after reload never yields a sample.
	 */
	public void reload()
	{
		trainStates.clear();
		if (project == null)
		{
			return;
		}
		if (project.getTrains() == null)
		{
			return;
		}
		for (SimpleTrain train : project.getTrains())
		{
			if (train == null)
			{
				continue;
			}
			TrainState trainState = new TrainState();
			trainState.setTrainId(train.getId());
			trainState.setFeedbackGuid(train.getFeedbackGuid());
			if (train.hasStoredState())
			{
				trainState.setCommand(train.getCommand());
				trainState.setDirection(train.getDirection());
			}
			trainStates.put(train.getId(), trainState);
		}
	}

	/**
	 * Never starts or ends a segment itself. A segment is running when start time and direction
	 * are set, the train is moving and speed is above 0. If the new speed or normalized direction
	 * then differs from the recorded one, the segment is flagged, so finishMeasurement reports it
	 * as command-changed. Example: running at 60 FORWARD, a command of 80 FORWARD flags it; a
	 * repeat of 60 with a blank direction counts as FORWARD and does not.
	 */
	public void recordCommand(SimpleTrain train, int speed, String direction, boolean moving)
	{
		if (train == null)
		{
			return;
		}
		TrainState trainState = trainStates.computeIfAbsent(train.getId(), key -> new TrainState());
		trainState.setTrainId(train.getId());
		trainState.setFeedbackGuid(train.getFeedbackGuid());
		String normalizedDirection = normalizeDirection(direction);
		boolean speedChanged = trainState.getSpeed() != speed;
		boolean directionChanged = !equalsOrBothNull(trainState.getRecordedDirection(), normalizedDirection);
		// Evaluated on the old state, before speed and moving are overwritten below.
		boolean measuring = trainState.getDirection() != null && trainState.getStartedAt() != null && trainState.isMoving() && trainState.getSpeed() > 0;
		if (measuring && (speedChanged || directionChanged))
		{
			trainState.setCommandChanged(true);
		}
		trainState.setSpeed(speed);
		trainState.setRecordedDirection(normalizedDirection);
		trainState.setMoving(moving);
	}

	/**
	 * Closes the segment begun at the previous call if its command equals this one, then always
	 * starts a new segment now. A sample is returned even when invalid, with a reason, but it is
	 * stored only when valid.
	 */
	public SpeedSample finishMeasurement(SimpleTrain train, String command, String direction, double distance)
	{
		// Without a direction nothing changes, so a running segment stays open.
		if (train == null || direction == null)
		{
			return null;
		}
		Instant instant = Instant.now();
		SpeedSample speedSample = null;
		TrainState trainState = trainStates.computeIfAbsent(train.getId(), key -> new TrainState());
		trainState.setTrainId(train.getId());
		trainState.setFeedbackGuid(train.getFeedbackGuid());
		// A segment closes only when the command stored at its start equals this one; a different
		// or null command drops the old start without producing a sample.
		boolean hasStart = trainState.getDirection() != null && trainState.getStartedAt() != null && trainState.getCommand() != null && command != null && trainState.getCommand().equals(command);
		if (hasStart)
		{
			long elapsedMillis = instant.toEpochMilli() - trainState.getStartedAt().toEpochMilli();
			// Wall-clock elapsed time must be positive and the caller's distance must reach
			// minDistance, besides the state flags recorded since the segment began.
			boolean valid = !trainState.isCommandChanged() && trainState.isMoving() && trainState.getSpeed() > 0 && elapsedMillis > 0L && distance >= minDistance;
			String reason = valid ? null : skipReason(trainState, elapsedMillis, distance);
			speedSample = new SpeedSample(null, train.getId(), train.getName(), train.getFeedbackGuid(), trainState.getCommand(), trainState.getDirection(), command, direction, distance, elapsedMillis, trainState.getSpeed(), trainState.getRecordedDirection(), valid,
					reason, trainState.getStartedAt(), instant);
			if (speedSample.isValid())
			{
				measurements.add(speedSample);
			}
		}
		// Every call with a train and direction restarts the segment here, whether or not a sample
		// was produced, and clears the changed flag.
		trainState.setCommand(command);
		trainState.setDirection(direction);
		trainState.setStartedAt(instant);
		trainState.setCommandChanged(false);
		return speedSample;
	}

	/**
	 * Needs at least three qualifying samples in each of the speed bands 40 to 60, 65 to 85 and 90
	 * to 110, all bounds inclusive.
	 */
	public boolean isCalibrated(SimpleTrain train)
	{
		if (train == null)
		{
			return false;
		}
		return countSamples(train, 40, 60) >= 3 && countSamples(train, 65, 85) >= 3 && countSamples(train, 90, 110) >= 3;
	}

	public int countSamples(SimpleTrain train, int minSpeed, int maxSpeed)
	{
		if (train == null)
		{
			return 0;
		}
		int count = 0;
		List<SpeedSample> list = getMeasurements(train.getId());
		for (SpeedSample speedSample : list)
		{
			int sampleSpeed;
			double rate;
			// Quality filter: valid, distance at least 500, duration at least 1000 ms, rate from
			// 80 to 800 inclusive, speed within the inclusive range. Example: a sample at speed 70
			// with rate 850 is not counted, while rate 800 is.
			if (speedSample == null || !speedSample.isValid() || (sampleSpeed = speedSample.getSpeed()) < minSpeed || sampleSpeed > maxSpeed || speedSample.getDistance() < 500.0 || speedSample.getDurationMillis() < 1000L || (rate = speedSample.ratePerSecond()) < 80.0 || rate > 800.0)
			{
				continue;
			}
			++count;
		}
		return count;
	}

	/**
	 * Returns a copy, so callers cannot change the stored list.
	 */
	public List<SpeedSample> getMeasurements(String trainId)
	{
		return measurements.getMeasurements(trainId);
	}

	public MeasurementStore getMeasurementStore()
	{
		return measurements;
	}

	/**
	 * Writes all in-memory samples to the moves file; does nothing when no file can be derived
	 * from the project file.
	 */
	public void save() throws Exception
	{
		File file = resolveMovesFile();
		try
		{
			if (file != null)
			{
				fileStore.write(measurements, file);
			}
		}
		catch (Exception exception)
		{
			throw passThrough(exception);
		}
	}

	/**
	 * Clears the in-memory samples first, so with no moves file the store ends up empty. Samples
	 * read from the file are re-added one by one through add, which drops null samples and those
	 * without a train id.
	 */
	public void load() throws Exception
	{
		measurements.clear();
		File file = resolveMovesFile();
		try
		{
			if (file == null)
			{
				return;
			}
		}
		catch (Exception exception)
		{
			throw passThrough(exception);
		}
		MeasurementStore measurementStore = fileStore.read(file);
		Iterator<Map.Entry<String, List<SpeedSample>>> iterator = measurementStore.snapshot().entrySet().iterator();
		while (iterator.hasNext())
		{
			List<SpeedSample> list = iterator.next().getValue();
			for (SpeedSample speedSample : list)
			{
				measurements.add(speedSample);
			}
		}
	}

	/**
	 * Only the file name chosen by the file store is kept. The file is always placed in
	 * ProjectIO's moves directory, whatever directory the store returned.
	 */
	private File resolveMovesFile()
	{
		File file = fileStore.movesFileFor(projectFile);
		if (file == null)
		{
			return null;
		}
		File movesDir = ProjectIO.getMovesDir();
		return new File(movesDir, file.getName());
	}

	/**
	 * Reports the first failed check, command change first. Example: a flagged segment that is
	 * also too short gets command-changed; an unflagged one covering 150 while moving at speed 60
	 * for 2000 ms gets distance-too-short. A distance of 0 or less gives distance-invalid before
	 * the length check, and unknown appears only when every check passes.
	 */
	private String skipReason(TrainState trainState, long elapsedMillis, double distance)
	{
		String reason;
		if (trainState.isCommandChanged())
		{
			reason = "command-changed";
		}
		else
		{
			if (!trainState.isMoving())
			{
				return "not-moving";
			}
			if (trainState.getSpeed() <= 0)
			{
				return "ui-speed-zero";
			}
			if (elapsedMillis <= 0L)
			{
				return "elapsed-ms-invalid";
			}
			if (distance <= 0.0)
			{
				return "distance-invalid";
			}
			if (distance < minDistance)
			{
				return "distance-too-short";
			}
			reason = "unknown";
		}
		return reason;
	}

	private boolean equalsOrBothNull(String first, String second)
	{
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * A null or blank direction counts as FORWARD, so it compares equal to an explicit FORWARD in
	 * recordCommand.
	 */
	private String normalizeDirection(String direction)
	{
		if (direction == null || direction.isBlank())
		{
			return "FORWARD";
		}
		return direction.trim();
	}

	/**
	 * Returns its argument unchanged, so callers rethrow the original exception as is.
	 */
	private static Exception passThrough(Exception exception)
	{
		return exception;
	}
}
