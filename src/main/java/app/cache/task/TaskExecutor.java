/*
 * Runs CancelableTask instances on TaskQueue objects kept per key in static maps. submit sets up
 * the maps on first use and creates a key's queue with the concurrency found in sConcurrencies. It
 * also builds a new executor whenever the queue has none or its executor is shut down. Because of
 * that, a key can be used again after cancel, which shuts the queue's executor down with
 * shutdownNow and can wait up to 30 seconds for it to finish.
 */
package app.cache.task;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.device.status.PrinterEvents;
import app.log.AppLog;

/**
 * 非同期処理生成クラス。
 */
public final class TaskExecutor {

	/** service queues */
	public static HashMap<String, TaskQueue> sServices;
	/** services concurrency */
	public static HashMap<String, Integer> sConcurrencies;

	/**
	 * 非同期処理を実行する。
	 * @param id 実行するTaskQueueを指定するキー。
	 * @param task キャンセル可能な非同期処理。
	 * @return Futureオブジェクト
	 */
	public static Future<?> submit(final String id, final CancelableTask task) {
		// A null id runs nothing and returns null.
		if (id == null) {
			return null;
		}

		if (TaskExecutor.sServices == null) {
			TaskExecutor.initialize();
		}

		// メンバーをローカルに参照コピー
		// TaskQueueの配列
		HashMap<String, TaskQueue> services = TaskExecutor.sServices;
		// 各TaskQueueの同時処理数
		HashMap<String, Integer> concurrencies = TaskExecutor.sConcurrencies;
		Future<?> retFuture = null;

		if (services != null) {
			// キャッシュされたキューを取得
			TaskQueue queue = services.get(id);
			if (queue == null) {
				// A key with no configured concurrency defaults to 1, so it gets a single-thread
				// executor.
				int concurrencyValue = 1;
				if (concurrencies != null) {
					Integer retValue = concurrencies.get(id);
					concurrencyValue = retValue != null
							? retValue.intValue() : concurrencyValue;
				}
				queue = new TaskQueue(id, concurrencyValue);
				services.put(id, queue);
			}

			ExecutorService executor = queue.executor;
			if (executor == null || executor.isShutdown()) {
				int threadNum = queue.poolSize;

				AppLog.logAt(3, queue,
						"initService", "キュー生成");
				// A poolSize below 1 gives an unbounded cached pool, exactly 1 gives a single
				// thread, and for example 3 gives a fixed pool of three threads.
				if (threadNum < 1) {
					executor = Executors.newCachedThreadPool();
				} else if (threadNum == 1) {
					executor = Executors.newSingleThreadExecutor();
				} else {
					executor = Executors.newFixedThreadPool(threadNum);
				}
				queue.executor = executor;
			}
			if (executor != null) {
				// currentFuture keeps only the most recent submission and is overwritten on every
				// call.
				queue.currentFuture = executor.submit(task);
			}

			retFuture = queue.currentFuture;
		}

		return retFuture;
	}

	/**
	 * 非同期処理シャットダウン、シャットダウン完了を待機する。
	 * @param id シャットダウンするTaskQueueを指定するキー。
	 * @param sync シャットダウン完了まで待機するか。
	 */
	public static void cancel(final String id, final boolean sync) {
		AppLog.logClassCall(3,
				TaskExecutor.class, "cancelOperations", null);

		// メンバーをローカルに参照コピー
		// TaskQueueの配列
		final HashMap<String, TaskQueue> services =
				TaskExecutor.sServices;

		if (services != null) {
			TaskQueue queue = services.get(id);
			if (queue != null) {
				// shutdownNow interrupts running tasks, and CancelableTask.isCanceled treats that
				// interrupt as a cancellation.
				queue.cancelAll();
				if (sync) {
					TaskExecutor.waitForTermination(queue);
				}
			}
		}
	}

	/**
	 * メンバーの初期化をする。
	 */
	public static void initialize() {
		if (TaskExecutor.sServices == null) {
			AppLog.logClassCall(3,
					TaskExecutor.class, "initialize", null);
			TaskExecutor.sServices = new HashMap<>();
			// The map is copied, so concurrency values added here do not change
			// PrinterEvents.codes.
			TaskExecutor.sConcurrencies = new HashMap<>(PrinterEvents.codes);
		}
	}

	/**
	 * 非同期処理の終了を待機する。
	 * @param queue 待機するTaskQueue
	 */
	public static void waitForTermination(final TaskQueue queue) {
		try {
			ExecutorService executor = queue.executor;
			if (executor != null) {
				// 30000 milliseconds is 30 seconds. The boolean result of awaitTermination is not
				// checked, so a timeout returns quietly.
				final long timeoutMilliSec = 30000L;
				executor.awaitTermination(
						timeoutMilliSec, TaskQueue.TIMEOUT_UNIT);
			}
		} catch (InterruptedException ex) {
			// An interrupt while waiting is logged as a timeout, and the thread's interrupt status
			// is restored.
			AppLog.logClassMessage(2,
					TaskExecutor.class,
					"waitCancelAllOperations", "タイムアウトにより終了と判断");
			Thread.currentThread().interrupt();
		}
	}
}
