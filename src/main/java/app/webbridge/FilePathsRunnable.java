/*
 * Builds, on a worker thread, the JSON answer to a page request that lists AppState's pending
 * documents. It then posts a CallbackRunnable to the bus's handler, so the WebView call runs on
 * that handler's thread. Each document becomes a FileEntry from its type and name, and preview
 * availability is checked for each entry in order.
 */
package app.webbridge;

import app.document.DocumentBase;
import app.runtime.AppState;
import app.listing.FileEntry;
import app.listing.FileListResult;

import com.google.gson.Gson;

import java.util.List;
import java.util.Objects;

public class FilePathsRunnable implements Runnable {
    public final EventBus eventBus;
    public final EventBus.CallbackRequest request;

    public FilePathsRunnable(EventBus eventBus, EventBus.CallbackRequest request) {
        this.eventBus = eventBus;
        this.request = request;
    }

    @Override
    public void run() {
        FileListResult fileListResult = new FileListResult();
        fileListResult.error = 0;
        List<DocumentBase<?>> list = AppState.pendingTasks;
        // With no pending list, files is not assigned and the result carries only error 0.
        if (list != null) {
            int size = list.size();
            FileEntry[] fileEntries = new FileEntry[size];
            for (int index = 0; index < size; index++) {
                DocumentBase<?> sharedFile = list.get(index);
                fileEntries[index] = new FileEntry(sharedFile.getType(), sharedFile.getName());
                // NO_ERROR and NOT_PREVIEW_AVAILABLE both pass. The first other code becomes the
                // result's error and stops the loop, leaving the later array slots null.
                ErrorCode fileError = PreviewHelper.checkPreviewAvailable(fileEntries[index].path);
                if (fileError != ErrorCode.NO_ERROR && fileError != ErrorCode.NOT_PREVIEW_AVAILABLE) {
                    fileListResult.error = fileError.code;
                    break;
                }
            }
            fileListResult.files = fileEntries;
        }
        String json = new Gson().toJson(fileListResult);
        EventBus bridge = this.eventBus;
        CallbackRunnable callbackRunnable = new CallbackRunnable(this, json);
        Objects.requireNonNull(bridge);
        try {
            bridge.handler.post(callbackRunnable);
        } catch (Exception ignored) {
        }
    }
}
