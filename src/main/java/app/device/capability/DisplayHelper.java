/*
 * Groups static view and app-switch helpers that all work from the application context in
 * AppState. loadDrawable reads a resource with one retry and backs setDrawableIfPresent, while
 * clearViewContent strips drawables from a view. launchSourceApp uses the parameters held by
 * ExternalUriHandler to start an activity in the package named by SourcePackage, then resets that
 * handler.
 */
package app.device.capability;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.capture.revise.ReviseCaptureData;
import app.log.AppLog;
import app.print.control.ExternalUriHandler;
import app.runtime.AppState;

import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;

public class DisplayHelper {

    /**
     * Computed once when the class is loaded, so AppState.appContext must already be set by then;
     * otherwise this holds an empty string.
     */
    public static final String versionString = AppState.getVersionCode();

    public static ReviseCaptureData reviseCaptureData = null;

    /**
     * 指定した view の背景を空にします。
     * <br>
     * <code>TextView</code> の場合は Compound Drawable を、<code>ImageView</code> の場合は
     * イメージ Drawable もクリアします。
     *
     * @param view 背景をクリアするインスタンス。無視する場合は <code>null</code>。
     */
    public static void clearViewContent(View view) {
        if (null != view) {
            view.setBackground(null);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setCompoundDrawables(null, null, null, null);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else if (view instanceof ImageView) {
                ImageView iv = (ImageView) view;
                iv.setImageDrawable(null);
            }
        }
    }

    /**
     * Drawable リソースを読み込みます。
     * 読み込みに失敗した場合は System.gc() の後に 1 回だけ再試行します。
     *
     * @param resId Drawable リソース ID。無視する場合は 0。
     * @return 読み込んだ Drawable インスタンス。Resources が取得できない場合や読み込みに失敗した場合は {@code null}。
     */
    static public Drawable loadDrawable(int resId) {
        Drawable drawable = null;
        if (0 != resId) {
            Resources res = AppState.appContext.getResources();
            if (null != res) {
                // At most two attempts are made: the first failure flips isRetry to true and loops
                // again after System.gc(), and a second failure flips it back to false and breaks,
                // leaving drawable null.
                for (boolean isRetry = false; ; ) {
                    try {
                        drawable = res.getDrawable(resId, null);
                        break;
                    } catch (Throwable e) {
                        System.gc();
                        isRetry = !isRetry;
                        AppLog.logThrowable(e);
                        if (!isRetry) {
                            break;
                        }
                    }
                }
            }
        }
        return drawable;
    }

    /**
     * 指定した <code>ImageView</code> に Drawable リソースを設定します。
     * 対象となる <code>ImageView</code> インスタンスがない場合は何もしません。
     *
     * @param imageView イメージ Drawable 設定先となる <code>ImageView</code> インスタンス。
     * @param resId     Drawable リソース ID。無視する場合は 0。
     * @return 設定に成功した場合は <code>true</code>。
     */
    static public boolean setDrawableIfPresent(ImageView imageView, int resId) {
        // Returns false and leaves the view untouched when imageView is null, resId is 0 or
        // loading fails.
        if (null != imageView) {
            Drawable drawable = DisplayHelper.loadDrawable(resId);
            if (null != drawable) {
                imageView.setImageDrawable(drawable);
                return true;
            }
        }
        return false;
    }

    /**
     * 呼び出し元のアプリケーションを起動します。
     *
     * @param step 呼び出し元アプリへ返すステータス
     * @return 起動した場合は true
     */
    static public boolean launchSourceApp(int step) {
        boolean result = false;
        Context context = AppState.appContext;
        PackageManager pm = context.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            // Looking up the package confirms the source app is installed; a missing package is
            // logged and leaves packageInfo null, so nothing is started.
            packageInfo = pm.getPackageInfo(ExternalUriHandler.getInstance().params.get("SourcePackage"), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            AppLog.logThrowable(ex);
        }

        if (null != packageInfo) {
            try {
                Intent intent;
                Context cont = AppState.appContext;
                String sourcePackage = ExternalUriHandler.getInstance().params.get("SourcePackage");
                String sourceClass = ExternalUriHandler.getInstance().params.get("SourceClass");
                String sourceVersion = ExternalUriHandler.getInstance().params.get("Version");
                // All four values must be present, including Version even though it is not sent
                // on; if any is null no activity starts and result stays false.
                if (cont == null || sourcePackage == null || sourceClass == null || sourceVersion == null) {
                } else {
                    intent = new Intent(cont, MainActivity.class);
                    // setClassName replaces the component set by the constructor, so the intent
                    // targets the source app's class and not MainActivity.
                    intent.setClassName(sourcePackage, sourceClass);
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("version", 100);
                    intent.putExtra("status", step);
                    // The extras carry a fixed version of 100, the given step as status, and this
                    // app's own package name under SourcePackage.
                    intent.putExtra("SourcePackage", cont.getPackageName());

                    cont.startActivity(intent);
                    result = true;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        // The handler is reset on every path, success or failure, so its parameters serve a single
        // return.
        ExternalUriHandler.getInstance().reset();

        return result;
    }
}
