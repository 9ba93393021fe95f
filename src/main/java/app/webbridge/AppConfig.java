package app.webbridge;

/**
 * Marks the object that answers the web page (the bridge); holders keep it under this type and
 * cast it back to EventBus where they post.
 */
public interface AppConfig {
}
