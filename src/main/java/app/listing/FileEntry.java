/*
 * Holds a file's path and name, turning null arguments into empty strings so neither field starts
 * out null.
 */
package app.listing;

public class FileEntry {
    //: ファイルパス
    public String path;
    //: ファイル名
    public String name;

    public FileEntry(String path, String name) {
        this.path = (path == null ? "" : path);
        this.name = (name == null ? "" : name);
    }
}
