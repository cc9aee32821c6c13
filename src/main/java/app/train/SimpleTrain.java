package app.train;

import java.util.UUID;

/**
 * A train of one locomotive. It stands on the layout while it has a feedback (the one it was
 * placed or arrived at); command and direction are its last stored driving state.
 */
public class SimpleTrain {

    private final String id;
    private final String name;
    private final String locomotiveGuid;
    private String feedbackGuid;
    private String command;
    private String direction;

    public SimpleTrain(String id, String name, String locomotiveGuid, String feedbackGuid, String command,
                       String direction) {
        this.id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
        this.name = name;
        this.locomotiveGuid = locomotiveGuid;
        this.feedbackGuid = feedbackGuid;
        this.command = command;
        this.direction = direction;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocomotiveGuid() {
        return locomotiveGuid;
    }

    public String getFeedbackGuid() {
        return feedbackGuid;
    }

    public void setFeedbackGuid(String feedbackGuid) {
        this.feedbackGuid = feedbackGuid;
    }

    public boolean hasStoredState() {
        return command != null || direction != null;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    @Override
    public String toString() {
        return name == null || name.isBlank() ? id : name;
    }
}
