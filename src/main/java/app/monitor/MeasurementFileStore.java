/*
 * Saves a MeasurementStore's speed samples to a properties file and loads them back. write numbers
 * every sample of every train with one running counter n and stores each non-null value as text
 * under sample.n.key. read rebuilds SpeedSample objects in the same n order and adds them to a
 * fresh store. movesFileFor derives the file's location next to a project file.
 */
package app.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.List;
import java.util.Properties;

/**
 * Schreibt und liest die Messungen eines Projekts als Properties-Datei. Jede Messung n steht unter
 * den Schlüsseln sample.n.feld; ein fehlender Schlüssel steht für null.
 */
public class MeasurementFileStore
{
	/**
	 * Example: /projects/loop.xml gives /projects/loop.moves.properties. Null without a project
	 * file.
	 */
	public File movesFileFor(File projectFile)
	{
		if (projectFile == null)
		{
			return null;
		}
		String name = projectFile.getName();
		int dot = name.lastIndexOf('.');
		// A dot at index 0 is not taken as an extension start, so .loop gives
		// .loop.moves.properties, and a name without a dot, such as loop, gives
		// loop.moves.properties.
		return new File(projectFile.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".moves.properties");
	}

	public void write(MeasurementStore store, File file) throws IOException
	{
		Properties properties = new Properties();
		// One counter runs across all trains, so two trains with 2 and 1 samples give keys
		// sample.0 to sample.2 with no gap, which read depends on.
		int n = 0;
		for (List<SpeedSample> samples : store.snapshot().values())
		{
			for (SpeedSample s : samples)
			{
				// n++ uses the current value for this sample's prefix, then increments it for the
				// next one.
				String p = "sample." + n++ + ".";
				put(properties, p + "id", s.getId());
				put(properties, p + "name", s.getTrainId());
				put(properties, p + "code", s.getTrainName());
				put(properties, p + "description", s.getFeedbackGuid());
				put(properties, p + "unit", s.getStartCommand());
				put(properties, p + "category", s.getStartDirection());
				put(properties, p + "owner", s.getCommand());
				put(properties, p + "location", s.getDirection());
				put(properties, p + "distance", s.getDistance());
				put(properties, p + "durationMillis", s.getDurationMillis());
				put(properties, p + "count", s.getSpeed());
				put(properties, p + "status", s.getRecordedDirection());
				put(properties, p + "active", s.isValid());
				put(properties, p + "note", s.getReason());
				put(properties, p + "startedAt", s.getStartedAt());
				put(properties, p + "finishedAt", s.getFinishedAt());
			}
		}
		// Creates missing parent directories, since FileOutputStream throws FileNotFoundException
		// when the directory does not exist.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			properties.store(out, "ElriVo speed measurements");
		}
	}

	/** A file that does not exist yet reads as an empty store. */
	public MeasurementStore read(File file) throws IOException
	{
		MeasurementStore store = new MeasurementStore();
		// isFile is false both for a missing path and for a directory, and each of these gives an
		// empty store.
		if (!file.isFile())
		{
			return store;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			properties.load(in);
		}
		// Reading stops at the first n that has no id key, so any sample after a gap is not
		// loaded.
		for (int n = 0; properties.containsKey("sample." + n + ".id"); n++)
		{
			String p = "sample." + n + ".";
			// The distance, durationMillis and count keys must be present and numeric, or the
			// parse throws and read fails. A missing active key parses as false, and every other
			// missing key stays null.
			store.add(new SpeedSample(properties.getProperty(p + "id"), properties.getProperty(p + "name"),
					properties.getProperty(p + "code"), properties.getProperty(p + "description"),
					properties.getProperty(p + "unit"), properties.getProperty(p + "category"),
					properties.getProperty(p + "owner"), properties.getProperty(p + "location"),
					Double.parseDouble(properties.getProperty(p + "distance")),
					Long.parseLong(properties.getProperty(p + "durationMillis")),
					Integer.parseInt(properties.getProperty(p + "count")), properties.getProperty(p + "status"),
					Boolean.parseBoolean(properties.getProperty(p + "active")), properties.getProperty(p + "note"),
					instant(properties.getProperty(p + "startedAt")), instant(properties.getProperty(p + "finishedAt"))));
		}
		return store;
	}

	private static void put(Properties properties, String key, Object value)
	{
		// Null values are left out of the file, and read turns an absent key back into null.
		if (value != null)
		{
			properties.setProperty(key, value.toString());
		}
	}

	private static Instant instant(String value)
	{
		// Instant.parse needs the ISO-8601 text that Instant.toString produces.
		return value == null ? null : Instant.parse(value);
	}
}
