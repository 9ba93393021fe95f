package app.ui.base;

import android.os.Handler;

import java.util.Objects;

import app.state.AppState;

import app.log.AppLog;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.base.CNDEBaseFragment;

public abstract class LifecycleFragment extends CNDEBaseFragment {
    /**
     * Handler() binds to the constructing thread's Looper, so these fragments must be created on a
     * thread that has one, normally the main thread.
     */
    public LifecycleFragment() {
        // The handler instance is not kept.
        new Handler();
    }

    @Override
    public void J() {
        super.J();
    }

    @Override
    public void O() {
        super.O();
        AppLog.logMessage(3, this, "onPause", "called");
        // Ensures AppState.instance exists for later use; the null check below can then never
        // fail.
        if (AppState.instance == null) {
            AppState.instance = new AppState();
        }
        Objects.requireNonNull(AppState.instance);
    }

    @Override
    public void P() {
        super.P();
        AppLog.logMessage(3, this, "onResume", "called");
        if (AppState.instance == null) {
            AppState.instance = new AppState();
        }
        Objects.requireNonNull(AppState.instance);
    }
}
