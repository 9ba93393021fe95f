/*
 * Starts a camera app to take a photo into a newly reserved file and, on success, passes the photo
 * path and an output path to the trapezoid-revise screen. onActivityCreated reads an optional
 * output path from its arguments and lists the apps that answer the image-capture action. It
 * launches a single match directly, or shows a chooser dialog whose listener calls
 * launchCameraApp. launchCameraApp stores the target file on pendingCapture and starts the camera
 * with request code 100, so onActivityResult can read the same file back. The shared dialogShowing
 * flag marks the screen busy, and checkCooperationState ends the cancelled, restricted and
 * no-camera paths by returning to the calling app or going to the top screen.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture;

import app.image.ImageUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import app.share.ui.FileHolder;
import app.share.ui.ShareTargetAdapter;
import app.print.control.BlockKeys;
import app.print.control.ExternalUriHandler;
import app.feature.permission.PermissionChecker;
import app.feature.permission.type.PermissionType;
import app.runtime.AppState;
import app.dialog.fragment.CustomViewDialogFragment;
import app.dialog.fragment.MessageDialogFragment;
import app.dialog.base.DialogTag;
import app.device.capability.DisplayHelper;
import app.ui.fragment.FragmentNavigator;
import app.ui.toast.ToastHelper;
import app.webbridge.EventBus;
import app.event.PropertiesEvent;
import app.log.AppLog;
import app.file.FileUtils;
import app.cache.StorageDirs;

import com.ntware.mobile.uniFLOWOnline.R;

import java.io.File;
import java.util.List;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.dialog.base.CNDEBundlePercerableUnit;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.base.CNDEBaseFragment;

/**
 * カメラ起動画面Fragment.
 * <p>
 * カメラ起動画面を表示する。<br>
 * カメラアプリをIntentで起動する。
 * </p>
 */
public class CNDECaptureFragment extends CNDEBaseFragment {

    /**
     * 既定のインデックス.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * ログ用タグ.
     */
    public String logTag = "CNDECaptureFragment";

    /**
     * ファイルホルダ.
     */
    public FileHolder pendingCapture = null;

    /**
     * 出力パス.
     */
    public String outputPath = null;

