/*
 * Logs an exception with its message and stack trace at SEVERE level on the "Common"
 * java.util.logging logger.
 */
package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class AtolaLogger {
    private static final Logger __Logger = Logger.getLogger("Common");

    private AtolaLogger() {
    }

    public static void Write(Exception e) {
        __Logger.log(Level.SEVERE, e.getMessage(), e);
    }
}
