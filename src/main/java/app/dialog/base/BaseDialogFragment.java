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
public class BaseDialogFragment extends androidx.fragment.app.DialogFragment {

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

    public boolean keepOpen = false;

    public boolean hasCheckResult = false;

    /**
     * This holds at most one pending check. Each onResume() replaces it.
     */
    public Future<?> textCheckTask = null;

    // ***********************************************************************************************
    // Methods of DialogFragment
    // ***********************************************************************************************
    @Override
    public void onResume() {
        super.onResume();
        if (AppState.isFeatureReady()) {
            // The previous check is cancelled before a new one is submitted. cancel(false) does
            // not interrupt a check that is already running.
            if (textCheckTask != null) {
                if (!textCheckTask.isCancelled() && !textCheckTask.isDone()) {
                    textCheckTask.cancel(false);
                }
                textCheckTask = null;
            }
            if (getDialog() != null) {
                View view = getDialog().getWindow().getDecorView();

                int layoutTextId;
                // TitleID 0 means no title, so the check gets a null title.
                layoutTextId = getArguments().getInt("TitleID", 0);

                String title = null;
                if (layoutTextId != 0) {
                    title = getString(layoutTextId);
                }
                if (view != null) {
                    // A check is submitted only when the feature is ready, getDialog() is non-null and the
                    // decor view exists.
                    textCheckTask = TaskExecutor.submit("text_check", new OverlapTask(view, title, getClass().getSimpleName()));
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This drops any unfinished check after super.onDestroy(), so no task reference outlives this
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
