/*
 * PropertiesEvent that adds a label. A null label is stored as an empty string, so the label is
 * non-null right after construction.
 */
package app.event;

import java.util.Properties;

public class NamedPropertiesEvent extends PropertiesEvent {
    public String label = null;

    public NamedPropertiesEvent(Object source, String message, Properties properties,
                                String label) {
        super(source, message, properties);
        this.label = (label == null ? "" : label);
    }
}
