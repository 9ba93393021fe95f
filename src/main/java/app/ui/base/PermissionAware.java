package app.ui.base;

public interface PermissionAware {
    /** Back key: true when the screen consumed it; false lets MainActivity finish. */
    boolean onBackPressed();

    /** Menu key. */
    void onMenuPressed();

    /**
     * Takes the same arguments as the platform permission-result callback, with the raw request
     * code.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
