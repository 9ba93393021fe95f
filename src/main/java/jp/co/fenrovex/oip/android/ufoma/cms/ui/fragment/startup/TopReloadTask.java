/*
 * Timer task that asks the top fragment to show an alert with the stored key and value; it runs on
 * the timer's thread, not the main thread.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.startup;

import java.util.TimerTask;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.top.CNDETopFragment;

/**
 * Topクラス TopReloadTaskクラス<br/>
 */
public class TopReloadTask extends TimerTask {

	public final String key;
	public final String value;
	public final CNDETopFragment fragment;

	@Override
	public void run() {

		fragment.showAlert(key, value);
	}
	public TopReloadTask(CNDETopFragment fragment, String key, String value) {

		this.fragment = fragment;
		this.key = key;
		this.value = value;
		return;
	}
}
