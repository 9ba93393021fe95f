/*
 * Enumerates address-related attributes, each paired with a name string and a ValueType.
 */
package app.device.jobattr;

import net.evdelin.ValueType;

public enum AddressAttribute {
    ADDRESS("Address", ValueType.STRING),
    CUPS_QUEUE_NAME("CUPSQueueName", ValueType.STRING),
    FAMILY_NAME("FamilyName", ValueType.STRING),
    LANGUAGE_CODE("LanguageCode", ValueType.INTEGER),
    ADDRESS_FAMILY("AddressFamily", ValueType.INTEGER);

    AddressAttribute(String name, ValueType type) {
    }
}
