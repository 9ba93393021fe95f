/*
 * Enumerates user-information attributes, each paired with a name string and a ValueType; the
 * first four match AddressAttribute's names and types.
 */
package app.device.jobattr;

import net.evdelin.ValueType;

public enum UserInfoAttribute {
    ADDRESS("Address", ValueType.STRING),
    CUPS_QUEUE_NAME("CUPSQueueName", ValueType.STRING),
    FAMILY_NAME("FamilyName", ValueType.STRING),
    LANGUAGE_CODE("LanguageCode", ValueType.INTEGER),
    USER_NAME("UserName", ValueType.STRING),
    PASSWORD("Password", ValueType.STRING);

    UserInfoAttribute(String name, ValueType type) {
    }
}
