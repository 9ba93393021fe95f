package app.dialog.base;

import android.app.Activity;
import android.view.View;

import app.cache.task.TaskExecutor;
import app.runtime.AppState;
import app.view.overlap.OverlapTask;

import java.util.concurrent.Future;

/**
 * BaseDialogFragment
 */
public class BaseDialogFragment extends a.i.a.b_2 {

    // Cancel状態
    /**
     * Cancel状態
     */
    public boolean isCanceled = false;

    // Listenerに返す処理結果
    /**
     * Listenerに返す処理結果
     */
    public int resultCode = Activity.RESULT_CANCELED;

    public boolean isScreenReader = false;

    public boolean isFontCheck = false;

    /**
     * This holds at most one pending check. Each P() replaces it.
     */
    public Future<?> textCheckTask = null;

    // ***********************************************************************************************
    // Methods of DialogFragment
    // ***********************************************************************************************
    @Override
    public void P() {
        v0 = true;
        if (AppState.isFeatureReady()) {
            // The previous check is cancelled before a new one is submitted. cancel(false) does
            // not interrupt a check that is already running.
            if (textCheckTask != null) {
                if (!textCheckTask.isCancelled() && !textCheckTask.isDone()) {
                    textCheckTask.cancel(false);
                }
                textCheckTask = null;
            }
            if (S0 != null) {
                View view = S0.getWindow().getDecorView();

                int layoutTextId;
                // TitleID 0 means no title, so the check gets a null title.
                layoutTextId = W.getInt("TitleID", 0);

                String title = null;
                if (layoutTextId != 0) {
                    title = y(layoutTextId);
                }
                if (view != null) {
                    // A check is submitted only when the feature is ready, S0 is non-null and the
                    // decor view exists.
                    textCheckTask = TaskExecutor.submit("text_check", new OverlapTask(view, title, getClass().getSimpleName()));
                }
            }

        }
    }

    @Override
    public void J() {
        super.J();
        // This drops any unfinished check after super.J(), so no task reference outlives this
        // point.
        if (AppState.isFeatureReady()) {
            if (textCheckTask != null) {
                if (!textCheckTask.isCancelled() && !textCheckTask.isDone()) {
                    textCheckTask.cancel(false);
                }
                textCheckTask = null;
            }
        }
    }
}
