/*
 * Starts the program by passing the command-line arguments to Launcher.main, and holds a separate
 * static string array with a getter and setter.
 */
package ln.lenrekliar.bootstrap;

import app.Launcher;

public final class ElriVoLauncher {

    private static String[] arguments;

    static {

        if (getArguments() == null) {
            // At class load the array starts as four null entries.
            setArguments(new String[4]);
        }
    }

    public static void main(String[] args) {

        Launcher.main(args);
    }

    public static void setArguments(String[] arguments) {
        ElriVoLauncher.arguments = arguments;
    }

    public static String[] getArguments() {
        return ElriVoLauncher.arguments;
    }
}
