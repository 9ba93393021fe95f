/*
 * Event object carrying a message and a Properties set, both stored as given. NamedPropertiesEvent
 * extends it with a label.
 */
package app.event;

import java.util.EventObject;
import java.util.Properties;

public class PropertiesEvent extends EventObject {
    public String message = null;
    //: プロパティ
    public Properties properties = null;

    public PropertiesEvent(Object source, String message, Properties properties) {
        super(source);
        this.message = message;
        this.properties = properties;
    }
}
