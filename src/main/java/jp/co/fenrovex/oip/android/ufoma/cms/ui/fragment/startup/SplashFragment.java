/*
 * Startup screen that runs asset copying on a background thread and moves on once both the copy
 * and the splash delay are done; whichever finishes last triggers the move. The static flags
 * initFinished, splashDelayDone and pendingLaunch are reset in onActivityCreated and shared with
 * InitDataTask and SplashHandler, all on the main thread. onResume starts the delay with message
 * 1, which queues message 2; onPause and proceedToNextScreen cancel any pending message 2.
 * proceedToNextScreen decides whether an external request from ExternalUriHandler needs the
 * storage permission first. The permission callbacks then switch to the top screen.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.startup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.cache.MediaFileUtils;
import app.device.capability.DisplayHelper;
import app.log.AppLog;
import app.print.control.BlockKeys;
import app.print.control.ExternalUriHandler;
import app.runtime.AppState;
import app.ui.fragment.FragmentNavigator;
import document.settings.Settings2;
import upload.check.UploadUriChecker;

import androidx.fragment.app.Fragment;

import com.ntware.mobile.uniFLOWOnline.R;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.base.CNDEBaseFragment;

/**
 *  Splashクラス<br/>
 *  初期化後に次画面への遷移処理を行う.
 *
 */
public class SplashFragment extends CNDEBaseFragment {

    /**
     * Static so that the message handler and proceedToNextScreen share it; replaced on each
     * onActivityCreated.
     */
    public static SplashHandler splashHandler;

    /**
     * Set by InitDataTask's completion runnable once the copying step ends.
     */
    public static boolean initFinished;
    /**
     * Reset here and read with splashDelayDone by InitDataTask to decide whether to proceed.
     */
    public static boolean pendingLaunch;
    /**
     * Set when SplashHandler handles message 2.
     */
    public static boolean splashDelayDone;

    /**
     * Main-looper handler used by InitDataTask to post its completion and by requestPermissions to
     * delay the request by 500 ms.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Wait view from the activity layout. It is shown before a delayed permission request and
     * hidden in onDestroy.
     */
    public ViewGroup waitView;
    public String loadingText;

    /**
     * Holds the activity weakly, so queued messages do not keep it alive. Messages that arrive
     * after the activity is gone are dropped.
     */
    public static class SplashHandler extends Handler {

        public final WeakReference<Activity> activityRef;

        @Override
        public void dispatchMessage(Message msg) {

            Activity activity = activityRef.get();
            if (activity == null) {

                return;
            }

            // Message 1 only queues message 2 with zero delay, so the delay is one trip through
            // the queue. Message 2 is the one that onPause and proceedToNextScreen cancel.
            if (msg.what == 1) {
                if (splashHandler != null) {
                    splashHandler.sendEmptyMessageDelayed(2, 0L);
                }
            } else if (msg.what == 2) {
                splashDelayDone = true;
                // Proceeds only if copying already finished; otherwise InitDataTask's runnable
                // proceeds when it sees splashDelayDone set.
                if (initFinished) {
                    // Checks that the navigator still shows a splash screen before calling it, so
                    // a late message cannot act on another screen.
                    Fragment splash = (Fragment) FragmentNavigator.instance.currentFragment;
                    if (splash instanceof SplashFragment) {
                        ((SplashFragment) splash).proceedToNextScreen();
                    }
                }
            } else {
                super.dispatchMessage(msg);
            }
        }

        public SplashHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        AppLog.logMessage(3, this, "onActivityCreated", "called");

        // 全キーブロック制御キーを登録
        BlockKeys.addBlockKey("splashStarting");

        // Stores storage availability in Settings2; proceedToNextScreen checks this stored value
        // together with a fresh query.
        boolean ext_storage_ok = Settings2.externalStorageAvailable = MediaFileUtils.isExternalStorageAvailable(false);
        // These flags are static, so they must be reset for each new splash instance.
        initFinished = false;
        pendingLaunch = false;
        splashDelayDone = false;
        loadingText = (AppState.appContext.getResources().getString(R.string.gl_Android_Initialize));

