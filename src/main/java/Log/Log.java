package Log;

/**
 * Console log with one level for the whole program: errors always, info from level 3, debug from
 * level 4.
 */
public class Log {

    private static int debugMode = 3;

    public static void setDebugMode(int mode) {
        debugMode = mode;
    }

    public static void d(String message) {
        if (debugMode >= 4) {
            System.out.println("[DEBUG] " + message);
        }
    }

    public static void i(String message) {
        if (debugMode >= 3) {
            System.out.println("[INFO] " + message);
        }
    }

    public static void e(String message) {
        System.err.println("[ERROR] " + message);
    }

    public static void e(String message, Throwable throwable) {
        e(message);
        throwable.printStackTrace();
    }
}
