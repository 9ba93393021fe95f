package document.settings;

/**
 * Holds one process-wide flag, externalStorageAvailable, which is false until code sets it.
 */
public class Settings2 {
    public static boolean externalStorageAvailable;
}