        // スプラッシュ背景画像の設定
        DisplayHelper.setDrawableIfPresent(null, R.drawable.img_splash_appicon);
        DisplayHelper.setDrawableIfPresent(null, R.drawable.img_splash_applogo);
        DisplayHelper.setDrawableIfPresent(null, R.drawable.img_splash_canonlogo);
        DisplayHelper.setDrawableIfPresent(null, R.drawable.img_splash_appicon);
        DisplayHelper.setDrawableIfPresent(null, R.drawable.img_splash_applogo);
        DisplayHelper.setDrawableIfPresent(null, R.drawable.img_splash_canonlogo);


        // ビュー領域の取得
        waitView = (ViewGroup) getActivity().findViewById(R.id.hom003_splash_include_wait);

        // スプラッシュ制御ハンドラーの生成
        splashHandler = new SplashHandler(getActivity());
        // Without external storage the copy is skipped and the screen moves on at once, leaving
        // initFinished false.
        if (!ext_storage_ok) {
        	proceedToNextScreen();
        } else {
            AppLog.logAt(3, this, "initialize", null);
            // Copying runs off the main thread; InitDataTask posts its result back through
            // mainHandler.
            new Thread(new InitDataTask(this)).start();
        }
    }


    @Override
    public void onDestroy()
    {
		// The "splashStarting" key block added in onActivityCreated is removed at the end of this
		// method, so keys stay blocked for the whole life of the fragment.
		super.onDestroy();

        // ビューのクリーン
        if (waitView != null)
        {
            // Hides a wait view that may have been shown for a permission request.
            waitView.setVisibility(View.INVISIBLE);
        }

        DisplayHelper.clearViewContent(null);
        DisplayHelper.clearViewContent(null);
        DisplayHelper.clearViewContent(null);
        DisplayHelper.clearViewContent(null);
        DisplayHelper.clearViewContent(null);
        DisplayHelper.clearViewContent(null);

        // 全キーブロック制御キー解除
        BlockKeys.removeBlockKey("splashStarting");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflates only the splash layout; the wait view is looked up later, in the activity's
        // layout.
        return inflater.inflate(R.layout.hom003_splash, container, false);
    }

