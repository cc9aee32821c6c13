/*
 * Holds a whole layout project as eight lists: track placements, flex tracks, feedbacks, blocks,
 * accessories, locomotives, trains and queued train moves. Each list is created empty with the
 * project and, being final, is never replaced, so callers fill and edit it through its getter.
 * ProjectIO.read builds a project by adding to these lists, and ProjectIO.write walks them in this
 * same order.
 */
package a.a.l;

import app.layout.menu.FlexTrack;
import app.train.SimpleTrain;

import java.util.ArrayList;
import java.util.List;

/**
 * One layout project. Every getter returns the live list, so changes made through it are the
 * project's changes.
 */
public class ElriVoProject {

    private final List<ProjectTrackPlacement> trackPlacements = new ArrayList<>();
    private final List<FlexTrack> flexTracks = new ArrayList<>();
    private final List<FeedbackDefinition> feedbackDefinitions = new ArrayList<>();
    private final List<BlockDefinition> blockDefinitions = new ArrayList<>();
    private final List<AccessoryDefinition> accessoryDefinitions = new ArrayList<>();
    private final List<Locomotive> locomotives = new ArrayList<>();
    private final List<SimpleTrain> trains = new ArrayList<>();
    /**
     * Moves waiting to run, each carrying its train, source and destination blocks, speed and
     * progress along its route.
     */
    private final List<ProjectQueuedTrainMove> queuedTrainMoves = new ArrayList<>();

    public List<ProjectTrackPlacement> getTrackPlacements() {
        return trackPlacements;
    }

    public List<FlexTrack> getFlexTracks() {
        return flexTracks;
    }

    public List<FeedbackDefinition> getFeedbackDefinitions() {
        return feedbackDefinitions;
    }

    public List<BlockDefinition> getBlockDefinitions() {
        return blockDefinitions;
    }

    public List<AccessoryDefinition> getAccessoryDefinitions() {
        return accessoryDefinitions;
    }

    public List<Locomotive> getLocomotives() {
        return locomotives;
    }

    public List<SimpleTrain> getTrains() {
        return trains;
    }

    public List<ProjectQueuedTrainMove> getQueuedTrainMoves() {
        return queuedTrainMoves;
    }
}
