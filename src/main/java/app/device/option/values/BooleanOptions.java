/*
 * Allowed values for a boolean option, kept in a public mutable list.
 */
package app.device.option.values;

import java.util.ArrayList;

public final class BooleanOptions {
    public static final ArrayList<String> values = new ArrayList<>();

    static {
        values.add("True");
        values.add("False");
    }
}