    @Override
    public void onResume()
    {
		super.onResume();

        updateDeviceInfoView();
        // A pending external request (nonzero sourceType) skips the splash delay and goes straight
        // to the next-screen logic.
        if (ExternalUriHandler.getInstance().sourceType != 0) {
            // 要求状態がある場合は次画面へ
            proceedToNextScreen();
        } else {
            AppLog.logAt(2, this, "startSplash", null);

            // Animationのロード。
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_logo);

            if (splashHandler != null) {
                // Starts the delay each time the screen resumes; message 2 then navigates if
                // copying has finished.
                splashHandler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (splashHandler != null) {
            // Dropping message 2 keeps a paused screen from navigating; onResume sends message 1
            // again.
            splashHandler.removeMessages(2);
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Only request code 3, the storage request made by proceedToNextScreen, is handled.
        if (requestCode == 3) {
            // For source types other than 2 and 3, the granted URIs are checked, and a failed
            // check disables UploadUriChecker. Every path ends on the top screen.
            if (ExternalUriHandler.getInstance().sourceType != 2
                    && ExternalUriHandler.getInstance().sourceType != 3) {
                List<Uri> list = AppState.grantedUris;
                // Intent復旧処理
                if (ExternalUriHandler.getInstance().checkUris(AppState.appContext, list)) {
                    //Filecheck=OK

                } else {
                    UploadUriChecker.enabled = false;
                }
            }
            // 次画面へ
            FragmentNavigator.instance.switchFragment(FragmentNavigator.ScreenType.TOP001_TOP, null, null);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // Any request code is handled here. Types 2 and 3 get status 102 on the handler, while
        // other types disable UploadUriChecker; the top screen follows either way.
        if (ExternalUriHandler.getInstance().sourceType != 2
                && ExternalUriHandler.getInstance().sourceType != 3) {
            UploadUriChecker.enabled = false;

        } else {
            ExternalUriHandler.getInstance().status = 102;
        }
        // 次画面へ
        FragmentNavigator.instance.switchFragment(FragmentNavigator.ScreenType.TOP001_TOP, null, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        updateDeviceInfoView();
    }

    /**
     * 次画面への遷移処理
     */
    public final void proceedToNextScreen() {

        // The top screen is the only destination; the branches below decide only whether a storage
        // permission step comes first.
        FragmentNavigator.ScreenType nextScreenType = FragmentNavigator.ScreenType.TOP001_TOP;

        // ハンドルメッセージの削除
        if ( splashHandler != null ) {
            // Cancels message 2 so the handler cannot call this method a second time.
            splashHandler.removeMessages(2);
        }

        // A permission step is considered only if storage is available both now and at startup.
        if (MediaFileUtils.isExternalStorageAvailable(false)) {
            if (Settings2.externalStorageAvailable) {
                // Shared files (1) take the storage permission path too: onPermissionGranted(3)
                // then checks them, and a denial marks them not supported. A shortcut carries no files.
                if ((ExternalUriHandler.getInstance().sourceType == 1
                        && !AppState.versionText.contains("UFOMA_SHORTCUT"))
                        || ExternalUriHandler.getInstance().sourceType == 2) {
                    // When the permission is already held, onPermissionGranted(3) runs directly,
                    // so both paths share the URI check and the navigation.
                    if(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        onPermissionGranted(3);
                        return;

                    } else {
                        // AppState.migrated selects a delayed request with the wait view shown.
                        // The return skips the switch below, because the permission callback
                        // navigates.
                        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3, AppState.migrated);
                        return;
                    }

                } else if (ExternalUriHandler.getInstance().sourceType == 3) {
                    // For type 3, the "Command" parameter decides whether storage permission is
                    // needed.
                    String command = ExternalUriHandler.getInstance().params.get("Command");
                    // "CaptureImage"の場合はPermissionチェック不要
                    if (!"CaptureImage".equals(command)) {
                        if(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            onPermissionGranted(3);
                            return;

                        } else {
                            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3, AppState.migrated);
                            return;
                        }

                    } else {
                        // CaptureImage turns sourceType into 4 and falls through to the direct
                        // switch.
                        ExternalUriHandler.getInstance().sourceType = 4;
                    }

                } else {
                    String action = AppState.versionText;
                    if (Intent.ACTION_MAIN.equals(action)) {
                        //do nothing
                    } else if ("jp.co.fenrovex.android.cnml.common.log.ACTION_CLICK_NOTIFICATION".equals(action)) {
                        //do nothing
                    } else {
                        //do nothing
                    }
                }
            }
        }

        // Reached only when no permission step was started.
        FragmentNavigator.instance.switchFragment(nextScreenType, null, null);
    }

    @Override
    public boolean onBackPressed() {
        // The back key is always consumed, so the user cannot leave the splash screen this way.
        return true;
    }


    private void updateDeviceInfoView() {

        AppLog.logAt(3, this, "setDeviceInfoView", null);

        // バージョン情報を取得
        String versionText = DisplayHelper.versionString;

        // 画面向きを確認する
        Configuration nowConf = AppState.appContext.getResources().getConfiguration();

        if (nowConf.orientation == Configuration.ORIENTATION_PORTRAIT)
        {

        }
        else
        {

        }
    }

    /**
     * パーミッション要求<br/>
     *
     * @param permissions 要求するパーミッション
     * @param requestCode リクエストコード
     * @param permissionMessageFlag 待機表示後に遅延して要求するかどうか
     */
    public final void requestPermissions(final String[] permissions, final int requestCode, boolean permissionMessageFlag) {

        // When set, migrated is cleared, so later requests go out at once. The request waits 500
        // ms after the wait view is made visible.
        if (permissionMessageFlag) {
            // ビューの制御
            if (waitView != null) {

                waitView.setVisibility(ViewGroup.VISIBLE);
            }

            // パーミッション要求をタイマーで遅延させる
            AppState.migrated = false;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // パーミッションリクエスト
                    requestPermissionsWithRationale(permissions, requestCode);
                }
            }, 500L);

        } else {

            // パーミッションリクエスト
            requestPermissionsWithRationale(permissions, requestCode);
        }
    }
}