    /**
     * onActivityCreated().
     *
     * @param savedInstanceState 状態保存
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // ActivityCreated済にする
        super.onActivityCreated(savedInstanceState);
        AppLog.logMessage(3, this, "onActivityCreated", "called");

        // 処理中はサイドメニューを非活性にする
        dialogShowing = true;

        // 引数を解析する
        Bundle bundle = getArguments();
        // Arguments are optional; only a revise bundle found in them sets outputPath from its
        // second value, otherwise outputPath stays null and onActivityResult derives one after the
        // photo is taken.
        if (bundle != null) {
            CEDECaptureToCaptureTrapezoidReviseBundle revBundle = (CEDECaptureToCaptureTrapezoidReviseBundle)
                    bundle.getParcelable("CEDECaptureToCaptureTrapezoidReviseBundle");
            if (revBundle != null) {
                outputPath = revBundle.second;
            }
        }

        // 表示端末情報をクリア
        DisplayHelper.reviseCaptureData = null;

        // 機能制限処理
        if (!PermissionChecker.isRestricted(
                PermissionType.CAPTURE, getActivity())) {
            // A holder is created here only when isRestricted returns false. With no holder, the
            // camera flow is skipped and checkCooperationState runs directly.
            pendingCapture = new FileHolder();
        }
        // ファイルホルダが生成されている場合
        if (pendingCapture != null) {
            // When the application context is null the query is skipped and cameraAppList stays
            // null.
            Context ctx = AppState.appContext;
            List<ResolveInfo> cameraAppList = null;
            if (ctx != null) {
                // インテントで該当するアプリを取得
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                // Flags 0 lists every activity that handles the capture action; the size of this
                // list decides between launching directly and showing the chooser.
                cameraAppList = ctx.getPackageManager().queryIntentActivities(intent, 0);
            }

            // When allNull returns true for the list, the flow falls through to the toast and then to
            // checkCooperationState.
            if (!ImageUtils.allNull(cameraAppList)) {
                // 1件しか対応アプリがない場合
                if (1 == cameraAppList.size()) {
                    // With exactly one match there is nothing to choose, so index 0 is launched
                    // and the method returns before checkCooperationState could navigate away.
                    launchCameraApp(cameraAppList, 0);
                    return;
                } else {
                    // ダイアログを表示する
                    boolean dialogCreated = false;
                    // The chooser is shown through the navigator's fragment manager; if that is
                    // null no dialog is made and control falls through to the toast and then
                    // checkCooperationState.
                    FragmentNavigator navi = FragmentNavigator.instance;
                    FragmentManager fm = navi.getFragmentManager();
                    if (fm != null) {
                        // リスナを生成する
                        CNDECaptureCooperationDialogListener listener =
                                new CNDECaptureCooperationDialogListener(cameraAppList);
                        // タイトルを設定する
                        String title = getString(R.string.gl_Android_SelectApp);

                        // ダイアログを表示させる
                        CustomViewDialogFragment fragment = new CustomViewDialogFragment();
                        Bundle args = new Bundle();
                        // The listener is passed as a Parcelable argument so the dialog can call
                        // its onShown and onResult; it carries the app list used to fill the list
                        // view.
                        args.putParcelable("Listener", listener);

                        // タイトルを設定する
                        if (title != null) {
                            args.putString("Title", title);
                        }
                        // This layout must contain capture_listView, which the listener's onShown
                        // looks up and fills.
                        args.putInt("ContentView",
                                R.layout.capture_cooperation);
                        args.putBoolean("CloseBack",
                                true);
                        args.putBoolean("CanceledOnTouchOutside", true);
                        fragment.setArguments(args);
                        // The tag name given here is the id both onResult and onShown compare
                        // against; under any other tag they ignore the dialog.
                        fragment.show(fm, DialogTag.CAPTURE_COOPERATION_DIALOG.name());

                        // Returning here leaves dialogShowing true until the user picks an app or
                        // cancels.
                        dialogCreated = true;
                    }
                    // 作成に成功した場合
                    if (dialogCreated) {
                        // これ以降の処理を行わない
                        return;
                    }
                }
            }

            // トーストを表示する(「対応するアプリがインストールされていません。」)
            ToastHelper.showToastAtTop(getString(R.string.gl_Android_NotApplication));
        }

        // 画面遷移処理を行う
        checkCooperationState();
    }

    /**
     * onActivityResult().
     *
     * @param requestCode リクエストコード
     * @param resultCode  リザルトコード
     * @param data        インテント
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 処理中状態を解除する
        dialogShowing = false;
        // Only request code 100, the code launchCameraApp uses, is handled; dialogShowing has
        // already been cleared for any request code, and result codes other than OK and CANCELED
        // trigger no navigation.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // ファイルホルダが生成されている場合
                if (pendingCapture != null) {
                    // 処理中はサイドメニューを非活性にする
                    dialogShowing = true;
                    // launchCameraApp set pendingCapture.file before starting the camera, so the
                    // photo is expected at this path.
                    String absolutePath = null;
                    File file = pendingCapture.file;
                    if (file != null) {
                        absolutePath = file.getAbsolutePath();
                    }
                    if (absolutePath != null) {
                        // 出力パスが未指定の場合
                        if (outputPath == null) {
                            // The output path is derived from the photo name. Example: a capture
                            // named abc.jpeg splits into abc and jpeg; the path becomes the base
                            // directory plus a date-string folder plus abc.pdf, passed through
                            // createUniqueFilePath.
                            String defaultPath = StorageDirs.getDirectory(8);
                            String[] fileNames = FileUtils.splitExtension(new File(absolutePath).getName());
                            // Only a split into exactly two parts (name and extension) produces a
                            // derived path here.
                            if (fileNames.length == 2) {
                                String fileName = fileNames[0];
                                if (fileName != null) {
                                    String outDirectory = StorageDirs.getDirectory(8);
                                    String scanFileDate = CNMLUtil.dateString();

                                    outDirectory += File.separator + scanFileDate;
                                    if (StorageDirs.ensureDirectory(outDirectory)) {
                                        outputPath = FileUtils.createUniqueFilePath(
                                                outDirectory + File.separator + fileName + ".pdf");
                                    } else {
                                        // If the dated folder cannot be created, the base
                                        // directory path itself is used as the output path.
                                        outputPath = defaultPath;
                                    }
                                } else {
                                    outputPath = defaultPath;
                                }
                            }
                        }
                        // The first value is the captured image path and the second is the output
                        // path, the same second value onActivityCreated reads when this screen is
                        // entered with such a bundle.
                        CEDECaptureToCaptureTrapezoidReviseBundle bundle =
                                new CEDECaptureToCaptureTrapezoidReviseBundle(absolutePath, outputPath);
                        FragmentNavigator navi = FragmentNavigator.instance;
                        // The key passed with the bundle is the same name onActivityCreated uses
                        // to read it back.
                        navi.switchFragment(FragmentNavigator.ScreenType.SET_CAPTURE_TRAPEZOID_REVISE_SETTING,
                                "CEDECaptureToCaptureTrapezoidReviseBundle", bundle);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // カメラが起動されなかった場合
                // イベントを送信する
                ((EventBus) AppState.primaryConfig).dispatchEvent(new PropertiesEvent(this, null, null));

                // 印刷処理のロックを解除する
                BlockKeys.removeBlockKey("captureRunning");

                // 画面遷移処理を行う
                checkCooperationState();
            }
        }
    }

    /**
     * 物理戻るキー押下時の処理.
     *
     * @return true: the key never finishes the activity, also when it goes to the top screen
     */
    @Override
    public boolean onBackPressed() {
        // 処理中は何もしない
        if (dialogShowing) {
            // While busy, the key is consumed with no action.
            return true;
        }
        // 処理中にする
        dialogShowing = true;

        // ホーム画面に遷移する
        FragmentNavigator navi = FragmentNavigator.instance;
        // The busy flag is set first, so further presses during the transition are ignored; true
        // is returned on every path.
        navi.switchFragment(FragmentNavigator.ScreenType.TOP001_TOP, null, null);
        return true;
    }

