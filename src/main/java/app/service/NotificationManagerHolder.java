/*
 * Lazily creates one shared holder and, through it, caches the system NotificationManager.
 * getNotificationManager returns null while AppState.appContext is unset. It looks up the manager
 * only on the first call that finds a context, and returns the cached one after that.
 */
package app.service;

import android.app.NotificationManager;
import android.content.Context;

import app.runtime.AppState;

/**
 * Service間共通のNotificationManagerを管理するシングルトンクラスです。
 *
 */
public class NotificationManagerHolder {
    public NotificationManager notificationManager = null;
    public static NotificationManagerHolder instance = null;

    /**
     * コンストラクタです。
     */
    public NotificationManagerHolder() {
        super();
    }

    /**
     * NotificationManagerを取得します。
     *
     * @return NotificationManager
     */
    public final NotificationManager getNotificationManager() {
        Context context = AppState.appContext;
        if (context == null) {
            return null;
        }

        if (this.notificationManager == null) {
            this.notificationManager =
                (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
        }

        return this.notificationManager;
    }

    /**
     * NotificationManagerHolderのシングルトンインスタンスを取得します。
     *
     * @return NotificationManagerHolderインスタンス
     */
    public static NotificationManagerHolder getInstance() {
        // The instance is created on the first request. The public constructor still allows other
        // instances, each with its own cache.
        if (instance == null) {
            instance = new NotificationManagerHolder();
        }
        return instance;
    }

}
