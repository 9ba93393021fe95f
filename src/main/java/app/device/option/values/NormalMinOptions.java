/*
 * Allowed values Normal and Min for an option, in a public mutable list.
 */
package app.device.option.values;

import java.util.ArrayList;

public final class NormalMinOptions {
    public static final ArrayList<String> values = new ArrayList<>();

    static {
        values.add("Normal");
        values.add("Min");
    }
}
