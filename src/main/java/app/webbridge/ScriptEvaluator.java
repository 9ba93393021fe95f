/*
 * Sends a FailureEvent to the web page as a script call. The event's error code is wrapped in a
 * JSON object, EventBus.buildScriptFromJson builds the script from the event's message and that
 * object, and the script is evaluated in the bridge's WebView.
 */
package app.webbridge;

import android.webkit.ValueCallback;

import com.google.gson.JsonObject;

import app.event.FailureEvent;

public class ScriptEvaluator
implements Runnable
{
    public final EventBus bridge;
    public final FailureEvent event;

    public ScriptEvaluator(final EventBus bridge, final FailureEvent event)
    {
        super();
        this.bridge = bridge;
        this.event = event;
    }

    @Override
    public void run()
    {
        final JsonObject params = new JsonObject();
        // NETWORK_FAILURE, for example, becomes {"error":-2}.
        params.addProperty("error", Integer.valueOf(this.event.error.code));

        final String invokeScript = EventBus.buildScriptFromJson(this.bridge, this.event.message, params);

        // WebView methods must be called on the thread that created the WebView, so this Runnable
        // has to run there. The script's return value is ignored.
        this.bridge.webView.evaluateJavascript(invokeScript, new ValueCallback()
        {
            @Override
            public void onReceiveValue(final Object result)
            {
            }
        });
    }
}
