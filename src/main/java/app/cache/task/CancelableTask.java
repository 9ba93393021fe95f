package app.cache.task;

/**
 * キャンセル可能なタスクの抽象クラス。
 */
public abstract class CancelableTask implements Runnable {

	/** フィールド：キャンセルフラグ */
	private volatile boolean mCanceled = false;

	/**
	 * 自身がキャンセルされたか調べる。このメソッドが true を返したら実行を中断すること。<br>
	 * スレッドが割り込まれていた場合もキャンセルとみなし、フラグに保持する。<br>
	 * @return キャンセルされた場合は true
	 */
	public boolean isCanceled() {
		// Thread.interrupted clears the interrupt status, so the flag keeps it. Once true, the
		// flag never resets.
		if (Thread.interrupted()) this.mCanceled = true;
		return this.mCanceled;
	}

	/**
	 * キャンセルのフラグをmCanceledにセットする。
	 */
	public void setCancelFlagTrue() {
		this.mCanceled = true;
	}
}
