package app.mobile.print.lib.core.storage.option;

import java.util.HashMap;

/**
 * The operation codes in force, set at start-up.
 */
public final class OperationOptions {
    public static HashMap<String, Integer> operations = null;

    /** Drops the operation codes in force. */
    public static void reset() {
        operations = null;
    }
}
