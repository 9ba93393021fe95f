/*
 * Manages which network the process uses: bindSystemDefaultNetwork clears any process binding so
 * traffic follows the system default, and isNetworkConnected reports whether an active connected
 * network exists. A single shared instance holds the ConnectivityManager, and the static bindState
 * records that binding has been handled.
 */
package app.runtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import app.log.AppLog;

@SuppressLint("NewApi")
public class NetworkBinder {
    public static final NetworkBinder instance = new NetworkBinder();

    public ConnectivityManager connectivityManager = null;

    private static final int BINDSTATE_NONE = 1;

    private static final int BINDSTATE_FINISH = -1;

    public static int bindState = BINDSTATE_NONE;


    /**
     * デフォルトNWと接続する.
     */
    public void bindSystemDefaultNetwork() {
        try {
            AppLog.logMessage(3, this, "setSystemDefaultNetwork", "システムのネットワーク設定優先");

            // bindState is marked finished before the context check, so it reads finished even
            // when the method returns early without a context.
            bindState = BINDSTATE_FINISH;

            Context context = AppState.appContext;
            if(context == null) {
                return;
            }

            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != connectivityManager) {
                // Passing null to bindProcessToNetwork removes any earlier binding and returns the
                // process to the default network.
                connectivityManager.bindProcessToNetwork(null);
            }

            ConnectivityManager cm = null;
            if(AppState.appContext != null) {
                cm = (ConnectivityManager) AppState.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (null != cm) {
                Network network = cm.getActiveNetwork();
                if (null != network) {
                    NetworkCapabilities cap = cm.getNetworkCapabilities(network);
                    cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
        } catch (Throwable e) {
            AppLog.logThrowable(e);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            // A null context is treated as connected, not as offline.
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        if(netInfo == null || netInfo.isConnected() == false) {
            return false;
        }
        return true;
    }
}