    /**
     * 画面遷移処理.
     * <p>
     * 連携アプリから起動されたかチェックする。<br>
     * 連携アプリで無かった場合、ホーム画面に遷移する。<br>
     * 連携アプリだった場合、連携元アプリを起動する。
     * </p>
     */
    public final void checkCooperationState() {
        // 連携アプリから起動された場合
        if (ExternalUriHandler.getInstance().sourceType == 4) {
            // On a successful launch of the source app the activity finishes; otherwise an alert
            // is shown whose OK button goes to the top screen through CNDEAlertDialogListener.
            boolean isSuccess = DisplayHelper.launchSourceApp(2);
            if (isSuccess) {
                finishActivity();
            } else {
                // 連携アプリを開けないメッセージを表示する
                DialogTag alertTag = DialogTag.ALERT_CAN_NOT_OPEN_COOPERATION_APP_TAG;
                String alertMessage = getString(R.string.ms_Android_CanNotOpenCooperationApp);
                // ダイアログを追加できる場合（ダイアログが追加されていなかった場合）
                if (isAdded() && (getParentFragmentManager().findFragmentByTag(alertTag.name()) == null)) {
                    // アラートを表示する
                    String btnName = AppState.appContext.getString(R.string.gl_Android_OK);
                    // The find-by-tag check above stops a second copy of this alert from being
                    // added when this method runs again.
                    MessageDialogFragment fragment = MessageDialogFragment.newInstanceWithMessage(
                            new CNDEAlertDialogListener(), alertMessage, btnName, null);
                    fragment.show(getParentFragmentManager(),
                            alertTag.name());
                }
            }
        } else {
            // Otherwise the external-request state is reset and dialogShowing cleared; clearing it
            // matters because onBackPressed, which does the navigation to the top screen, returns
            // early while busy.
            ExternalUriHandler.getInstance().reset();

            // 処理中状態を解除する
            dialogShowing = false;
            // 画面遷移処理
            onBackPressed();
        }

    }

    /**
     * カメラアプリ起動.
     *
     * @param cameraAppList   カメラアプリ一覧
     * @param selectedAppPosition 選択された連携アプリのリスト上のポジション
     */
    public final void launchCameraApp(List<ResolveInfo> cameraAppList, int selectedAppPosition) {

        // A null list or a position at or past its size starts nothing.
        if (cameraAppList != null && cameraAppList.size() > selectedAppPosition) {

            String packageName = cameraAppList.get(selectedAppPosition).activityInfo.packageName;
            String activityClassName = cameraAppList.get(selectedAppPosition).activityInfo.name;
            // Photos go into a fixed CAPTURE folder under the base directory, unlike the dated
            // folder used for the output path.
            String outDirectory = StorageDirs.getDirectory(8);
            String scanFileDate = "CAPTURE";
            outDirectory += File.separator + scanFileDate;
            StorageDirs.ensureDirectory(outDirectory);
            // The photo name is the date string plus .jpeg, passed through createUniqueFilePath
            // before use.
            String scanFileName = CNMLUtil.dateString() + ".jpeg";

            String scanFilePath =
                    FileUtils.createUniqueFilePath(outDirectory + File.separator + scanFileName);

            if (scanFilePath != null) {
                // pendingCapture must be non-null before this method is called, since file
                // is written on it below.
                FileHolder holder = pendingCapture;
                AppLog.logAt(3, holder, "startCapture", null);
                if (packageName != null && activityClassName != null) {
                    File file = new File(scanFilePath);
                    // 同名ファイルが無い場合のみ撮影する
                    if (!file.exists()) {
                        holder.file = file;
                        Context context = AppState.appContext;
                        // The FileProvider authority is the package name plus .provider; for a
                        // package com.example it is com.example.provider, and it has to match a
                        // FileProvider declared with that authority.
                        String authority = context != null
                                ? String.format("%s.provider", context.getPackageName()) : null;
                        Uri uri = FileProvider.getUriForFile(context, authority, holder.file);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.setClassName(packageName, activityClassName);
                        // EXTRA_OUTPUT makes the camera write the image to this content URI, and
                        // the grant flags let the chosen app read and write it.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The explicit intent is resolved again, and it is started only when at
                        // least one activity answers it.
                        if (AppState.appContext.getPackageManager()
                                .queryIntentActivities(intent, 0).size() > 0) {
                            // Request code 100 is the value onActivityResult checks.
                            startActivityForResult(intent, 100);
                        }
                    }
                }
            }

        }
    }

