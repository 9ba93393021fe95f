package app.fileaccess.legacy;

import java.util.HashMap;

/**
 * The type Legacy file access holder.
 */
public class LegacyFileAccessHolder {

    /**
     * Instantiates a new Legacy file access holder.
     */
    public LegacyFileAccessHolder() {
        HashMap<String, Integer> legacyAccess = new HashMap<>();
    }

}
