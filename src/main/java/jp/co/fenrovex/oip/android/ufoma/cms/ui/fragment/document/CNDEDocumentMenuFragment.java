/*
 * Opens the system document picker as soon as the screen is ready and turns the chosen files into
 * print jobs. onActivityResult collects one URI from getData or several from ClipData. It rejects
 * empty, own-package and more-than-20 selections, and otherwise hands the list to a UriLoadTask
 * submitted to TaskExecutor. The task reports to validateSelectedFiles, which on the main thread
 * starts PrintJobStarter with this fragment as its static listener. onJobResult then stores the
 * files in AppState.pendingTasks and dispatches an ItemListEvent naming each file's type and name.
 * dialogShowing marks the screen busy while a check runs and makes back and click handling return
 * early.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.document;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.image.ImageUtils;
import app.print.control.ExternalUriHandler;
import app.print.control.PrintJobStarter;
import app.runtime.AppState;
import app.dialog.fragment.MessageDialogFragment;
import app.dialog.base.DialogTag;
import app.device.capability.DisplayHelper;
import app.ui.fragment.FragmentNavigator;
import app.ui.document.menu.MenuFragmentTask;
import app.ui.document.menu.task.UriLoadTask;
import app.ui.toast.ToastHelper;
import app.webbridge.EventBus;
import core.app.mobile.client.main.feature.shared.MimeTypes;
import app.event.ItemListEvent;
import app.event.NamedPropertiesEvent;
import app.log.AppLog;
import app.document.DocumentBase;
import app.cache.task.TaskExecutor;

import com.ntware.mobile.uniFLOWOnline.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.dialog.base.CNDEBundlePercerableUnit;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.base.CNDEBaseFragment;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;

/**
 * メニュー画面Fragment.
 *
 * <p>
 * アプリ間共有を行う際のファイル選択を表します。<br>
 * </p>
 */
