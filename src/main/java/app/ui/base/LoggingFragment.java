/*
 * Adds a level-3 log line for activity creation, destroy, pause and resume on top of the lifecycle
 * base, and makes markExitRequested set exitRequested and always return true. LifecycleFragment
 * already logs pause and resume, so each of those callbacks writes two lines.
 */
package app.ui.base;

import android.os.Bundle;

import app.log.AppLog;

public abstract class LoggingFragment extends LifecycleFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.logMessage(3, this, "onActivityCreated", "called");
        // Also records the call under this class's name rather than the runtime subclass's.
        AppLog.logNamedCall(3, LoggingFragment.class.getName(), "onActivityCreated", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logMessage(3, this, "onDestroy", "called");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.logMessage(3, this, "onPause", "called");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logMessage(3, this, "onResume", "called");
    }

    @Override
    public boolean markExitRequested() {
        exitRequested = true;
        return true;
    }
}
