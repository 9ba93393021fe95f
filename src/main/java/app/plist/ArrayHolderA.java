/*
 * Holds one public static, mutable reference to a parsed plist array.
 */
package app.plist;

public final class ArrayHolderA {
    public static PlistParser.PlistArray rootArray;
}
