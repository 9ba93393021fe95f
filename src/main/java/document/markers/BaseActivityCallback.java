package document.markers;

/**
 * Empty marker interface with no methods.
 */
public interface BaseActivityCallback {
}
