/*
 * Event object carrying a single integer count alongside its EventObject source.
 */
package app.event;

import java.util.EventObject;

public class CountEvent extends EventObject {
    public int count = 0;

    public CountEvent(Object source, int count) {
        super(source);
        this.count = count;
    }
}