    /**
     * Capture実行する連携アプリ選択リスナ.
     * <P>
     * capture実行する連携アプリ選択ダイアログ用リスナです。
     * </P>
     */
    public class CNDECaptureCooperationDialogListener extends CNDEBundlePercerableUnit
            implements CustomViewDialogFragment.CustomViewDialogListener {
        /**
         * カメラアプリ一覧.
         */
        public List<ResolveInfo> cameraAppList = null;
        /**
         * リストビュー.
         */
        public ListView listView = null;
        /**
         * コンストラクタ.
         *
         * @param cameraInfoList カメラアプリリスト
         */
        public CNDECaptureCooperationDialogListener(List<ResolveInfo> cameraInfoList) {
            // The same list backs the adapter in onShown, so a clicked row position indexes
            // directly into it.
            cameraAppList = cameraInfoList;
        }
        /**
         * ボタン押下時の処理.
         *
         * @param id       ダイアログID
         * @param resultId 選択されたボタン
         */
        @Override
        public void onResult(String id, int resultId) {
            // Any result clears the busy flag, even for a null or unrelated id.
            dialogShowing = false;
            if (id == null) {
                return;
            }
            if (id.equals(DialogTag.CAPTURE_COOPERATION_DIALOG.name())) {
                switch (resultId) {
                    // Only result 2, handled here as cancel, sends an empty properties event and
                    // runs checkCooperationState; every other result is ignored.
                    case 2:
                        // キャンセル時
                        EventBus eventBus = (EventBus) AppState.primaryConfig;
                        PropertiesEvent event = new PropertiesEvent(this, null, null);
                        eventBus.dispatchEvent(event);
                        // 連携アプリから呼び出していた場合には速やかに終了する
                        getOuterFragment().checkCooperationState();
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public void onShown(String tag, AlertDialog alert) {
            if (tag == null) {
                return;
            }
            if (tag.equals(DialogTag.CAPTURE_COOPERATION_DIALOG.name())) {

                ArrayAdapter<ResolveInfo> adapter =
                        new ShareTargetAdapter(AppState.appContext, cameraAppList);
                // The view is looked up in the shown dialog, so onShown works only after the
                // capture_cooperation content view is in place.
                listView = (ListView) alert.findViewById(R.id.capture_listView);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view, int position, long id) {
                        // The row position maps one to one onto cameraAppList because the adapter
                        // was built from that list; the dialog is dismissed after the launch.
                        getOuterFragment().launchCameraApp(cameraAppList, position);
                        alert.dismiss();

                    }
                });
                adapter.notifyDataSetChanged();
            }
        }
        /**
         * 外部Fragmentクラス取得.
         * @return CNDECaptureFragment
         */
        final CNDECaptureFragment getOuterFragment() {
            return CNDECaptureFragment.this;
        }
    }

    /**
     * onCreateView().
     *
     * @param inflater           インフレータ
     * @param container          ViewGroup
     * @param savedInstanceState 状態保存
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // The screen shows a blank layout; the flow runs through the camera app and dialogs.
        View fragmentRootView = inflater.inflate(R.layout.capture_blank, container, false);
        return fragmentRootView;
    }

    /**
     * ファイルホルダを破棄する.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destruction a late OK result finds no holder and is not forwarded.
        pendingCapture = null;
    }

    /**
     * alertダイアログリスナ.
     */
    public class CNDEAlertDialogListener extends CNDEBundlePercerableUnit
            implements MessageDialogFragment.MessageDialogListener {

        @Override
        public void onShown(String id, AlertDialog alert) {
        }

        @Override
        public void onResult(String id, int resultId) {
            // Any button in the cooperation alert leads to the top screen.
            FragmentNavigator navi = FragmentNavigator.instance;
            navi.switchFragment(FragmentNavigator.ScreenType.TOP001_TOP, null, null);
        }
    }
}
