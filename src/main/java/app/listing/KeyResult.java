/*
 * Result holder pairing an integer error code with a keys string, both stored as given.
 */
package app.listing;

public class KeyResult {
    public int error;
    //: キー一覧
    public String keys;

    public KeyResult(int error, String keys) {
        this.error = error;
        this.keys = keys;
    }
}
