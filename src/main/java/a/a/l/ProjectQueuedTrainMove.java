/*
 * Mutable holder for one queued automatic move: the train, its source and final destination
 * blocks, exit side, speed, the recycle flag and progress along the active route. All blocks, the
 * train and the route are referenced by GUID strings. No setter checks its value except
 * setActiveRouteBlockGuids, which copies the list and replaces null with an empty list.
 */
package a.a.l;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted representation of one queued automatic train movement.
 *
 * <p>The entry stores GUID references only.</p>
 */
public class ProjectQueuedTrainMove {
    private String trainGuid;
    private String sourceBlockGuid;
    private String finalDestinationBlockGuid;
    /**
     * Kept as free text and not checked against any set of sides.
     */
    private String sourceExitSide;
    /**
     * Stored as given, with no range check.
     */
    private int selectedSpeed;
    private boolean recycleAtFinalStation;
    private String activeSavedRouteGuid;
    /**
     * Starts empty and, through the setter, is never null. The getter returns this live list, not
     * a copy.
     */
    private List<String> activeRouteBlockGuids = new ArrayList<>();
    /**
     * Stored as given, with no check against the size of activeRouteBlockGuids.
     */
    private int currentRouteIndex = 0;

    public List<String> getActiveRouteBlockGuids() { return activeRouteBlockGuids; }
    public void setActiveRouteBlockGuids(List<String> activeRouteBlockGuids) {
        // Copies the caller's list, so later changes to that list do not reach this object.
        this.activeRouteBlockGuids = activeRouteBlockGuids == null ? new ArrayList<>() : new ArrayList<>(activeRouteBlockGuids);
    }
    public String getActiveSavedRouteGuid() { return activeSavedRouteGuid; }
    public void setActiveSavedRouteGuid(String activeSavedRouteGuid) { this.activeSavedRouteGuid = activeSavedRouteGuid; }
    public int getCurrentRouteIndex() { return currentRouteIndex; }
    public void setCurrentRouteIndex(int currentRouteIndex) { this.currentRouteIndex = currentRouteIndex; }


    public String getTrainGuid() {
        return trainGuid;
    }

    public void setTrainGuid(String trainGuid) {
        this.trainGuid = trainGuid;
    }

    public String getSourceBlockGuid() {
        return sourceBlockGuid;
    }

    public void setSourceBlockGuid(String sourceBlockGuid) {
        this.sourceBlockGuid = sourceBlockGuid;
    }

    public String getFinalDestinationBlockGuid() {
        return finalDestinationBlockGuid;
    }

    public void setFinalDestinationBlockGuid(String finalDestinationBlockGuid) {
        this.finalDestinationBlockGuid = finalDestinationBlockGuid;
    }

    public String getSourceExitSide() {
        return sourceExitSide;
    }

    public void setSourceExitSide(String sourceExitSide) {
        this.sourceExitSide = sourceExitSide;
    }

    public int getSelectedSpeed() {
        return selectedSpeed;
    }

    public void setSelectedSpeed(int selectedSpeed) {
        this.selectedSpeed = selectedSpeed;
    }

    public boolean isRecycleAtFinalStation() {
        return recycleAtFinalStation;
    }

    public void setRecycleAtFinalStation(boolean recycleAtFinalStation) {
        this.recycleAtFinalStation = recycleAtFinalStation;
    }
}
