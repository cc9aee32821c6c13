/*
 * Test helpers for Swing. onEdt runs a callable on the event dispatch thread and hands back its
 * result, or rethrows its exception on the calling thread. find walks a container tree depth
 * first. click presses the first button whose text matches exactly.
 */
package testutil;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Runs code on the event thread and finds components of a window. */
public final class Swing {

    private Swing() {
    }

    /**
     * Blocks until the task has run. A RuntimeException is an Exception too, so it is caught and
     * rethrown here rather than escaping inside invokeAndWait.
     */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /** Lets every task queued on the event thread so far run. */
    public static void flush() throws Exception {
        // Works because the event thread runs queued tasks in order, so this empty task runs only
        // after all earlier ones.
        onEdt(() -> null);
    }

    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // A matching container is both added and searched, so nested matches come after their
            // parent in the list.
            if (child instanceof Container container) found.addAll(find(container, type));
        }
        return found;
    }

    public static void click(Container root, String text) throws Exception {
        for (AbstractButton button : find(root, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                onEdt(() -> { button.doClick(); return null; });
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
