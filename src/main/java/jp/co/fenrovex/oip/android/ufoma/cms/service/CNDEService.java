package jp.co.fenrovex.oip.android.ufoma.cms.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ntware.mobile.uniFLOWOnline.R;

import app.runtime.AppState;

import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;

/**
 * Background service.<br>
 * <br>
 */
public class CNDEService extends Service {

    /**
     * LocalBinder.
     *
     */
    public class LocalBinder extends android.os.Binder {

        /**
         * Returns the bound service.
         */
        public CNDEService getService() {
            return CNDEService.this;
        }
    }

    /**
     * Creating service.<br>
     *
     */
    public void onCreate() {

        super.onCreate();

        Context context = AppState.appContext;
        // The application context can still be unset when the service is created. In that case
        // onCreate does nothing beyond the superclass call, and does not fail.
        if (context != null) {

            // The texts are loaded but not used further.
            String title =
                context.getString(R.string.gl_Android_Preparations);
            String text =
                context.getString(R.string.gl_Android_DuringConversion);

            // Build Intent which start Activity.
            Intent i = new Intent(this, MainActivity.class);
            // The PendingIntent is built from the application context with request code 0 and no
            // flags. The Intent still names this service as its source.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                AppState.appContext, 0, i, 0);
        }
    }

    /**
     * Connection with a service.
     *
     * {@inheritDoc}
     *
     */
    public IBinder onBind(Intent intent) {

        // Each bind returns a fresh LocalBinder; a bound client reaches the service through it.
        return new LocalBinder();
    }
}
