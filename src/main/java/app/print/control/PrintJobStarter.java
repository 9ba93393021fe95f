/*
 * Starts a background save of incoming URIs, one job at a time. startJob refuses while the
 * previous Future is still running or when ImageUtils.allNull rejects the list; otherwise it
 * submits an ImageSaveTask to TaskExecutor under the name "Intent". The shared instance is set as
 * the task's save listener.
 */
package app.print.control;

import app.cache.task.TaskExecutor;
import app.document.DocumentBase;
import app.file.save.ImageSaveTask;
import app.image.ImageUtils;
import app.runtime.AppState;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.Future;

/**
 * プリントジョブスターター.<br>
 * Uri からのファイル保存スレッドを開始します。
 */
public class PrintJobStarter implements ImageSaveTask.SaveListener {

    /**
     * 状態通知のリスナーインターフェース
     */
    public interface JobListener {

        /**
         * 保存処理が終了した際に呼び出されます。
         * @param sender
         * @param result
         * @param documents
         */
        void onJobResult(PrintJobStarter sender, int result, List<DocumentBase<?>> documents);
    }

    public static PrintJobStarter instance = new PrintJobStarter();
    public static Future<?> pendingJob;
    public static JobListener listener;

    /**
     * @return 10:実行中, 1:Uriなし, 0:開始
     */
    public static int startJob(List<Uri> uris) {

        // A cancelled or finished job does not block a new one; 10 is returned only while the
        // previous job is still pending.
        if(pendingJob != null && !pendingJob.isCancelled() && !pendingJob.isDone())
        {
            return 10;
        }

        if(ImageUtils.allNull(uris))
        {
            return 1;
        }

        // pendingTasks is cleared before the new save task is submitted.
        AppState.pendingTasks = null;
        // Clearing the static fields first means a new job starts without an AppState.pendingTasks
        // value left over from an earlier one.
        ImageSaveTask getter = new ImageSaveTask(uris);

        getter.listener = instance;
        pendingJob = TaskExecutor.submit("Intent", getter);
        return 0;
    }
}
