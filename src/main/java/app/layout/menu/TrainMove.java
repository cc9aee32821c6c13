package app.layout.menu;

import a.a.l.BlockDefinition;
import a.a.l.Locomotive;
import app.train.SimpleTrain;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One train's move: the blocks it drives through (the route's hops), the next of them, the blocks
 * it reserves and whether it is driving.
 */
final class TrainMove {

    enum State {
        RUNNING,
        STOPPED,
        ABORTED
    }

    final SimpleTrain train;
    final Locomotive locomotive;
    final int speed;
    BlockDefinition origin;
    BlockDefinition destination;
    BlockDefinition current;
    boolean exitAtEnd;
    List<LayoutGraph.Hop> route;
    int index;
    boolean recycle;
    boolean stopRequested;
    State state = State.RUNNING;
    final Set<String> reserved = new LinkedHashSet<>();

    TrainMove(SimpleTrain train, Locomotive locomotive, int speed) {
        this.train = train;
        this.locomotive = locomotive;
        this.speed = speed;
    }

    /** The block the train drives to now. */
    LayoutGraph.Hop next() {
        return route.get(index);
    }
}
