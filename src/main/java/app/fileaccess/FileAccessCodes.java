package app.fileaccess;

import java.util.HashMap;

/**
 * Access codes of the cloud storage file access features, keyed by feature name.
 */
public final class FileAccessCodes {
    public static final HashMap<String, Integer> accessCodes;

    static {
        accessCodes = new HashMap<>();
        // Filled once when the class loads. All four feature keys map to this same value, 4.
        int access = 4;
        accessCodes.put("DropboxFileAccessUpload", access);
        accessCodes.put("DropboxFileAccessDownload", access);
        accessCodes.put("GoogleDriveFileAccessUpload", access);
        accessCodes.put("GoogleDriveFileAccessDownload", access);
    }
}
