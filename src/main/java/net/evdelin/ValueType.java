package net.evdelin;

/**
 * The value type of a job attribute: text or whole number.
 */
public enum ValueType {
    STRING,
    INTEGER
}
