/*
 * WebView chrome client for the top screen that consumes every console message, returning true so
 * the WebView's default console handling is skipped.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.startup;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.top.CNDETopFragment;

/**
 * Topクラス TopChromeClientクラス<br/>
 */
public class TopChromeClient extends WebChromeClient {

	public TopChromeClient(CNDETopFragment fragment){
		//処理無し
	}

	@Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		consoleMessage.message();
		return true;
	}
}
