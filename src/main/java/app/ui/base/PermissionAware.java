package app.ui.base;

public interface PermissionAware {
    boolean e();

    void onReleaseResources();

    /**
     * Takes the same arguments as the platform permission-result callback, with the raw request
     * code.
     */
    void d(int requestCode, String[] permissions, int[] grantResults);
}
