package app.state;

/**
 * App状態保持用static変数
 *
 */
public class AppStateHolder {

    /** アプリ状態保持用Singleton */
    public static AppStateHolder instance;
}
