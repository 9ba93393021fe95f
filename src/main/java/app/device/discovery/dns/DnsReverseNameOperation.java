/*
 * Runs a reverse DNS lookup for one IP address as a cancelable task and passes the resulting name
 * to a listener. The lookup is skipped if the task was canceled, but the listener, if set, is
 * still notified.
 */
package app.device.discovery.dns;

import app.cache.task.CancelableTask;
import app.log.AppLog;
import app.util.StringUtil;

import jp.co.fenrovex.android.cnml.common.CNMLNetwork;

/**
 * 非同期DNSリバースルックアップ処理クラス
 *
 */
public class DnsReverseNameOperation extends CancelableTask {
    /** host address */public final String ipAddress;
	
    /**
     * コンストラクタ。
     * @param ipAddress ホストのIPアドレス
     */
    public DnsReverseNameOperation(String ipAddress) {
    	this.ipAddress = ipAddress;
    }
	
	/** リスナ */
	public DnsReverseNameListener listener = null;
	
	/**
     * リスナ設定
     * @param listener リスナ
     */
    public void setListener(DnsReverseNameListener listener) {
		this.listener = listener;
	}
    
    /** スレッド動作処理 */
    @Override
    public void run() {
		// fqdn stays null when the task was canceled, so the listener then receives null.
		String fqdn = null;
		
		// キャンセルされていない場合のみDNSリバースルックアップを行う
        if (!isCanceled()) {
			// DNSリバースルックアップ
			fqdn = CNMLNetwork.getDNSReverseName(ipAddress);
		}

		AppLog.logMessage(2, this, "run", StringUtil.newBuilder("IP Address = ").append(ipAddress).append(" >> DNS Reverse Name = ").append(fqdn).toString());

		// The listener is read once into a local, so the null check and the call use the same
		// reference even if setListener runs concurrently.
		DnsReverseNameListener listener = this.listener;
		if (listener != null) {
			listener.dnsReverseNameOperationFinishNotify(this, fqdn);
		}
	}

    /**
     * 結果通知リスナ
     */
    public interface DnsReverseNameListener {
		void dnsReverseNameOperationFinishNotify(DnsReverseNameOperation operation, String fqdn);
	}

}
