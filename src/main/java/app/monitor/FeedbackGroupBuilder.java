package app.monitor;

import a.a.l.FeedbackDefinition;
import a.a.l.ElriVoProject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds runtime feedback groups from project definitions and the current occupancy state.
 *
 * <p>Pure logic. Returns an empty list when the project is null.</p>
 */
public class FeedbackGroupBuilder {

    private final OccupancyTracker occupancyTracker;

    public FeedbackGroupBuilder(OccupancyTracker occupancyTracker) {
        this.occupancyTracker = occupancyTracker;
    }

    /**
     * Builds feedback groups from the project definitions, grouped by S88 flag, bus and module.
     */
    public List<FeedbackGroup> buildFeedbackGroups(ElriVoProject project) {
        if (project == null) return List.of();

        Map<String, FeedbackGroup> groups = new LinkedHashMap<>();

        // Sort for a stable order.
        List<FeedbackDefinition> definitions = new ArrayList<>(project.getFeedbackDefinitions());
        // Boolean natural order puts non-S88 definitions (false) before S88 ones. The sort order
        // also fixes group order, because the LinkedHashMap keeps insertion order. Null entries
        // sort last and are skipped below.
        definitions.sort(Comparator.nullsLast(Comparator
                .comparing(FeedbackDefinition::isS88)
                .thenComparingInt(FeedbackDefinition::getBusNumber)
                .thenComparingInt(FeedbackDefinition::getModuleNumber)
                .thenComparingInt(FeedbackDefinition::getContactNumber)
                .thenComparing(FeedbackDefinition::getName)));

        for (FeedbackDefinition def : definitions) {
            if (def == null) continue;
            // Example key "true:1:3". All definitions with the same S88 flag, bus and module go
            // into one group, ordered by contact number.
            String key = def.isS88() + ":" + def.getBusNumber() + ":" + def.getModuleNumber();
            FeedbackGroup group = groups.computeIfAbsent(key, ignored -> new FeedbackGroup(
                    def.isS88(), def.getBusNumber(), def.getModuleNumber()));
            group.addFeedback(
                    def.getContactNumber(),
                    def.getName(),
                    def.getGuid(),
                    occupancyTracker.isFeedbackOccupied(def.getGuid()));
        }

        return new ArrayList<>(groups.values());
    }
}
