/*
 * Shows the top screen: a WebView running the web app, plus a menu popup, startup alerts and
 * permission-gated actions. onActivityCreated clears the shared block keys, document cache and
 * image cache, then picks a startup alert from storage availability and the pending external
 * request. onResume binds the views and either creates the activity's single WebView and bridge or
 * reuses them. With a cooperation request it calls startCooperation, which starts a print job with
 * this fragment as listener so that onJobResult later loads the print route. The dialogShowing
 * flag acts as a touch lock that is shared by the click, menu, back, permission and
 * dialog-listener handlers, and alerts are not shown twice under the same tag.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.top;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.cache.MediaFileUtils;
import app.device.capability.DisplayHelper;
import app.dialog.base.DialogTag;
import app.dialog.fragment.MessageDialogFragment;
import app.document.DocumentBase;
import app.document.DocumentCache;
import app.document.SharedDocumentCache;
import app.event.CountEvent;
import app.event.ErrorEvent;
import app.event.ItemListEvent;
import app.event.NamedPropertiesEvent;
import app.event.PropertiesEvent;
import app.feature.permission.PermissionChecker;
import app.feature.permission.type.PermissionType;
import app.image.cache.ImageCache;
import app.log.AppLog;
import app.prefs.SharedPrefs;
import app.print.control.BlockKeys;
import app.print.control.ExternalUriHandler;
import app.print.control.PrintJobStarter;
import app.runtime.AppState;
import app.runtime.NetworkBinder;
import app.ui.fragment.FragmentNavigator;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.startup.TopChromeClient;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.startup.TopReloadTask;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.startup.TopWebViewClient;
import app.util.UrlUtils;
import app.webbridge.AppConfig;
import app.webbridge.ErrorCode;
import app.webbridge.EventBus;
import document.settings.Settings2;
import upload.check.UploadUriChecker;

import com.ntware.mobile.uniFLOWOnline.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.dialog.base.CNDEBundlePercerableUnit;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.base.CNDEBaseFragment;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CEDECaptureToCaptureTrapezoidReviseBundle;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;

/**
 * Implements OnClickListener for the menu frame and JobListener so PrintJobStarter can hand its
 * job result back to this fragment.
 */
