/*
 * Holds the bound service for callers. When the bind completes, the binder is cast to the
 * service's local binder to fetch the service object. The field returns to null when the
 * connection is lost, so callers must check it before use.
 */
package app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.fenrovex.oip.android.ufoma.cms.service.CNDEService;

/**
 * サービス接続を管理するクラスです。
 *
 */
public class CndeServiceConnection implements ServiceConnection {

    /** サービス */
    public CNDEService service = null;

    /**
     * コンストラクタです。
     */
    public CndeServiceConnection() {
        super();
    }

    /* (非 Javadoc)
     * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
     */
    @Override
    public void onServiceConnected(final ComponentName name,
            final IBinder service) {
        this.service = ((CNDEService.LocalBinder) service).getService();
    }

    /* (非 Javadoc)
     * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
     */
    @Override
    public void onServiceDisconnected(final ComponentName name) {
        this.service = null;
    }
}
