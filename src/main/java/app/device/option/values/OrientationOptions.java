/*
 * Allowed orientation choices, with Auto first, held in a public mutable static list.
 */
package app.device.option.values;

import java.util.ArrayList;

public final class OrientationOptions {
    public static final ArrayList<String> values = new ArrayList<>();

    static {
        values.add("Auto");
        values.add("Portrait");
        values.add("Landscape");
    }
}