public class CNDEDocumentMenuFragment
        extends CNDEBaseFragment
        implements View.OnClickListener,
        PrintJobStarter.JobListener, UriLoadTask.ResultListener {

    /**
     * ハンドラ.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 保留中ファイル判定タスク.
     */
    public UriLoadTask pendingFileCheck = null;

    /**
     * The picker is launched each time the activity is created; EXTRA_MIME_TYPES narrows the
     * catch-all type to the supported list, and request code 100 is what onActivityResult checks.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.logMessage(3, this, "onActivityCreated", "called");

        // インテントの生成(GET_CONTENTを使う場合)
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // カテゴリをOPENABLEに設定
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // リモートストレージからの入出力を許可
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        // 複数ファイルの選択は不許可
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

        // MIMETYPEの指定（*/* = すべてのファイルを指定することと同じ）
        intent.setType("*/*");
        // アプリが対応しているMIMETYPEを渡す
        intent.putExtra(Intent.EXTRA_MIME_TYPES, MimeTypes.SUPPORTED_MIME_TYPES);

        // 実際に表示
        startActivityForResult(intent, 100);
        // The shared screen-attributes map is emptied whenever this screen is created.
        Map<FragmentNavigator.ScreenType, Object> attributes = AppState.attributes;
        if (attributes != null) {
            attributes.clear();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 matches the picker started in onActivityCreated.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // The task is posted to the main looper, so it runs only after this method
                // returns, ahead of any later posted work.
                mainHandler.post(new MenuFragmentTask(this, 0));

                ArrayList<Uri> uris = null;

                // A null result intent leaves uris null, which leads to the rejection toast.
                if (data != null) {
                    // ファイルURIを取得する
                    Uri selectedFileUri = data.getData();
                    if (selectedFileUri != null) {
                        uris = new ArrayList<>();
                        uris.add(selectedFileUri);
                    } else {
                        // getDataでnullの場合、getClipDataで複数のリストが取れるかもしれないため、取得を試みる
                        ClipData clipData = data.getClipData();

                        // Null ClipData items are skipped, so three items with one null give a
                        // list of two URIs.
                        if (clipData != null && clipData.getItemCount() > 0) {
                            uris = new ArrayList<>();
                            for (int i = 0; i < clipData.getItemCount(); ++i) {
                                ClipData.Item item = clipData.getItemAt(i);
                                if (item != null) {
                                    uris.add(item.getUri());
                                }
                            }
                        }
                    }
                }

                // Rejected selections answer the page with no files and return to the top screen
                // at the end of this block.
                if (ImageUtils.allNull(uris)) {
                    // 不正なファイルです。
                    ToastHelper.showToastAtTop(getString(R.string.ms_Android_AppCooperation_CouldNotAccept));

                // 取得したUriが、自アプリが生成したファイル情報ではないかチェックし、そうである場合trueが返る。
                } else if (ExternalUriHandler.getInstance().isOwnPackageUri(
                        AppState.appContext, uris)) {
                    // 不正なファイルです。
                    ToastHelper.showToastAtTop(getString(R.string.ms_Android_AppCooperation_CouldNotAccept));

                } else if (uris.size() > 20) {
                    // 指定されたファイルが20を超える場合
                    String alertMessage = String.format(
                            getString(R.string.ms_Android_AppCooperation_TargetOver),
                            20);
                    // アラートダイアログを表示する。
                    showAlertDialog(
                            DialogTag.DOCUMENT_INTENT_TARGET_OVER_ALERT_TAG.name(),
                            alertMessage);
                } else {
                    // The check runs in the background, and its result comes back through
                    // validateSelectedFiles, which returns to the top screen. The screen stays
                    // busy until then.
                    dialogShowing = true;
                    // The listener is set before submitting so validateSelectedFiles reaches this
                    // fragment; the return skips the event and navigation below.
                    pendingFileCheck = new UriLoadTask(uris);
                    pendingFileCheck.listener = this;
                    TaskExecutor.submit("CheckFileSupport", pendingFileCheck);
                    return;
                }
            }
            // イベントを送信する
            ((EventBus) AppState.primaryConfig).dispatchEvent(new ItemListEvent(this, null));
            // 処理中状態を解除する
            dialogShowing = false;
            //Top画面に戻す
            FragmentNavigator navi = FragmentNavigator.instance;
            // Navigation to the top screen follows a rejected selection or a cancelled pick.
            navi.switchFragment(FragmentNavigator.ScreenType.TOP001_TOP, null, null);
        }

    }

    /**
     * 選択ファイル確認結果を受領する
     *
     * @param task         呼び出し元タスク
     * @param fileList     選択ファイルリスト
     * @param isOverHeader オーバーヘッダフラグ.
     */
    @Override
    public void validateSelectedFiles(UriLoadTask task, final List<Uri> fileList,
                                      final boolean isOverHeader) {
        // The task listener is cleared so the result is handled once. The result is handled on
        // the main thread while this screen is still attached; then the top screen is shown.
        task.listener = null;
        // The work is posted to the main looper so the alert and screen switch run on the UI
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Files that failed the check start no job. listener is set before startJob so
                // onJobResult reaches this fragment.
                int result = 1;
                // result starts at 1, so when isOverHeader is false no job starts and the
                // unsupported-file alert is shown.
                if (isOverHeader) {
                    PrintJobStarter.listener = CNDEDocumentMenuFragment.this;
                    // 印刷ジョブの作成・印刷処理の開始
                    result = PrintJobStarter.startJob(fileList);
                }
                // Any non-zero value from startJob shows the alert and sends an empty item list
                // before the top screen is shown.
                if (result != 0) {
                    // 印刷ジョブが作成できない場合
                    // アラートダイアログを表示する。(対応していないファイルの場合)
                    showAlertDialog(
                            DialogTag.DOCUMENT_INTENT_NOT_SUPPORT_ALERT_TAG.name(),
                            AppState.appContext.getString(R.string.ms_Android_SdCardFileNotSupport));
                    ((EventBus) AppState.primaryConfig).dispatchEvent(
                            new ItemListEvent(CNDEDocumentMenuFragment.this, null));
                }
                // The busy state is released and the top screen shown.
                dialogShowing = false;
                FragmentNavigator.instance.switchFragment(
                        FragmentNavigator.ScreenType.TOP001_TOP, null, null);
            }
        });
    }

    /**
     * ファイルチェック結果受信.
     * <p>
     * ストレージより取得したFileListに対するチェック結果を受信する。<br>
     * </p>
     *
     * @param sender 結果を返した相手
     * @param result 結果コード
     * @param files  利用可能なファイルリスト
     */
    @Override
    public void onJobResult(PrintJobStarter sender, int result,
                            List<DocumentBase<?>> files) {
        // The static listener is released first. pendingTasks is stored even when result is
        // non-zero.
        PrintJobStarter.listener = null;
        // With result 0 and files [a, b], the loop builds two NamedPropertiesEvent entries in list
        // order, each carrying that file's type and name.
        AppState.pendingTasks = files;
        if (result == 0) {
            if (AppState.primaryConfig != null) {
                //選択ファイル一覧イベントを投げる
                ArrayList<NamedPropertiesEvent> list = new ArrayList<NamedPropertiesEvent>();
                for (int index = 0; index < files.size(); index++) {
                    list.add(new NamedPropertiesEvent(this, files.get(index).getType(), null, files
                            .get(index).getName()));
                }
                ((EventBus) AppState.primaryConfig).dispatchEvent(new ItemListEvent(this, list));
            }
        } else if (AppState.primaryConfig != null) {
            // No file was taken in: the page gets no files.
            ((EventBus) AppState.primaryConfig).dispatchEvent(new ItemListEvent(this, null));
        }
    }

    /**
     * 物理ボタン押下時の処理.
     *
     * @return 戻り値
     */
    @Override
    public boolean onBackPressed() {
        // While busy the key is consumed without action.
        if (dialogShowing) {
            return true;
        }
        // With no listener nothing happens, but true is still returned.
        if (listener != null) {
            FragmentNavigator.ScreenType backTarget = FragmentNavigator.ScreenType.TOP001_TOP;
            //連係印刷判定
            String packageName = ExternalUriHandler.getInstance().params.get("SourcePackage");
            // 連携印刷画面判定。
            PackageInfo pi = null;
            // The source package is looked up only for source type 2 with a source package while
            // the screen is resumed; a missing package is logged and leaves pi null.
            if (ExternalUriHandler.getInstance().sourceType == 2
                    && ExternalUriHandler.getInstance().hasSourcePackage() && resumed) {
                PackageManager pm = getActivity().getPackageManager();
                try {
                    pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    AppLog.logThrowable(e);
                }
            }

            // アプリの起動ができる場合
            if (pi != null) {
                String className = ExternalUriHandler.getInstance().params.get("SourceClass");
                String param = ExternalUriHandler.getInstance().params.get("SourceParam");
                Context context = getActivity();
                AppLog.logNamed(2, MainActivity.class.getName(), "returnAppActivity",
                        "packageName:" + packageName);
                // 連携元アプリを起動する
                try {
                    // setClassName replaces the component built from MainActivity, so the source
                    // package and class decide the target; a launch failure is logged, and reset
                    // and finish still run.
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setClassName(packageName, className);
                    intent.putExtra("CanonMPrint", param);
                    context.startActivity(intent);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                ExternalUriHandler.getInstance().reset();
                finishActivity();
            } else if (ExternalUriHandler.getInstance().sourceType == 2
                    && ExternalUriHandler.getInstance().hasSourcePackage()) {

                // ダイアログを追加できる場合（ダイアログが追加されていなかった場合）
                if (getParentFragmentManager().findFragmentByTag
                        (DialogTag.ALERT_CAN_NOT_OPEN_COOPERATION_APP_TAG.name()) == null) {
                    // アラートを表示する
                    String btnName = AppState.appContext.getString(R.string.gl_Android_OK);
                    // This alert uses the base listener with the top screen as its back target.
                    MessageDialogFragment fragment = MessageDialogFragment.newInstanceWithMessage(
                            new CNDEBaseFragmentAlertDialogListener(backTarget),
                            getString(R.string.ms_Android_CanNotOpenCooperationApp),
                            btnName,
                            null);
                    fragment.show(getParentFragmentManager(),
                            DialogTag.ALERT_CAN_NOT_OPEN_COOPERATION_APP_TAG.name());
                }
            } else {
                // Without a source app to return to, the external-request state is reset and
                // showAlert handles the move to the top screen.
                ExternalUriHandler.getInstance().reset();
                // 画面遷移
                showAlert(backTarget);
            }

        }
        // Every path returns true, so the key is always consumed.
        return true;
    }

    /**
     * ボタン　OnClickリスナ.
     *
     * @param target 対象View
     */
    @Override
    public void onClick(View target) {
        // 処理中は何もしない
        if (dialogShowing) {
            // While busy, clicks are ignored; otherwise the click only marks the screen busy.
            return;
        }
        // 処理中にする
        dialogShowing = true;

    }

    /**
     * 許可された際の処理.
     *
     * @param typeId タイプID
     */
    @Override
    public void onPermissionGranted(int typeId) {
    }

    /**
     * 許可が得られなかった際の処理.
     *
     * @param typeId タイプID
     */
    @Override
    public void onPermissionDenied(int typeId) {
        // A denied permission only releases the busy state.
        dialogShowing = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DisplayHelper.clearViewContent(null);
        DisplayHelper.clearViewContent(null);
        DisplayHelper.clearViewContent(null);
    }

    /**
     * アラートダイアログを表示する。
     *
     * @param tag アラートダイアログの識別子
     * @param msg 表示するメッセージ
     */
    public final void showAlertDialog(String tag, String msg) {
        // A null tag shows nothing; a fragment that is not added, or an alert already shown under
        // the same tag, also shows nothing.
        if (tag != null) {
            // ダイアログを追加できる場合（ダイアログが追加されていなかった場合）
            if (isAdded() && getParentFragmentManager().findFragmentByTag(tag) == null) {
                // アラートダイアログを表示する
                MessageDialogFragment fragment = MessageDialogFragment.newInstanceWithMessage(
                        new CNDEDocumentMenuFragmentAlertDialogListener(),
                        // アラートテキストを表示する。
                        msg,
                        // OKボタン名を表示する。
                        getString(R.string.gl_Android_OK),
                        null);
                fragment.show(getParentFragmentManager(), tag);
            }
        }
    }

    /**
     * アラートダイアログリスナ.
     */
    public class CNDEDocumentMenuFragmentAlertDialogListener
            extends CNDEBundlePercerableUnit implements MessageDialogFragment.MessageDialogListener {

        @Override
        public void onShown(String id, AlertDialog alert) {
            // Each time the alert appears, a MenuFragmentTask is posted to the main looper.
            mainHandler.post(new MenuFragmentTask(CNDEDocumentMenuFragment.this,
                    4));
        }

        @Override
        public void onResult(String id, int resultId) {
            // Any button releases the busy state without navigating.
            dialogShowing = false;
        }
    }

}
