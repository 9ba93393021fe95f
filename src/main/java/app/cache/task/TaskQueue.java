package app.cache.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.log.AppLog;

/**
 * 非同期タスクキュークラス。
 */
public class TaskQueue {

	/** service queue key */
	public final String key;
	/** enable concurrency of service */
	public int poolSize;
	/** current processing Future object */
	public Future<?> currentFuture;
	/** service queue */
	public ExecutorService executor;

	/** TimeUnit object : MILLISECONDS */
	public static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;

	/**
	 * コンストラクタ
	 */
	public TaskQueue(final String name, final int concurrency) {
		this.key = name;
		// poolSize decides, on the first submit, whether a cached, single-thread or fixed pool is
		// created.
		this.poolSize = concurrency;
	}

	/**
	 * 登録キュー及び進行中のキューをシャットダウンする。<br>
	 * シャットダウン済みのものは処理しない。
	 */
	public void cancelAll() {
		ExecutorService executor = this.executor;
		if (executor != null && !executor.isShutdown()) {
			AppLog.logAt(3,
					this, "cancelAllOperations", "キューの破棄");
			// Running tasks are interrupted and queued ones dropped. The executor field stays set
			// but shut down, which makes the next submit create a new executor.
			executor.shutdownNow();
		} else {
			AppLog.logAt(3, this, "cancelAllOperations",
					"キューの破棄 - 未実施（破棄済み）");
		}
	}
}
