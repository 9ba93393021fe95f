/*
 * Allowed page layout values 1UP, 2UP and 4UP, in a public mutable list.
 */
package app.device.option.values;

import java.util.ArrayList;

public final class PageLayoutOptions {
    public static final ArrayList<String> values = new ArrayList<>();

    static {
        values.add("1UP");
        values.add("2UP");
        values.add("4UP");
    }
}
