/*
 * Allowed print resolutions of 300 and 600 dpi, in a public mutable list.
 */
package app.device.option.values;

import java.util.ArrayList;

public final class ResolutionOptions {
    public static final ArrayList<String> values = new ArrayList<>();

    static {
        values.add("300dpi");
        values.add("600dpi");
    }
}
