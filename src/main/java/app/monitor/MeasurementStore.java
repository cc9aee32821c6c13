package app.monitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Speichert Strecken- und Zeitmessungen pro Lokomotive im Speicher.
 */
public class MeasurementStore
{
	/**
	 * Trains keep insertion order and each list keeps add order. Every access synchronizes on the
	 * store.
	 */
	private final Map<String, List<SpeedSample>> measurementsByTrain = new LinkedHashMap<>();

	/**
	 * Fügt eine Messung der Lokomotive hinzu.
	 */
	public synchronized void add(SpeedSample speedSample)
	{
		// Samples without a train id are dropped silently, since they have no key.
		if (speedSample == null || speedSample.getTrainId() == null)
		{
			return;
		}
		measurementsByTrain.computeIfAbsent(speedSample.getTrainId(), key -> new ArrayList<>()).add(speedSample);
	}

	/**
	 * Gibt alle Messungen der Lokomotive zurück.
	 */
	public synchronized List<SpeedSample> getMeasurements(String trainId)
	{
		// Returns a copy, or an empty list, so callers cannot alter or race the stored list.
		List<SpeedSample> list = measurementsByTrain.get(trainId);
		if (list == null)
		{
			return Collections.emptyList();
		}
		return new ArrayList<>(list);
	}

	/**
	 * Gibt alle Messungen pro Lokomotive zurück.
	 */
	public synchronized Map<String, List<SpeedSample>> snapshot()
	{
		LinkedHashMap<String, List<SpeedSample>> copy = new LinkedHashMap<>();
		for (Map.Entry<String, List<SpeedSample>> entry : measurementsByTrain.entrySet())
		{
			// Each list is copied so that callers iterate independently of later add() calls.
			copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		return copy;
	}

	/**
	 * Löscht alle Messungen.
	 */
	public synchronized void clear()
	{
		measurementsByTrain.clear();
	}
}