public class CNDETopFragment
        extends CNDEBaseFragment
        implements View.OnClickListener, PrintJobStarter.JobListener {

    public final Object syncLock = new Object();
    /** Fragment制御クラス. */
    public final FragmentNavigator fragmentController;
    /** ポップアップメニュー. */
    public PopupMenu popupMenu;
    /** メニューアイコン枠. */
    public FrameLayout menuFrame;
    /** メニューアイコン. */
    public ImageView menuImage;

    public ProgressBar progressBar;

    public WebView webView;

    /**
     * Bound to the main looper, so delayed alerts and posted actions run on the UI thread
     * whichever thread posts them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onResume, either to a new EventBus or to the one kept on MainActivity; onBackPressed
     * reads its preferences to find internal domains.
     */
    public EventBus webBridge = null;

    public CNDETopFragment() {
        // Takes the process-wide navigator; its previousType is how onActivityCreated tells
        // whether this screen was reached straight from the splash screen.
        fragmentController = FragmentNavigator.instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.logMessage(Log.DEBUG, this, "onActivityCreated", "called");

        // Coming from the splash screen keeps the external request, because the checks below and
        // onResume still act on its source type; any other entry clears it.
        if (this.fragmentController != null) {
            if (this.fragmentController.previousType != FragmentNavigator.ScreenType.HOM003_SPLASH) {
                ExternalUriHandler.getInstance().reset();
            }
        }

        // The block keys are cleared while holding the shared set's own monitor. The process
        // rebinds to the system default network only when the default is not yet chosen (-1
        // means chosen) and rebinding is not suppressed.
        synchronized (BlockKeys.activeBlocks) {
            BlockKeys.activeBlocks.clear();

            if (!AppState.locked && -1 != NetworkBinder.bindState) {
                NetworkBinder.instance.bindSystemDefaultNetwork();
            }

            AppLog.logNamedCall(Log.DEBUG, BlockKeys.class.getName(),
                    "removeAllBlockKey", "■ブロックキーをすべて削除");
        }

        // Cached documents are cleared while holding the cache instance's own monitor.
        DocumentCache documentCache = SharedDocumentCache.getInstance();
        synchronized (documentCache) {
            documentCache.documentsByKey.clear();
        }
        ImageCache.getInstance2().trim(false);

        // 値が null のキーには空文字を設定し直す
        List<String> emptyCheckKeys = new ArrayList<>();
        emptyCheckKeys.add("UserInfoPassword");
        for (String key : emptyCheckKeys) {
            // Only keys that exist and hold null are rewritten, so a stored null password becomes
            // an empty string while a missing key stays missing.
            if (key != null && SharedPrefs.preferences.contains(key) && SharedPrefs.getString(key, null) == null) {
                SharedPrefs.putString(key, "");
            }
        }

        // Expiry only applies in debug mode: the date is formatted as zero-padded yyyy/MM/dd, so
        // comparing strings orders them like dates against the fixed cutoff; in non-debug mode
        // isExpired is set false.
        boolean isExpired = true;
        long milliseconds = System.currentTimeMillis();
        if (AppState.debugMode) {
            String dateStr = (new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())).
                    format(milliseconds);
            if (dateStr.compareTo("2019/01/31") < 0) {
                isExpired = false;
            }
        } else {
            isExpired = false;
        }

        if (!isExpired) {
            String message;
            String tag;

            // When external storage is unusable, the storage alert is shown only on the first
            // entry from splash; later entries show nothing.
            if (!MediaFileUtils.isExternalStorageAvailable(false)
                    || !Settings2.externalStorageAvailable) {

                if (this.fragmentController != null) {
                    // 初回遷移
                    if (this.fragmentController.previousType == FragmentNavigator.ScreenType.HOM003_SPLASH) {
                        tag = DialogTag.TOP_CANNOT_USE_EXTERNAL_STORAGE_ALERT_TAG.name();
                        int resId = R.string.ms_Android_NotSetStorage;
                        this.showAlertDialogDelayed(tag, resId, AppState.migrated);
                    }
                }
            } else {
                // The cooperation checks run only on the first entry from splash, when the launch
                // action text is not the main action and the external request has a non-zero
                // source type.
                if (this.fragmentController != null
                        && this.fragmentController.previousType == FragmentNavigator.ScreenType.HOM003_SPLASH
                        && !Intent.ACTION_MAIN.equals(AppState.versionText)
                        && ExternalUriHandler.getInstance().sourceType != 0) {

                    // More than 20 granted URIs is over the limit: for example 21 URIs show the
                    // target-over message with 20 put into its format, while exactly 20 go on to
                    // the upload check.
                    if (AppState.grantedUris != null && AppState.grantedUris.size() > 20) {

                        message = String.format(this.getString(R.string.ms_Android_AppCooperation_TargetOver), 20);
                        tag = DialogTag.TOP_INTENT_TARGET_OVER_ALERT_TAG.name();

                        // After a migration the alert is delayed by 500 ms on the main looper. The
                        // flag is cleared first, so the delay is used only once.
                        if (AppState.migrated) {
                            this.postFragmentAction(0);
                            AppState.migrated = false;

                            this.mainHandler.postDelayed(new TopReloadTask(this, tag, message), 500);
                        } else {
                            this.showAlert(tag, message);
                        }

                    } else {
                        // With uploads enabled only action 0 is posted; otherwise the flag is set
                        // before the not-supported alert, so a later entry skips that alert.
                        if (UploadUriChecker.enabled) {
                            this.postFragmentAction(0);

                        } else {
                            UploadUriChecker.enabled = true;

                            tag = DialogTag.TOP_INTENT_NOT_SUPPORT_ALERT_TAG.name();
                            int resId = R.string.ms_Android_AppCooperation_NotSupport;
                            this.showAlertDialogDelayed(tag, resId, AppState.migrated);
                        }
                    }
                }
            }
        }

        this.dismissPopupMenu();

        // The migration flag is cleared at the end of onActivityCreated, so the delayed-alert
        // branch runs at most once per migration.
        AppState.migrated = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.top01_top, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.logAt(Log.DEBUG, this, "onPause", null);

        synchronized (syncLock) {

        }

        this.dismissPopupMenu();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.logAt(Log.DEBUG, this, "onResume", null);

        // 残存するダイアログを除去
        this.dismissDialog(DialogTag.BLE_DEVICE_INFO_GETTING_TAG.name());
        this.dismissDialog(DialogTag.QR_READ_RESULT_SUCCESS_TAG.name());

        // 画面表示、各種リソース設定
        Activity activity = this.getActivity();
        // Views are looked up on the activity, not on this fragment's view; the menu frame starts
        // invisible but still gets its background and click listener below.
        this.menuFrame = (FrameLayout) activity.findViewById(R.id.top01_frame_menu);
        if (this.menuFrame != null) {
            this.menuFrame.setVisibility(View.INVISIBLE);
        }

        this.menuImage  = (ImageView) activity.findViewById(R.id.top01_img_menu);
        this.progressBar  = (ProgressBar) activity.findViewById(R.id.top01_progress);

        DisplayHelper.setDrawableIfPresent(null, 2131099989);

        if (this.menuFrame != null) {
            Drawable drawable = DisplayHelper.loadDrawable(R.drawable.d_top001_selector_menu);
            if (drawable != null) {
                this.menuFrame.setBackground(drawable);
            }
        }

        DisplayHelper.setDrawableIfPresent(this.menuImage, 2131099995);

        DisplayHelper.setDrawableIfPresent(null, R.drawable.ic_top_document);

        DisplayHelper.setDrawableIfPresent(null, R.drawable.ic_top_camera);

        if (this.menuFrame != null) {
            this.menuFrame.setOnClickListener(this);
        }

        PermissionChecker.isRestricted(PermissionType.CAPTURE, this.getActivity());

        PermissionChecker.isRestricted(PermissionType.OTHER_FUNCTIONS, this.getActivity());

        // The WebView is created and configured once per activity and kept in MainActivity. Later
        // instances of this fragment reuse it with its page, settings and bridge.
        if (((MainActivity) getActivity()).webView == null) {
            ((MainActivity) getActivity()).webView = (WebView) getActivity().findViewById(R.id.top01_webview1);
            this.webView = ((MainActivity) getActivity()).webView;
            // The app's version name is appended to the default user agent; if the package lookup
            // fails, the suffix ends in an empty version.
            String userAgentString = webView.getSettings().getUserAgentString();
            PackageManager packageManager = this.getActivity().getPackageManager();
            String appVersionName = "";
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(AppState.appContext.getPackageName(), 0);
                appVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            webView.getSettings().setUserAgentString(userAgentString + " uFO-Android-App/v" + appVersionName);
            webView.getSettings().setJavaScriptEnabled(true);
            // The bridge is stored on the activity before being registered, and page JavaScript
            // reaches it under the name WNBridge_JavaApp; JavaScript and DOM storage are turned on
            // for the web app.
            webBridge = new EventBus(this.getActivity(), webView);
            ((MainActivity) getActivity()).eventBus = webBridge;
            webView.addJavascriptInterface(((MainActivity) getActivity()).eventBus, "WNBridge_JavaApp");
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebChromeClient(new TopChromeClient(this));
            // HTTPS pages may not load HTTP subresources in this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setWebViewClient(new TopWebViewClient(this));

            // With no network connection the bundled offline page is loaded instead of the web
            // app.
            if (!NetworkBinder.isNetworkConnected(AppState.appContext)) {
                webView.loadUrl("file:///android_asset/html/offline-page/offline.html");

            } else {
                int sourceType = ExternalUriHandler.getInstance().sourceType;
                // Source type 1 starts a cooperation print job in place of loading the web app;
                // the job result later loads the print route.
                if (sourceType == 1) {
                    this.startCooperation();

                } else {

                    String urlString = EventBus.webAppUrl;

                    // A web app URL not starting with http is read from the bundled html assets;
                    // for example index.html is loaded from the assets html folder.
                    if (!urlString.startsWith("http")) {
                        // Web側のファイルをロード
                        urlString = "file:///android_asset/html/" + urlString;
                    }
                    webView.loadUrl(urlString);
                }
            }
        } else {
            // The reused WebView keeps whatever page it holds; only a source type 1 request starts
            // cooperation, and then the view is made visible.
            this.webView = ((MainActivity) getActivity()).webView;
            this.webBridge = ((MainActivity) getActivity()).eventBus;

            int sourceType = ExternalUriHandler.getInstance().sourceType;
            if (sourceType == 1) {
                this.startCooperation();
            }

            this.webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.logMessage(Log.DEBUG, this, "onSaveInstanceState", "called");
    }

    @Override
    public void onStart() {
        super.onStart();

        AppLog.logMessage(Log.DEBUG, this, "onStart", "called");
    }

    @Override
    public void onStop() {
        super.onStop();

        AppLog.logMessage(Log.DEBUG, this, "onStop", "called");
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Removes the printerRegistering block key when the view goes away; the alert listener
        // removes the same key.
        BlockKeys.removeBlockKey("printerRegistering");

        DisplayHelper.clearViewContent(null);
        DisplayHelper.clearViewContent(this.menuFrame);
        DisplayHelper.clearViewContent(this.menuImage);
        DisplayHelper.clearViewContent(null);
        DisplayHelper.clearViewContent(null);

        // The destroyed views are released here; the WebView field is cleared too, but
        // MainActivity still holds the instance, which the next onResume reuses.
        this.menuFrame = null;
        this.menuImage = null;

        this.webView = null;

        AppState.cameraActive = false;
    }

    @Override
    public void onMenuPressed() {
        /* メニューボタンを受けてメニューを表示する */
        if (this.menuFrame != null) {
            // While a dialog or menu is up the key is ignored; the lock is set only if the popup
            // actually opened.
            if (this.dialogShowing) {
                return;
            }
            this.dialogShowing = this.showPopupMenu(this.menuFrame);
        }
    }

    @Override
    public void onJobResult(PrintJobStarter controller,
                            int result, List<DocumentBase<?>> tasks) {
        // The listener is cleared first, so each started job delivers one result to this fragment.
        PrintJobStarter.listener = null;
        // The tasks are stored whatever the result; only success also clears the external request,
        // so later resumes do not start cooperation again.
        AppState.pendingTasks = tasks;

        if (result == 0) {
            // 成功
            List<NamedPropertiesEvent> imageList = new ArrayList<>();

            for (DocumentBase<?> document : tasks) {
                imageList.add(new NamedPropertiesEvent(this, document.getType(), null, document.getName()));
            }

            ExternalUriHandler.getInstance().reset();
        }

        // If the fragment was detached by the time the job finished, no page is loaded.
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        // The WebView is touched on the UI thread, and the field is checked again there because
        // onDestroyView may have cleared it since the post.
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (CNDETopFragment.this.webView != null) {
                    CNDETopFragment.this.loadPrintUrl();
                }
            }

        });
    }

    @Override
    public boolean onBackPressed() {

        if (this.dialogShowing) {
            return true;
        }

        // Reads webView and webBridge, which onResume sets, so this runs only while the view is
        // alive.
        String url = this.webView.getUrl();
        EventBus bridge = this.webBridge;

        // ローカルファイル、または内部ドメインの URL かどうか
        boolean isInternalUrl = false;
        // Back is routed by URL. Local file pages, and pages whose normalized URL contains any
        // known domain, are handled by the web app through a CountEvent(1) on the secondary bus;
        // with no listener registered there, back is left to the activity. Any other page goes
        // back in WebView history.
        if (url != null) {
            String lowerUrl = url.toLowerCase();
            if (lowerUrl.startsWith("file")) {
                isInternalUrl = true;
            } else {
                String normalizedUrl = UrlUtils.normalize(lowerUrl);
                ArrayList<String> domains = new ArrayList<>();
                // Candidate domains are the fixed mobile URL, then each INTERNAL_DOMAINS entry,
                // then the WEBAPP_URL preference; each is normalized like the page URL and passes
                // through addIfNotEmpty.
                bridge.addIfNotEmpty(domains, UrlUtils.normalize("https://www.app.example/mobile/"));
                String internalDomains = bridge.preferences.getDecodedValue("INTERNAL_DOMAINS").trim();
                // INTERNAL_DOMAINS is read only when bracketed: ["a", "b"] gives a and b after
                // trimming and quote removal, while a value without brackets adds nothing.
                if (internalDomains.startsWith("[") && internalDomains.endsWith("]")) {
                    String[] items = UrlUtils.removeSurrounding(internalDomains, "[", "]").split(",");
                    for (String item : items) {
                        bridge.addIfNotEmpty(domains, UrlUtils.normalize(UrlUtils.removeSurrounding(item.trim(), "\"", "\"")));
                    }
                }
                bridge.addIfNotEmpty(domains, UrlUtils.normalize(bridge.preferences.getDecodedValue("WEBAPP_URL").trim()));
                for (String domain : domains) {
                    // The match is a substring test, so the page counts as internal when its
                    // normalized URL contains a domain anywhere.
                    if (normalizedUrl.contains(domain)) {
                        isInternalUrl = true;
                        break;
                    }
                }
            }
        }

        if (isInternalUrl) {
            AppConfig targetBus = AppState.secondaryConfig;
            if (targetBus != null) {
                CountEvent event = new CountEvent(this, 1);
                ((EventBus) targetBus).dispatchEvent(event);
            } else {
                return false;
            }
        } else {
            this.webView.goBack();
        }
        // The lock is released after a handled back press so it does not swallow the next input.
        this.dialogShowing = false;
        return true;
    }

    @Override
    public void onPermissionGranted(int action) {

        // Without a listener, a grant is handled as a denial.
        if (this.listener == null) {
            this.onPermissionDenied(action);
            return;
        }

        switch (action) {
            // Action 6 sets the captureRunning block key, marks exit requested and switches to the
            // camera screen, passing the DocumentPath value from the external request.
            case 6:
                BlockKeys.addBlockKey("captureRunning");
                this.dialogShowing = true;

                String path = ExternalUriHandler.getInstance().params.get("DocumentPath");
                CEDECaptureToCaptureTrapezoidReviseBundle argument = new CEDECaptureToCaptureTrapezoidReviseBundle(null, path);
                FragmentNavigator.ScreenType next = FragmentNavigator.ScreenType.CAMERA_APP;

                this.markExitRequested();
                FragmentNavigator.instance.switchFragment(next, "CEDECaptureToCaptureTrapezoidReviseBundle", argument);

                break;
            case 4:
                this.dialogShowing = true;
                this.showAlert(FragmentNavigator.ScreenType.DOC001_MENU);
                break;
            // Action 0 opens the QR reading screen directly once QrCodeGuide is "1"; any other
            // value, including none, shows the guide first.
            case 0:
                this.dialogShowing = true;
                AppState.level = FragmentNavigator.ScreenType.TOP001_TOP;

                String preference = SharedPrefs.getString("QrCodeGuide", null);
                FragmentNavigator.ScreenType next2 = "1".equals(preference)
                        ? FragmentNavigator.ScreenType.QRCODE_READING : FragmentNavigator.ScreenType.QRCODE_GUIDE;
                this.showAlert(next2);

                break;
            default:
                break;
        }

        // The lock is released after every action, unknown codes included.
        this.dialogShowing = false;
    }

    @Override
    public void onPermissionDenied(int action) {

        // Every denial releases the lock and posts action 4; the web app is told only when a
        // secondary bus exists.
        this.dialogShowing = false;

        this.postFragmentAction(4);

        AppConfig secondaryBus = AppState.secondaryConfig;
        if (secondaryBus == null) {
            return;
        }

        AppConfig targetBus = null;
        EventObject event = null;

        // Action 0 reports a camera error on the secondary bus; actions 6 and 4 send empty events
        // on the primary bus, which checkPermissionAndProceed may have replaced; both buses are
        // cast to EventBus.
        switch (action) {
            case 0:
                targetBus = secondaryBus;
                event = new ErrorEvent(this, ErrorCode.CAMERA_NOT_AVAILABLE, "");
                ((EventBus) targetBus).dispatchEvent(event);
                break;
            case 6:
                targetBus = AppState.primaryConfig;
                event = new PropertiesEvent(this, null, null);
                ((EventBus) targetBus).dispatchEvent(event);
                break;
            case 4:
                targetBus = AppState.primaryConfig;
                event = new ItemListEvent(this, null);
                ((EventBus) targetBus).dispatchEvent(event);
                break;
            default:
                break;

        }
    }

    /**
     * 終了要求フラグを立てる.
     *
     * @return 常に true
     */
    @Override
    public boolean markExitRequested() {
        this.exitRequested = true;

        String methodName = "stopPollingDeviceObserve";

        // Logs under the name stopPollingDeviceObserve, not under this method's name.
        AppLog.logAt(Log.DEBUG, this, methodName, null);

        return true;
    }

    /**
     * クリックイベント.
     *
     * @param view View
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // タッチロック中は何もしない
        if (this.dialogShowing) {
            return;
        }

        switch (view.getId()) {
            case R.id.top01_frame_menu: // メニュー
                // Opening the menu also clears the WebView cache, disk files included because the
                // argument is true.
                this.dialogShowing = this.showPopupMenu(view);
                if (this.webView != null) {
                    this.webView.clearCache(true);
                }
                break;
            default:
                break;
        }
    }

    public final void showAlertDialog(String tag, int messageId) {
        // The duplicate check looks in this fragment's manager, while the new dialog is shown
        // through the navigator's manager.
        FragmentManager fragmentManager = FragmentNavigator.instance.getFragmentManager();
        if (tag == null) {
            return;
        }

        FragmentManager ownFragmentManager = this.getFragmentManager();
        if (ownFragmentManager == null) {
            return;
        }

        Fragment alert = ownFragmentManager.findFragmentByTag(tag);

        if (alert == null) {

            // ボタン押下時の処理
            MessageDialogFragment.MessageDialogListener listener = new CNDEHomeFragmentAlertDialogListener();

            final int buttonId = R.string.gl_Android_OK;
            MessageDialogFragment newFragment = MessageDialogFragment.newInstance(
                    listener, messageId, buttonId, 0, true);

            newFragment.show(fragmentManager, tag);
        }
    }


    /**
     * After a migration, action 0 is posted, the flag is cleared, and the dialog is shown after
     * 500 ms on the main looper. Otherwise it is shown immediately.
     */
    public final void showAlertDialogDelayed(String tag, int messageId, boolean migrated) {
        if (migrated) {
            this.postFragmentAction(0);
            AppState.migrated = false;

            Runnable task = new Runnable(){
                @Override
                public void run() {
                    // The runnable captures tag and messageId; if this fragment has no fragment
                    // manager by the time it runs, showAlertDialog returns without showing
                    // anything.
                    CNDETopFragment.this.showAlertDialog(tag, messageId);
                }
            };

            this.mainHandler.postDelayed(task, 500);

        } else {
            this.showAlertDialog(tag, messageId);
        }
    }

    public final void showAlert(String tag, String message) {
        if (tag == null) {
            return;
        }

        FragmentManager fragmentManager = this.getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // An existing dialog with the same tag stops the call, so repeated triggers give a single
        // alert.
        if (fragment != null) {
            return;
        }

        // ボタン押下時の処理
        MessageDialogFragment.MessageDialogListener listener = new CNDEHomeFragmentAlertDialogListener();

        String buttonText = this.getString(R.string.gl_Android_OK);
        MessageDialogFragment.newInstanceWithMessage(listener, message, buttonText, null).
                show(this.getFragmentManager(), tag);
    }

    public final void loadPrintUrl() {
        String versionText = AppState.versionText;
        String urlString = EventBus.webAppUrl;
        StringBuilder builder;
        // The route is appended to the web app URL with a single slash before it; UpLoad is tested
        // before Capture, and both reset the source type to 0. For example, a base ending in /app
        // with a Capture action becomes /app/#/print/capture, and any other action gets
        // #/print/intent.
        if(!urlString.endsWith("/")){
            urlString = urlString + "/";
        }
        String postfix = "#/print/intent";
        if(versionText.contains("UpLoad")){
            ExternalUriHandler.getInstance().sourceType = 0;
            builder = new StringBuilder(urlString);
            postfix = "#/print/upload";
        } else if(versionText.contains("Capture")) {
            ExternalUriHandler.getInstance().sourceType = 0;
            builder = new StringBuilder(urlString);
            postfix = "#/print/capture";
        } else {
            builder = new StringBuilder(urlString);
        }
        urlString = builder.append(postfix).toString();

        String currentUrl = this.webView.getUrl();
        // When the WebView already shows the target URL it is reloaded; otherwise the new URL is
        // loaded.
        if (urlString.equals(currentUrl)) {
            webView.reload();
        } else {
            webView.loadUrl(urlString);
        }
    }

    /**
     * A shortcut action goes straight to the print route. Otherwise the listener is set before the
     * job starts, so the result reaches onJobResult. A non-zero start result shows
     * the not-supported alert.
     */
    public final void startCooperation() {
        String actionStr = AppState.versionText;
        if (actionStr.contains("UFOMA_SHORTCUT")) {
            this.loadPrintUrl();
        } else {
            PrintJobStarter.listener = this;
            // The job gets the granted URIs; any non-zero start result shows the not-supported
            // alert, and onJobResult is then not relied on.
            int startResult = PrintJobStarter.startJob(AppState.grantedUris);

            if (startResult != 0) {
                String tag = DialogTag.DOCUMENT_INTENT_NOT_SUPPORT_ALERT_TAG.name();
                String message = getString(R.string.ms_Android_AppCooperation_NotSupport);
                this.showAlert(tag, message);
            }
        }
    }

    /**
     * popupメニューを表示する.
     *
     * @return 成否
     */
    public final boolean showPopupMenu(View target) {

        if (target == null) {
            return false;
        }

        final int menuResId = R.menu.top_menu;
        final int iconMenu = R.id.menu_appSetting;

        // popupメニューを作成
        this.dismissPopupMenu();
        final PopupMenu popup = new PopupMenu(this.getActivity(), target);
        this.popupMenu = popup;

        Menu menu = popup.getMenu();
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(menuResId, menu);

        // On API 27 and lower, icons are forced on through reflection by calling
        // setForceShowIcon(true) on the helper in the private mPopup field; any failure is logged
        // and the menu shows without icons.
        if (Build.VERSION.SDK_INT <= 27) {
            try {
                for (Field field : this.popupMenu.getClass().getDeclaredFields()) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(this.popupMenu);
                        Class<?> classPopupHelper = Class.forName(
                                menuPopupHelper.getClass().getName()
                        );

                        Method setForceIcons = classPopupHelper.getMethod(
                                "setForceShowIcon", boolean.class
                        );
                        // メニューアイコンの表示指示
                        setForceIcons.invoke(menuPopupHelper, true);
                    }
                }
            } catch (NullPointerException | IllegalAccessException | IllegalArgumentException
                    | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
                AppLog.logThrowable(e);
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Any item click sets the lock; only the settings item navigates, and returning
                // false leaves the click unconsumed.
                dialogShowing = true;

                // 設定
                if (item.getItemId() == iconMenu) {

                    showAlert(FragmentNavigator.ScreenType.SET001_APP_SETTING);
                }

                return false;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Dismissal releases the lock and clears popupMenu only while it still refers to
                // this popup, so a newer popup that replaced it stays referenced.
                dialogShowing = false;

                if (popup.equals(menu)) {
                    popupMenu = null;
                }
            }
        });

        popup.show();

        return true;
    }

    public CNDEBaseFragment checkPermissionAndProceed(int action, AppConfig
            targetBus) {

        if (this.getActivity() == null) {
            return null;
        }

        // Action 0 needs the camera permission, 4 needs storage write and 6 needs both; when
        // granted, onPermissionGranted runs at once, and otherwise the request carries the action
        // as its code.
        switch (action) {
            case 0:
                if (this.hasPermission(Manifest.permission.CAMERA)) {
                    this.onPermissionGranted(0);

                } else {
                    String[] permissions = {Manifest.permission.CAMERA};
                    this.requestPermissionsWithRationale(permissions, 0);
                }

                break;
            case 4:
                if (this.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    this.onPermissionGranted(4);

                } else {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    this.requestPermissionsWithRationale(permissions, 4);
                }

                break;
            case 6:
                if (this.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && this.hasPermission(Manifest.permission.CAMERA)) {
                    this.onPermissionGranted(6);

                } else {
                    String[] permissions = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                    };
                    this.requestPermissionsWithRationale(permissions, 6);
                }

                break;
            default:
                break;
        }

        // The bus is stored after the check, so a grant handled synchronously above runs before
        // the new primary bus is in place.
        if (targetBus != null) {
            AppState.primaryConfig = targetBus;
        }

        return null;
    }

    public final void dismissPopupMenu() {

        // Once the field is null, further calls do nothing.
        if (this.popupMenu != null) {
            this.popupMenu.dismiss();
            this.popupMenu = null;
        }
    }

    public final void postFragmentAction(int action) {
        // Posting defers the action until the current main-thread work has returned.
        this.mainHandler.post(new CNDETopFragmentRunnable(this, action));
    }

    /**
     * Handles the OK button and the shown callback for every alert built by showAlertDialog and
     * showAlert.
     */
    public class CNDEHomeFragmentAlertDialogListener extends CNDEBundlePercerableUnit
            implements MessageDialogFragment.MessageDialogListener {

        @Override
        public void onShown(String tag, AlertDialog dialog) {
            CNDETopFragment fragment = CNDETopFragment.this;
            // Once a dialog appears, action 4 is posted and the touch lock is released.
            fragment.mainHandler.post(new CNDETopFragmentRunnable(fragment, 4));

            CNDETopFragment.this.dialogShowing = false;
        }

        @Override
        public void onResult(String tag, int which) {

            //ボタン押下時の処理
            if (tag.equals(DialogTag.TOP_EXPIRATION_ALERT_TAG.name())
                    || tag.equals(DialogTag.TOP_INTENT_TARGET_OVER_ALERT_TAG.name())
                    || tag.equals(DialogTag.TOP_INTENT_NOT_SUPPORT_ALERT_TAG.name())
                    || tag.equals(DialogTag.TOP_CANNOT_USE_EXTERNAL_STORAGE_ALERT_TAG.name())) {
                BlockKeys.removeBlockKey("printerRegistering");

                if (7 == ExternalUriHandler.getInstance().sourceType) {
                    CNDETopFragment fragment = CNDETopFragment.this;
                    Context context = AppState.appContext;

                    // 連携元アプリへ戻る
                    boolean launched;
                    if (7 == ExternalUriHandler.getInstance().sourceType
                            && ExternalUriHandler.getInstance().hasSourcePackage() && context != null) {
                        // The caller is relaunched only if its package resolves; the intent
                        // targets the caller's package and class from the external request and
                        // reports this app's package, its version name (empty if unavailable) and
                        // status 3.
                        String sourcePackage = ExternalUriHandler.getInstance().params.get("SourcePackage");
                        PackageInfo info = null;
                        try {
                            info = context.getPackageManager().getPackageInfo(sourcePackage, PackageManager.GET_META_DATA);
                        } catch (Throwable e) {
                            AppLog.logThrowable(e);
                        }
                        if (info != null) {
                            try {
                                String sourceClass = ExternalUriHandler.getInstance().params.get("SourceClass");
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.setClassName(sourcePackage, sourceClass);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("SourcePackage", context.getPackageName());
                                PackageInfo ownInfo = AppState.getPackageInfo();
                                intent.putExtra("CPBVersion", ownInfo == null ? "" : ownInfo.versionName);
                                intent.putExtra("Status", 3);
                                context.startActivity(intent);
                                launched = true;
                            } catch (Throwable e) {
                                AppLog.logThrowable(e);
                                launched = false;
                            }
                            // The external request is reset once the caller's package was found,
                            // whether or not the launch worked.
                            ExternalUriHandler.getInstance().reset();
                        } else {
                            launched = false;
                        }
                    } else {
                        launched = false;
                    }

                    // A successful launch finishes the navigator's activity; otherwise a
                    // cannot-open alert appears, and its OK only releases the lock because its tag
                    // matches neither branch.
                    if (launched) {
                        FragmentNavigator navigator = FragmentNavigator.instance;
                        if (navigator.getActivity() != null) {
                            navigator.getActivity().finish();
                        }
                    } else {
                        fragment.showAlertDialog(DialogTag.ALERT_CAN_NOT_OPEN_COOPERATION_APP_TAG.name(),
                                R.string.ms_Android_CanNotOpenCooperationApp);
                    }

                } else {
                    CNDETopFragment.this.finishActivity();
                }

            } else if (tag.equals(DialogTag.TOP_INTENT_NOT_INCLUDE_CAMERA_ALERT_TAG.name())) {
                // The activity finishes only when the source app is launched; otherwise the
                // cannot-open alert is shown.
                if (DisplayHelper.launchSourceApp(2)) {
                    CNDETopFragment.this.finishActivity();

                } else {
                    String tagId = DialogTag.ALERT_CAN_NOT_OPEN_COOPERATION_APP_TAG.name();
                    int messageId = R.string.ms_Android_CanNotOpenCooperationApp;
                    CNDETopFragment.this.showAlertDialog(tagId, messageId);
                }
            }

            // Every dialog result releases the touch lock.
            CNDETopFragment.this.dialogShowing = false;
        }


    }
}
