/*
 * Allowed On and Off values for a switch option, in a mutable list.
 */
package app.device.option.values;

import java.util.ArrayList;

public final class OnOffOptions {
    public static final ArrayList<String> values = new ArrayList<>();

    static {
        values.add("On");
        values.add("Off");
    }
}
