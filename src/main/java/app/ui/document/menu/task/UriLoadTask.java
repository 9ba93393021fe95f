/*
 * Checks a copy of the selected URIs and reports the outcome through a listener. The constructor
 * copies the list. run passes it to ExternalUriHandler.checkUris unless it is empty, then hands
 * the task, the list and the boolean result to the listener's validateSelectedFiles.
 */
package app.ui.document.menu.task;

import android.net.Uri;

import app.cache.task.CancelableTask;
import app.log.AppLog;
import app.print.control.ExternalUriHandler;
import app.runtime.AppState;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.document.CNDEDocumentMenuFragment;

/**
 * Checks the selected URIs and reports the result to the listener.
 */
public class UriLoadTask extends CancelableTask {
    /**
     * Listener
     */
    public ResultListener listener;
    /**
     * List of uris
     */
    public final List<Uri> uris;

    /**
     * Return selected files uri list is check.
     */
    @Override
    public void run() {
        boolean result = false;

        AppLog.logAt(3, this, "run", null);
        // An empty list reports false to the listener without calling the URI handler.
        if (this.uris.size() == 0) {
            // 未選択の場合はファイルチェックエラーにする
            if (this.listener != null) {
                ((CNDEDocumentMenuFragment) this.listener).validateSelectedFiles(this, this.uris, result);
            }
            return;
        }

        // URIチェック
        ExternalUriHandler uriHandler = ExternalUriHandler.getInstance();
        result = uriHandler.checkUris(AppState.appContext, this.uris);
        // The listener is cast to CNDEDocumentMenuFragment, so any other ResultListener
        // implementation fails with a ClassCastException. A null listener gets no report.
        if (this.listener != null) {
            ((CNDEDocumentMenuFragment) this.listener).validateSelectedFiles(this, this.uris, result);
        }
    }

    /**
     * Constructor uri list is copy.
     */
    public UriLoadTask(List<Uri> uris) {
        super();
        // Copying keeps later changes to the caller's list out of the task. A null list throws a
        // NullPointerException here.
        this.uris = new ArrayList<>(uris);
    }

    /**
     * Callback
     */
    public interface ResultListener {
        void validateSelectedFiles(UriLoadTask task, List<Uri> fileList, boolean isOverHeader);
    }
}
