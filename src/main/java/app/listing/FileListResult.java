/*
 * Result holder pairing an integer error code with a file array that starts empty rather than
 * null.
 */
package app.listing;

public class FileListResult {
    //: エラーコード
    public int error = 0;
    //: ファイル一覧
    public FileEntry[] files = new FileEntry[0];
}
