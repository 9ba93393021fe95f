/*
 * Holds one public static, mutable reference to a parsed plist array.
 */
package app.plist;

public class ArrayHolderF {
    public static PlistParser.PlistArray rootArray;
}
