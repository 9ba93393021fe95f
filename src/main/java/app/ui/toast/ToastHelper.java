/*
 * Shows one toast at a time from the application context and, when AppState.isFeatureReady is
 * true, schedules a text check on its view. The shared toast and pendingTask fields tie the two
 * together: each show first cancels the previous toast, then replaces any unfinished check with a
 * new OverlapTask submitted under the text_check key. The top and bottom variants fix gravity and
 * a vertical offset resource.
 */
package app.ui.toast;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.cache.task.TaskExecutor;
import app.runtime.AppState;
import app.view.overlap.OverlapTask;

import com.ntware.mobile.uniFLOWOnline.R;

import java.util.concurrent.Future;

/**
 * <code>Toast</code> 出力のヘルパです。
 * <p>設定が有効な場合は、表示した <code>Toast</code> の View に対するテキストチェックを登録します。
 */
public class ToastHelper {

    public static Toast toast = null;

    public static Future<?> pendingTask = null;

    /**
     * 指定した条件で <code>Toast</code> 出力して、設定に応じてテキストチェックを登録します。
     *
     * @param message      出力テキスト
     * @param duration     表示期間を設定した定数({@link Toast#LENGTH_LONG}/{@link Toast#LENGTH_SHORT})
     * @param gravity      表示位置({@link Gravity}クラスの定数を参照)
     * @param xOffsetResId ずれX座標(px)のリソースID
     * @param yOffsetResId ずれY座標(px)のリソースID
     */
    public static void showToast(final String message, final int duration, final int gravity,
                                 final int xOffsetResId, final int yOffsetResId) {
        // 有効な Toast が存在していた場合はキャンセルする
        cancelToast();

        Context context = AppState.appContext;
        if (null != context) {
            if (null == toast) {
                toast = Toast.makeText(context, message, duration);

                int xOffset = 0;
                int yOffset = 0;
                Resources res = context.getResources();
                // A resource ID of 0 or less means no offset on that axis; both wrappers pass 0
                // for x, so their toasts shift only vertically.
                if (0 < xOffsetResId) {
                    xOffset = res.getDimensionPixelOffset(xOffsetResId);
                }
                if (0 < yOffsetResId) {
                    yOffset = res.getDimensionPixelOffset(yOffsetResId);
                }
                if (null != res) {
                    toast.setGravity(gravity, xOffset, yOffset);
                }
            } else {
                toast.setText(message);
            }

            // The toast is shown whether or not the check feature is ready; only the check
            // registration below depends on it.
            toast.show();

            // チェックが有効な場合は、前回のチェックを取り消して新たに登録する
            if (AppState.isFeatureReady()) {
                // An unfinished earlier check is cancelled without interrupting it, since
                // cancel(false) lets a running task complete; finished or cancelled ones are
                // simply dropped.
                if (null != pendingTask) {
                    if (!pendingTask.isCancelled() && !pendingTask.isDone()) {
                        pendingTask.cancel(false);
                    }
                    pendingTask = null;
                }
                View content = toast.getView();
                // A toast without a view gets no check, so pendingTask stays null.
                if (null != content) {
                    pendingTask = TaskExecutor.submit("text_check", new OverlapTask(content, Toast.class.getSimpleName(), ToastHelper.class.getSimpleName(), 500L));
                }
            }
        }
    }

    /**
     * <code>Toast</code> の出力状態であれば取り消します。
     */
    public static void cancelToast() {
        if (null != toast) {
            toast.cancel();
            toast = null;
            // The pending check is dropped only when the feature is ready; otherwise pendingTask
            // keeps its old value.
            if (AppState.isFeatureReady()) {
                if (null != pendingTask) {
                    if (!pendingTask.isCancelled() && !pendingTask.isDone()) {
                        pendingTask.cancel(false);
                    }
                    pendingTask = null;
                }
            }
        }
    }

    /**
     * 指定したテキストを短い表示期間で画面上部に <code>Toast</code> 出力します。
     * <p>詳細な制御(表示期間/位置)が必要な場合は、
     * 他のメソッドを使用してください。
     *
     * @param message 出力テキスト
     */
    public static void showToastAtTop(String message) {
        showToast(message, Toast.LENGTH_SHORT, Gravity.TOP, 0, R.dimen.Toast_vartical_offset);
    }

    /**
     * 指定したテキストを指定した表示期間で画面下部に <code>Toast</code> 出力します。
     * <p>詳細な制御(表示期間/位置)が必要な場合は、
     * 他のメソッドを使用してください。
     *
     * @param message  出力テキスト
     * @param duration 表示期間を設定した定数({@link Toast#LENGTH_LONG}/{@link Toast#LENGTH_SHORT})
     */
    public static void showToastAtBottom(String message, int duration) {
        showToast(message, duration, Gravity.BOTTOM, 0, R.dimen.Toast_vartical_bottom_offset);
    }
}
