/*
 * Event object carrying a list of NamedPropertiesEvent items. The list reference is stored as
 * given, including null.
 */
package app.event;

import java.util.ArrayList;
import java.util.EventObject;

public class ItemListEvent extends EventObject {
    //: 項目リスト
    public ArrayList<NamedPropertiesEvent> items = null;

    public ItemListEvent(Object source, ArrayList<NamedPropertiesEvent> items) {
        super(source);
        this.items = items;
    }
}
