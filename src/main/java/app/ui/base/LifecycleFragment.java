/*
 * Base fragment that logs each pause and resume and creates the shared AppStateHolder if none
 * exists yet. Subclasses can therefore read AppStateHolder.instance after either callback.
 */
package app.ui.base;

import android.os.Handler;

import java.util.Objects;

import app.state.AppStateHolder;

import app.log.AppLog;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.base.CNDEBaseFragment;

public abstract class LifecycleFragment extends CNDEBaseFragment {
    /**
     * Creating a Handler on Android needs a Looper on the current thread, so instances must be
     * built on such a thread, normally the main one.
     */
    public LifecycleFragment() {
        // The handler instance is not kept.
        new Handler();
    }

    @Override
    public void onDestroy() {
        // Adds nothing beyond the superclass call.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.logMessage(3, this, "onPause", "called");
        // Ensures AppStateHolder.instance exists for later use; the null check below can then never
        // fail.
        if (AppStateHolder.instance == null) {
            AppStateHolder.instance = new AppStateHolder();
        }
        Objects.requireNonNull(AppStateHolder.instance);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logMessage(3, this, "onResume", "called");
        if (AppStateHolder.instance == null) {
            AppStateHolder.instance = new AppStateHolder();
        }
        Objects.requireNonNull(AppStateHolder.instance);
    }
}
