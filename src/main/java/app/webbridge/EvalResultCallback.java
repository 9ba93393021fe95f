/*
 * Receives evaluateJavascript results for CallbackRunnable, ignoring both its constructor argument
 * and the value.
 */
package app.webbridge;

import android.webkit.ValueCallback;

public class EvalResultCallback implements ValueCallback<String> {
    public EvalResultCallback(CallbackRunnable callbackRunnable) {
    }

    @Override
    public void onReceiveValue(String value) {
    }
}
