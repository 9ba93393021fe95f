package app.ui.base;

import android.os.Bundle;

import app.log.AppLog;

public abstract class LoggingFragment extends LifecycleFragment {
    @Override
    public void D(Bundle savedInstanceState) {
        // super is not called here; the flag is set directly.
        this.v0 = true;
        AppLog.logMessage(3, this, "onActivityCreated", "called");
        AppLog.logNamedCall(3, LoggingFragment.class.getName(), "onActivityCreated", null);
    }

    @Override
    public void J() {
        super.J();
        AppLog.logMessage(3, this, "onDestroy", "called");
    }

    @Override
    public void O() {
        super.O();
        AppLog.logMessage(3, this, "onPause", "called");
    }

    @Override
    public void P() {
        super.P();
        AppLog.logMessage(3, this, "onResume", "called");
    }

    /**
     * Always reports that the exit request was accepted.
     */
    @Override
    public boolean markExitRequested() {
        exitRequested = true;
        return true;
    }
}
