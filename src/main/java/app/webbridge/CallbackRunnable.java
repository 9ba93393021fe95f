/*
 * Delivers a file-paths result to the page. FilePathsRunnable posts this runnable with its JSON,
 * and run() passes that JSON to the request's callback in the WebView.
 */
package app.webbridge;

public class CallbackRunnable implements Runnable {
    public final FilePathsRunnable outer;

    public final String parameter;

    public CallbackRunnable(FilePathsRunnable filePathsRunnable, String parameter) {
        this.outer = filePathsRunnable;
        this.parameter = parameter;
    }

    @Override
    public void run() {
        FilePathsRunnable filePathsRunnable = this.outer;
        // Reaches both the bus and the callback request through the outer runnable.
        filePathsRunnable.eventBus.webView.evaluateJavascript(filePathsRunnable.eventBus.buildScript(filePathsRunnable.request.callback, this.parameter), new EvalResultCallback(this));
    }
}
