package app.mobile.print.lib.core.settings;

import java.util.HashMap;

/**
 * Default operation codes, keyed by operation name; the optional operations given at start-up
 * are laid over a copy of them.
 */
public final class DefaultOperations {
    public static final HashMap<String, Integer> operations = new HashMap<>();
}
