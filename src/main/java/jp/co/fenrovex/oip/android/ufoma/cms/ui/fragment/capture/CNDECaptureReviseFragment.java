/*
 * Shows a captured page before and after brightness correction, lets the user pick a correction
 * mode and rotate the preview, and saves the result as a one-page PDF. The capture arrives through
 * the static DisplayHelper.reviseCaptureData. onCreateView registers the fragment as
 * CorrectionService.listener, onActivityCreated starts the first correction, and each result comes
 * back through onCorrectionFinished, which fills the corrected preview. Saving runs as a chain:
 * the save button opens a progress dialog, its listener starts a ReviseImageSaveTask,
 * onStoringFinished picks an output path and calls createPdfFile, and the dialog's dismiss handler
 * hands the PDF on or returns to the calling app. The dialogShowing flag, the wait layout and the
 * nested dialog listeners all share the fragment's fields, and onClick and onBackPressed ignore
 * input while dialogShowing is set.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import app.webbridge.EventBus;
import app.event.PropertiesEvent;
import app.share.ui.FileHolder;
import app.print.control.BlockKeys;
import app.print.control.ExternalUriHandler;
import app.runtime.AppState;
import app.dialog.fragment.ListDialogFragment;
import app.dialog.fragment.MessageDialogFragment;
import app.dialog.fragment.ProgressDialogFragment;
import app.dialog.base.DialogTag;
import app.ui.fragment.FragmentNavigator;
import app.capture.revise.ReviseCaptureData;
import app.capture.revise.save.ReviseImageSaveTask;
import app.device.capability.DisplayHelper;
import app.cache.MediaFileUtils;
import app.cache.StorageDirs;
import app.cache.task.TaskExecutor;
import app.scan.correction.CorrectionService;
import app.scan.types.ContentType;
import app.scan.types.PaperSize;
import app.log.AppLog;
import app.document.DocumentBase;
import app.document.PdfDocument;
import app.document.SharedDocumentCache;
import app.service.model.PageSettings;
import app.service.model.ServiceInfo;
import app.file.FileUtils;

import com.ntware.mobile.uniFLOWOnline.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.android.cnml.common.CNMLLocale;
import jp.co.fenrovex.android.cnml.common.CNMLUtil;
import jp.co.fenrovex.android.cnml.util.pdf.CNMLPDFCreator;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.dialog.base.CNDEBundlePercerableUnit;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.base.CNDEBaseFragment;

public class CNDECaptureReviseFragment extends CNDEBaseFragment
        implements View.OnClickListener, CorrectionService.Listener, ReviseImageSaveTask.ImageSaveListener {
    /**
     * Labels for the correction list dialog. Position n is the choice whose CorrectionMode index
     * is n, and onClick passes correctionMode.index as the checked item, so this order must match
     * the enum and the switch in CNDESetReviseDialogListener.onResult.
     */
    public final ArrayList<Integer> correctionListLabels = new ArrayList<Integer>() {
        {
            // 0.書類
            this.add(R.string.gl_CorrectionSettingList_Document);
            // 1.ﾎﾜｲﾄﾎﾞｰﾄﾞ_1
            this.add(R.string.gl_CorrectionSettingList_Whiteboard_1);
            // 2.ﾎﾜｲﾄﾎﾞｰﾄﾞ_2
            this.add(R.string.gl_CorrectionSettingList_Whiteboard_2);
            // 3.なし
            this.add(R.string.gl_CorrectionSettingList_None);
        }
    };
    /**
     * Shorter labels for the bar under the preview. getCorrectionLabelResId reads them using the
     * same 0 to 3 positions as correctionListLabels and CorrectionMode.
     */
    public final ArrayList<Integer> correctionLabels = new ArrayList<Integer>() {
        {
            // 0.書類
            this.add(R.string.gl_CorrectionSetting_Document);
            // 1.ﾎﾜｲﾄﾎﾞｰﾄﾞ_1
            this.add(R.string.gl_CorrectionSetting_Whiteboard_1);
            // 2.ﾎﾜｲﾄﾎﾞｰﾄﾞ_2
            this.add(R.string.gl_CorrectionSetting_Whiteboard_2);
            // 3.なし
            this.add(R.string.gl_CorrectionSetting_None);
        }
    };

    /**
     * 圧縮レベル列挙型
     */
    public enum CompressionLevel {
        /**
         * The second value is the JPEG quality handed to ReviseImageSaveTask. The save button sets
         * MEDIUM before every save, so a saved image is written at quality 50.
         */
        ORIGINAL(0, 95),
        MEDIUM(1, 50),
        HIGH(2, 10);

        /** 列挙値 */
        public final int index;
        /** ＪＰＥＧ圧縮品質 */
        public final int quality;

        /**
         * コンストラクタ
         *
         * @param index   列挙値
         * @param quality ＪＰＥＧ圧縮品質
         */
        CompressionLevel(int index, int quality) {
            this.index = index;
            this.quality = quality;
        }
    }

    /**
     * Labels for the three compression levels, in the same order as the index values of
     * CompressionLevel.
     */
    private final ArrayList<Integer> compressionLabels = new ArrayList<Integer>() {
        {
            // 0.オリジナル
            this.add(R.string.gl_CompressionSetting_Original);
            // 1.低圧縮率
            this.add(R.string.gl_CompressionSetting_Low);
            // 2.高圧縮率
            this.add(R.string.gl_CompressionSetting_High);
        }
    };

    /**
     * ログタグ
     */
    public String logTag = "CNDECaptureReviseFragment";

    // start --- UIコントロールＩＤ --- //
    /**
     * 画像補正バー：レイアウト
     */
    public LinearLayout titleLayout;
    /**
     * 画像補正バー：画像
     */
    public ImageView titleImage;
    /**
     * 画像補正バー：文字列
     */
    public TextView titleText;
    /**
     * 補正後のプレビュー画像
     */
    public ImageView brightnessOnPreview;
    /**
     * 補正前のプレビュー画像
     */
    public ImageView brightnessOffPreview;
    /**
     * 回転ボタン
     */
    public ImageView rotateButton;
    /**
     * 画像補正：レイアウト
     */
    public LinearLayout correctionLayout;
    /**
     * 画像補正：画像
     */
    public ImageView correctionImage;
    /**
     * 画像補正：文字列
     */
    public TextView correctionText;
    /**
     * 保存ボタン
     */
    public TextView saveText;
    /**
     * 補正後画像
     */
    public Bitmap onBitmap;
    /**
     * 補正前画像
     */
    public Bitmap offBitmap;
    /**
     * インジケーター：レイアウト
     */
    public LinearLayout waitLayout;

    // end --- UIコントロールＩＤ --- //

    /**
     * パス区切り文字
     */
    public String pathSeparator = "/";

    /**
     * 保存ＭＩＭＥ
     */
    public String pdfMimeType = "application/pdf";
    /**
     * リクエストコード
     */
    public int requestCode = 100;

    /**
     * 選択済みの補正方式
     */
    public CorrectionMode correctionMode = CorrectionMode.DOCUMENT;

    /**
     * 設定済みの補正方式
     */
    public CorrectionMode savedCorrectionMode = CorrectionMode.OFF;

    /**
     * 圧縮レベル
     */
    public CompressionLevel compressionLevel = CompressionLevel.ORIGINAL;

    /**
     * プログレスバーダイアログ
     */
    public ProgressDialogFragment progressDialog = null;
    /**
     * キャプチャデータ
     */
    public ReviseCaptureData captureData = null;

    /**
     * 回転状態（Exif方向値）
     */
    public int rotation = 1;

    /**
     * PDF作成オブジェクト
     */
    public CNMLPDFCreator pdfCreator = null;

    /**
     * Source画像パス
     */
    public String originalPath = null;
    /**
     * Output画像パス
     */
    public String outputPath = null;

    /**
     * Picks up the capture handed over in DisplayHelper.reviseCaptureData, keeps its bitmap as the
     * uncorrected image and its tag as the source path, and requests the first brightness
     * correction. This runs after onCreateView, so the preview views and
     * CorrectionService.listener are already in place when the request is made.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.logAt(3, this, "onActivityCreated", "called");

        captureData = DisplayHelper.reviseCaptureData;
        // With no capture record nothing below runs: no preview is set and no correction is
        // requested.
        if (null != captureData) {
            offBitmap = captureData.bitmap;
            originalPath = captureData.tag;
            if (null != brightnessOffPreview) {

                // The preview is built in a pre-draw callback because createPreviewBitmap sizes it
                // from the view's width and height, which are only known once layout has run. The
                // callback removes itself as soon as a preview bitmap has been set; until then it
                // tries again on every pass.
                brightnessOffPreview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        if (null != brightnessOffPreview && null != offBitmap) {
                            Bitmap bitmap = createPreviewBitmap(brightnessOffPreview, offBitmap);
                            if (null != bitmap) {
                                brightnessOffPreview.setImageBitmap(bitmap);
                                brightnessOffPreview.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            // Rotation is reapplied on each pass so the matrix fits the view's
                            // current size and the current rotation value.
                            applyRotation(brightnessOffPreview, rotation);
                        }
                        return true;
                    }
                });
                // 補正OFFのプレビュー画像のみ表示させる。
                brightnessOffPreview.setVisibility(View.VISIBLE);
                brightnessOnPreview.setVisibility(View.INVISIBLE);

                // The first correction uses DOCUMENT to match the default correctionMode. Its
                // result reaches this fragment through the operation (ReviseDisplayTask) because
                // CorrectionService.listener was set to this fragment when the view was inflated.
                CorrectionService.correctBrightness(offBitmap, ContentType.DOCUMENT);
            }
        }
    }

    /**
     * 保存先選択の結果を受け取り、作成したPDFを選択先へコピーする。
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        // Only a successful result for requestCode (100) is copied. The Intent's data is the tree
        // the user chose, and only the read and write grant bits of its flags are kept when the
        // permission is made persistent.
        if (reqCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getData();
            int flags = intent.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContext().getContentResolver().takePersistableUriPermission(uri, flags);
            if (null != uri) {
                // The new document takes the last path segment of outputPath, so a local path
                // ending in /scan.pdf becomes scan.pdf in the chosen tree.
                int lastIndex = this.outputPath.lastIndexOf(pathSeparator);
                String fileName = this.outputPath.substring(lastIndex + 1);
                String sourcePath = this.outputPath;
                FileChannel inChannel = null;
                FileChannel outChannel = null;
                ParcelFileDescriptor descriptor = null;
                boolean copied = false;
                try {
                    // Creates the PDF document in the chosen tree, then copies the local file with
                    // one channel transfer from offset 0 over its whole size. copied turns true
                    // only after the transfer returns; any exception on the way leaves it false
                    // and leads to the failure alert below.
                    DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), uri).createFile(pdfMimeType, fileName);
                    inChannel = new FileInputStream(new File(sourcePath)).getChannel();
                    descriptor = getActivity().getContentResolver()
                            .openFileDescriptor(documentFile.getUri(), "w");
                    outChannel = new FileOutputStream(descriptor.getFileDescriptor()).getChannel();
                    outChannel.transferFrom(inChannel, 0L, inChannel.size());
                    copied = true;
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The channels and the descriptor are closed whether or not the copy worked;
                    // an IOException while closing is only printed and does not change copied.
                    try {
                        if (null != inChannel) {
                            inChannel.close();
                        }
                        if (null != outChannel) {
                            outChannel.close();
                        }
                        if (null != descriptor) {
                            descriptor.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The progress dialog is dismissed before either outcome is reported. On success
                // the EventBus held in AppState.primaryConfig gets a PropertiesEvent carrying the
                // local outputPath, not the document Uri.
                dismissProgressDialog();
                if (copied) {
                    EventBus eventBus = (EventBus) AppState.primaryConfig;
                    if (null != eventBus) {
                        eventBus.dispatchEvent(new PropertiesEvent(this, this.outputPath, null));
                    }
                } else {
                    showErrorAlert(DialogTag.CAPTURE_SAVE_MEMORY_ERROR_TAG.name(), R.string.ms_Failed);
                }
            } else {
                dismissProgressDialog();
                showErrorAlert(DialogTag.CAPTURE_SAVE_MEMORY_ERROR_TAG.name(), R.string.ms_Failed);
            }
        }
        // A cancelled picker passes the progress dialog's own Dialog to its onCancel, so the save
        // dialog goes through its cancel handling instead of staying open.
        if (reqCode == this.requestCode && resultCode == Activity.RESULT_CANCELED) {
            progressDialog.onCancel(progressDialog.getDialog());
        }
    }

    /**
     * Inflates the layout, binds the controls, sets their icons and labels, and registers this
     * fragment for correction results and clicks. CorrectionService is initialised and its
     * listener set here so that the first correction, requested in onActivityCreated, reports to
     * onCorrectionFinished.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_capture_revise, container, false);
        if (null != view) {
            CorrectionService.ensureInitialized();
            /** 補正結果をこのクラスで受け取る */
            CorrectionService.listener = this;

            this.titleLayout = (LinearLayout) view.findViewById(R.id.set_revise_linear_title);
            this.titleImage = (ImageView) view.findViewById(R.id.set_revise_img_title);
            this.titleText = (TextView) view.findViewById(R.id.set_revise_text_title);
            this.brightnessOnPreview = (ImageView) view.findViewById(R.id.set_revise_img_brightness_on_preview);
            this.brightnessOffPreview = (ImageView) view.findViewById(R.id.set_revise_img_brightness_off_preview);
            this.rotateButton = (ImageView) view.findViewById(R.id.set_revise_img_rotate);
            this.correctionLayout = (LinearLayout) view.findViewById(R.id.captureRevise_Correction);
            this.correctionImage = (ImageView) view.findViewById(R.id.captureRevise_img_Correction);
            this.correctionText = (TextView) view.findViewById(R.id.captureRevise_txt_Correction);
            this.saveText = (TextView) view.findViewById(R.id.set_revise_img_save);
            this.waitLayout = (LinearLayout) view.findViewById(R.id.captureRevise_include_wait);

            // 画像補正バー：画像
            DisplayHelper.setDrawableIfPresent(this.titleImage, R.drawable.ic_arrow_left);
            // 回転ボタン
            DisplayHelper.setDrawableIfPresent(this.rotateButton, R.drawable.d_cap_imagecorrection_rotate_left);
            // 画像補正
            DisplayHelper.setDrawableIfPresent(this.correctionImage, R.drawable.d_cap_imagecorrection);

            // The bar shows the short label for the current mode, DOCUMENT at creation. Its
            // content description joins the gl_ImageCorrection string and that label with a comma,
            // so screen readers announce both.
            if (null != this.correctionText) {
                // 画像補正：文字列
                int resorceID = getCorrectionLabelResId(this.correctionMode.index);
                String correctionModeStr = AppState.appContext.getString(resorceID);
                this.correctionText.setText(correctionModeStr);
                this.correctionText.setContentDescription(
                        AppState.appContext.getString(R.string.gl_ImageCorrection)
                                + ","
                                + correctionModeStr);
            }

            // Sets preview visibility from correctionMode. DOCUMENT shows the corrected view here,
            // but onActivityCreated then shows the uncorrected one until the first result arrives.
            this.updateCorrectionIcon(this.correctionMode);

            if (null != this.saveText) {

                /**
                 * アプリ起動経路に応じて、ボタン表示文言を変更する。
                 */
                ExternalUriHandler uriHandler = ExternalUriHandler.getInstance();
                // Source type 4 labels the button Done, and any other source Next. onDialogDismiss and
                // onStoringFinished use the same test to decide where the saved file goes.
                if (4 == uriHandler.sourceType) {
                    // 完了
                    this.saveText.setText(AppState.appContext.getString(R.string.gl_Android_Done));
                    this.saveText.setContentDescription(AppState.appContext.getString(R.string.gl_Android_Done));
                } else {
                    // 次へ
                    this.saveText.setText(AppState.appContext.getString(R.string.gl_Next));
                    this.saveText.setContentDescription(AppState.appContext.getString(R.string.gl_Next));
                }
            }
            if (null != this.titleText) {
                this.titleText.setText(AppState.appContext.getString(R.string.gl_ImageCorrection));
            }
            // Only the title bar, rotate button, correction bar and save label use this fragment
            // as click handler; onClick tells them apart by view id.
            if (null != this.titleLayout) {
                this.titleLayout.setOnClickListener(this);
            }
            if (null != this.rotateButton) {
                this.rotateButton.setOnClickListener(this);
            }
            if (null != this.correctionLayout) {
                this.correctionLayout.setOnClickListener(this);
            }

            if (null != this.saveText) {
                this.saveText.setOnClickListener(this);
            }

        }
        // The wait layout is shown and dialogShowing blocks clicks and back until the correction
        // result task (ReviseDisplayTask or ReviseCorrectionTask) hides it through
        // setWaitLayoutVisible.
        if (null != this.waitLayout) {
            /** ダイアログ表示中フラグ ：ＯＮ */
            dialogShowing = true;
            this.waitLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Viewが破棄された時
     */
    @Override
    public void onDestroy() {
        // Releases every bitmap the screen holds: the two preview bitmaps made by
        // createPreviewBitmap, then offBitmap, onBitmap and the capture's own bitmap, and drops
        // the view references. offBitmap was taken from captureData.bitmap, so the isRecycled
        // checks keep that one Bitmap from being recycled twice.
        super.onDestroy();
        if (null != this.titleImage) {
            DisplayHelper.clearViewContent(this.titleImage);
        }
        if (null != this.rotateButton) {
            DisplayHelper.clearViewContent(this.rotateButton);
        }
        if (null != this.correctionImage) {
            DisplayHelper.clearViewContent(this.correctionImage);
        }
        if (null != this.brightnessOnPreview) {
            BitmapDrawable bdrawable = (BitmapDrawable) this.brightnessOnPreview.getDrawable();
            if (null != bdrawable) {
                Bitmap bitmap = bdrawable.getBitmap();
                if (null != bitmap && !bitmap.isRecycled()) {
                    try {
                        // A failure while recycling is logged and swallowed so the rest of the
                        // clean-up still runs.
                        bitmap.recycle();
                    } catch (Throwable e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
            this.brightnessOnPreview.setImageBitmap(null);

        }
        if (null != this.brightnessOffPreview) {
            BitmapDrawable bdrawable = (BitmapDrawable) this.brightnessOffPreview.getDrawable();
            if (null != bdrawable) {
                Bitmap bitmap = bdrawable.getBitmap();
                if (null != bitmap && !bitmap.isRecycled()) {
                    try {
                        bitmap.recycle();
                    } catch (Throwable e) {
                        AppLog.logThrowable(e);
                    }
                }
            }
            this.brightnessOffPreview.setImageBitmap(null);
        }
        if (null != this.waitLayout) {
            DisplayHelper.clearViewContent(this.waitLayout);
        }

        // With these fields null, setWaitLayoutVisible, onCorrectionFinished and the pre-draw
        // callbacks skip their view work if a late correction or save result arrives.
        this.titleImage = null;
        this.rotateButton = null;
        this.correctionImage = null;
        this.brightnessOnPreview = null;
        this.brightnessOffPreview = null;
        this.waitLayout = null;

        if (null != this.offBitmap && !this.offBitmap.isRecycled()) {
            this.offBitmap.recycle();
        }
        this.offBitmap = null;
        if (null != this.onBitmap && !this.onBitmap.isRecycled()) {
            this.onBitmap.recycle();
        }
        this.onBitmap = null;
        // A record stored by onBackPressed is a separate object, so recycling and clearing this
        // one leaves it untouched.
        if (null != captureData) {
            if (null != captureData.bitmap) {
                if (!captureData.bitmap.isRecycled()) {
                    captureData.bitmap.recycle();
                }
                captureData.bitmap = null;
            }
            captureData = null;
        }
    }

    /**
     * 　戻るの押下
     *
     * @see CNDEBaseFragment#onBackPressed()
     */
    @Override
    public boolean onBackPressed() {
        // Back is always consumed. It is ignored while dialogShowing is set, otherwise it leads to
        // the trapezoid setting screen when a capture is held, and with no capture it does
        // nothing.
        if (dialogShowing) {
            return true;
        }
        if (null != this.captureData) {
            // The new record repeats the geometry fields of the current one, carries originalPath,
            // and passes null as its second argument; the bitmap held here is recycled in
            // onDestroy.
            DisplayHelper.reviseCaptureData = new ReviseCaptureData(
                    this.captureData.name,
                    null,
                    this.captureData.mode,
                    this.captureData.selectState,
                    this.captureData.sourceWidth,
                    this.captureData.sourceHeight,
                    this.captureData.points,
                    this.captureData.edgeLines,
                    this.captureData.cornerLines,
                    this.captureData.fixedLines,
                    this.captureData.extraLines,
                    this.captureData.revisePoints,
                    this.originalPath
            );

            // 台形補正設定画面へ戻る。
            showAlert(FragmentNavigator.ScreenType.SET_CAPTURE_TRAPEZOID_REVISE_SETTING);
        }

        return true;
    }

    @Override
    public boolean markExitRequested() {
        // The exit flag and the release of CorrectionService happen together. A new instance of
        // this screen calls ensureInitialized in onCreateView before using the service again.
        exitRequested = true;
        /**
         * exitRequested と同じタイミングで補正サービスを解放する
         */
        CorrectionService.release();
        return true;
    }

    @Override
    public void onClick(View v) {
        AppLog.logAt(3, this, "onClick", null);

        /* 二重処理防止 */
        if (null == v || dialogShowing) {

            return;
        }

        // The title bar acts as back and is handled before dialogShowing is set, because
        // onBackPressed returns early while that flag is on.
        if (v.getId() == R.id.set_revise_linear_title) {

            this.onBackPressed();
            return;
        }

        /* ダイアログ表示中フラグ ON */
        dialogShowing = true;

        // The correction case returns without clearing dialogShowing; the list dialog's onResult
        // clears it when the dialog reports back. Rotate and save break out to the reset at the
        // end.
        switch (v.getId()) {
            case R.id.captureRevise_Correction:
                // 画像補正
                if (isAdded()
                        && null == getParentFragmentManager().findFragmentByTag(DialogTag.CAPTURE_REVISE_SETTING_TAG.name())) {

                    // 設定ダイアログ表示
                    CNDESetReviseDialogListener listener = new CNDESetReviseDialogListener();

                    // The dialog gets the full labels resolved to strings, preselects the current
                    // mode's index, and reports the chosen position to
                    // CNDESetReviseDialogListener.onResult.
                    List<Integer> labelIds = this.correctionListLabels;
                    ArrayList<String> labelList = new ArrayList<>();
                    for (Integer id : labelIds) {
                        labelList.add(AppState.appContext.getString(id));
                    }
                    ListDialogFragment dialog = ListDialogFragment.newInstance(
                            listener,
                            R.string.gl_CorrectionSettingList,
                            0x0,
                            R.string.gl_Android_Cancel,
                            labelList.toArray(new String[labelList.size()]),
                            this.correctionMode.index,
                            1);

                    dialog.show(getParentFragmentManager(),
                            DialogTag.CAPTURE_REVISE_SETTING_TAG.name());
                }
                return;

            // Each press moves the Exif orientation value one step through the cycle 1, 5, 2, 7
            // and back to 1, so four presses restore the start; any value outside the cycle is
            // left as it is. MediaFileUtils.getExifRotation turns it into the angle applyRotation
            // uses, and the same value goes to ReviseImageSaveTask, so the saved image follows the
            // preview.
            case R.id.set_revise_img_rotate:
                // 回転状態を次に進める
                switch (rotation) {
                    case 1:
                        rotation = 5;
                        break;
                    case 2:
                        rotation = 7;
                        break;
                    case 5:
                        rotation = 2;
                        break;
                    case 7:
                        rotation = 1;
                        break;
                    default:
                        break;
                }
                // Both previews are turned, so the hidden one already matches when the mode is
                // switched.
                applyRotation(brightnessOffPreview, rotation);
                applyRotation(brightnessOnPreview, rotation);
                break;

            case R.id.set_revise_img_save:
                // 保存ボタン
                compressionLevel = CompressionLevel.MEDIUM;
                if (isAdded()) {
                    // The tag lookup stops a second press from opening another progress dialog
                    // while one is up.
                    if (null == getParentFragmentManager().findFragmentByTag(DialogTag.CAPTURE_SAVE_TAG.name())) {
                        String message = AppState.appContext.getString(R.string.gl_Android_DuringConversion);
                        String positiveButtonstr = AppState.appContext.getString(R.string.gl_Android_Cancel);
                        CNDEStoringProgressDialogListener listener = new CNDEStoringProgressDialogListener();
                        ProgressDialogFragment fragment = new ProgressDialogFragment();
                        Bundle arg = new Bundle();
                        // The listener is passed in the argument bundle under "Listener"; saving
                        // starts from its onDialogShow.
                        arg.putParcelable("Listener", listener);
                        if (null != message) {
                            arg.putString("Message", message);
                        }
                        if (null != positiveButtonstr) {
                            arg.putString("NegativeButtonTitle", positiveButtonstr);
                        }
                        // setCancelable(false) stops back presses and outside touches from closing
                        // the dialog; the cancel string is passed as its NegativeButtonTitle.
                        arg.putInt("Max", 100);
                        arg.putBoolean("ProgressStyle", true);
                        fragment.setCancelable(false);
                        fragment.setArguments(arg);

                        // The dialog is kept in progressDialog so onStoringFinished,
                        // onActivityResult and the cancel handling can close it later.
                        progressDialog = fragment;
                        fragment.show(getParentFragmentManager(),
                                DialogTag.CAPTURE_SAVE_TAG.name());
                    }
                }
                break;
            default:
                return;
        }

        /* ダイアログ表示中フラグ OFF */
        dialogShowing = false;
    }

    /**
     * After a configuration change the previews get new sizes, so a pre-draw callback reapplies
     * the rotation matrix to each preview on every draw from then on.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != brightnessOffPreview) {

            brightnessOffPreview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    applyRotation(brightnessOffPreview, rotation);
                    return true;
                }
            });
        }
        if (null != brightnessOnPreview) {

            brightnessOnPreview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    applyRotation(brightnessOnPreview, rotation);
                    return true;
                }
            });
        }
    }

    /**
     * キャプチャーの保存アラートを表示する。
     *
     * @param message            ダイアログタグ。
     * @param methodRunMessageID メッセージのリソースID。
     */
    public final void showErrorAlert(String message, int methodRunMessageID) {

        // The first parameter serves as the dialog tag. When the fragment is detached or a dialog
        // with that tag is already up, no new one appears and dialogShowing is cleared instead. A
        // shown dialog reports OK to CNDECaptureTrapezoidReviseErrorAlertDialogListener, which
        // clears the flag.
        if (isAdded() && null == getParentFragmentManager().findFragmentByTag(message)) {
            MessageDialogFragment.newInstance(
                    new CNDECaptureTrapezoidReviseErrorAlertDialogListener(),
                    methodRunMessageID,
                    R.string.gl_Android_OK,
                    0,
                    true).show(getParentFragmentManager(), message);
        } else {
            /* ダイアログ表示中フラグ OFF */
            dialogShowing = false;
        }
    }

    /**
     * 画像を回転し、ImageViewに合わせて拡大縮小する。
     *
     * @param imageview  イメージView。
     * @param rotateType 回転タイプ。
     */
    public static void applyRotation(ImageView imageview, int rotateType) {
        // Builds the image matrix in two steps. First it moves the bitmap's centre to the origin,
        // rotates by the angle for the Exif value and moves it to the view's centre. Then, if the
        // rotated size differs from the view, it scales about the view centre by the smaller ratio
        // so the whole image fits. For a 1000x500 bitmap at 90 degrees in a 500x500 view, the
        // rotated size is 500x1000, the ratios are 1.0 and 0.5, and the scale is 0.5.
        if (null != imageview) {
            Matrix matrix = new Matrix();
            int rotate = MediaFileUtils.getExifRotation(rotateType);
            /* Viewの現在のサイズを取得 */
            if (imageview.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) imageview.getDrawable();
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (null != bitmap) {
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    int viewWidth = imageview.getWidth();
                    int viewHeight = imageview.getHeight();
                    matrix.postTranslate(-(bitmapWidth / 2),
                            -(bitmapHeight / 2));
                    matrix.postRotate(rotate);
                    matrix.postTranslate((viewWidth / 2),
                            (viewHeight / 2));
                    imageview.setImageMatrix(matrix);
                    // View内に収まるように表示
                    if (imageview.getDrawable() instanceof BitmapDrawable) {
                        BitmapDrawable fitBitmapDrawable = (BitmapDrawable) imageview.getDrawable();
                        Bitmap fitBitmap = fitBitmapDrawable.getBitmap();
                        if (null != fitBitmap) {
                            int fitViewWidth = imageview.getWidth();
                            int fitViewHeight = imageview.getHeight();
                            int fitBitmapWidth = fitBitmap.getWidth();
                            int fitBitmapHeight = fitBitmap.getHeight();

                            if (rotate ==  90 || rotate == 270) {
                                fitBitmapWidth = fitBitmap.getHeight();
                                fitBitmapHeight = fitBitmap.getWidth();
                            }

                            // Scaling is skipped when the rotated size already equals the view
                            // size on both sides, or when the view has no size yet (width and
                            // height 0), which keeps the scale from being computed as 0.
                            if (fitBitmapWidth > 0
                                    && fitBitmapHeight > 0
                                    && ((fitViewWidth > 0 && fitBitmapWidth != fitViewWidth)
                                        || (fitViewHeight > 0 && fitBitmapHeight != fitViewHeight))) {
                                // fitMatrix is the matrix just set above, so the fit scale is
                                // applied on top of the rotation and centring.
                                Matrix fitMatrix = imageview.getImageMatrix();
                                float scaleX = (float) fitViewWidth / fitBitmapWidth;
                                float scaleY = (float) fitViewHeight / fitBitmapHeight;
                                float scale = Math.min(scaleX, scaleY);
                                int transX = fitViewWidth / 2;
                                int transY = fitViewHeight / 2;

                                // 拡大縮小時のImageView中心への移動
                                fitMatrix.postTranslate(-transX, -transY);
                                // 拡大縮小
                                fitMatrix.postScale(scale, scale);
                                // ImageView中心への移動を取り消す
                                fitMatrix.postTranslate(transX, transY);
                                imageview.setImageMatrix(fitMatrix);
                            }
                        }
                    }
                }
            }
            imageview.invalidate();
        }
    }

    /**
     * インジケーターを表示・非表示する。
     *
     * @param f       対象のフラグメント。
     * @param visible 表示／非表示のフラグ。
     */
    public static void setWaitLayoutVisible(CNDECaptureReviseFragment f, int visible) {

        // Keeps dialogShowing equal to whether the wait layout is visible, so the spinner and the
        // click guard switch together. It is called with VISIBLE before each mode correction and
        // INVISIBLE from onCorrectionFinished. Once onDestroy has dropped the layout, the call
        // changes nothing, the flag included.
        if (null != f.waitLayout) {
            /* ダイアログ表示中フラグ */
            f.dialogShowing = (visible == View.VISIBLE);
            f.waitLayout.setVisibility(visible);
        }
    }

    /**
     * アラートダイアログを表示する。
     *
     * @param fragment 対象のフラグメント。
     * @param tag      ダイアログタグ。
     * @param message  メッセージ。
     */
    public static void showAlert(CNDECaptureReviseFragment fragment, DialogTag tag, String message) {
        // Does nothing when the fragment is detached or a dialog with this tag is up. OK goes to
        // CNDEAlertDialogListener, which moves to the top screen for every tag except the
        // correction-skip one.
        if (fragment.isAdded() && null == fragment.getParentFragmentManager().findFragmentByTag(tag.name())) {
            MessageDialogFragment.newInstanceWithMessage(
                    fragment.new CNDEAlertDialogListener(),
                    message,
                    AppState.appContext.getString(R.string.gl_Android_OK),
                    null).show(fragment.getParentFragmentManager(), tag.name());
        }
    }

    /**
     * 補正方式選択肢表示処理。<br>
     *
     * @param index 選択肢のindex
     * @return 選択肢の文字列リソースID
     */
    public final int getCorrectionLabelResId(int index) {
        // Returns the bar label at index when the list has that many entries; an index of 4 or
        // more falls back to gl_CorrectionSettingList_Document. For example, index 2 gives
        // gl_CorrectionSetting_Whiteboard_2 and index 3 gives gl_CorrectionSetting_None.
        int resorceID = R.string.gl_CorrectionSettingList_Document; // default

        if (correctionLabels.size() > 0 && correctionLabels.size() > index) {
            resorceID = correctionLabels.get(index);
        }
        return resorceID;
    }

    /**
     * 補正アイコン更新。<br>
     *
     * @param correctionType 補正方式
     */
    public final void updateCorrectionIcon(CorrectionMode correctionType) {
        // Records the mode and swaps which preview is visible: OFF shows the uncorrected image and
        // every other mode shows the corrected one. If any of the three views is missing, only the
        // mode is recorded.
        this.correctionMode = correctionType;
        if (null != this.correctionLayout && null != this.brightnessOnPreview && null != this.brightnessOffPreview) {
            if (correctionType == CorrectionMode.OFF) {
                this.brightnessOnPreview.setVisibility(View.INVISIBLE);
                this.brightnessOffPreview.setVisibility(View.VISIBLE);
            } else {
                this.brightnessOnPreview.setVisibility(View.VISIBLE);
                this.brightnessOffPreview.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 補正方式列挙型
     */
    public enum CorrectionMode {

        // 0.書類
        DOCUMENT(0),
        // 1.ﾎﾜｲﾄﾎﾞｰﾄﾞ_1
        WHITE_BOARD_1(1),
        // 2.ﾎﾜｲﾄﾎﾞｰﾄﾞ_2
        WHITE_BOARD_2(2),
        // 3.なし
        OFF(3);

        /**
         * index matches the position in correctionListLabels and correctionLabels and the selIndex
         * the list dialog returns, so the enum order must follow those lists.
         */
        CorrectionMode(int idx) {
            this.index = idx;
        }

        /**
         * 列挙値
         */
        public int index;
    }

    /**
     * 補正方式選択ダイアログのリスナー
     */
    public class CNDESetReviseDialogListener extends CNDEBundlePercerableUnit
            implements ListDialogFragment.ListDialogListener {

        /**
         * コンストラクタ。
         */
        public CNDESetReviseDialogListener() {
        }

        @Override
        public void onShown(String tag, AlertDialog dialog) {
        }

        /**
         * ページ選択肢の変更通知。
         *
         * @param tag      ダイアログタグ名
         * @param itemType アイテムタイプ
         * @param selIndex 選択肢のindex
         */
        @Override
        public void onResult(String tag, int itemType, int selIndex) {
            // itemType 2 skips the selection and only clears dialogShowing. Otherwise selIndex is
            // mapped to a mode, and any value outside 0 to 3 is treated as DOCUMENT.
            if (2 != itemType) {
                // 選択肢処理
                CorrectionMode selectedCorrectionMode = CorrectionMode.DOCUMENT;

                switch (selIndex) {
                    case 0:
                        selectedCorrectionMode = CorrectionMode.DOCUMENT;
                        break;
                    case 1:
                        selectedCorrectionMode = CorrectionMode.WHITE_BOARD_1;
                        break;
                    case 2:
                        selectedCorrectionMode = CorrectionMode.WHITE_BOARD_2;
                        break;
                    case 3:
                        selectedCorrectionMode = CorrectionMode.OFF;
                        break;
                    default:
                        break;
                }

                // 補正方式が変わった場合のみ更新
                if (CNDECaptureReviseFragment.this.correctionMode != selectedCorrectionMode) {
                    int correctionTextId = CNDECaptureReviseFragment.this.getCorrectionLabelResId(selIndex);
                    if (null != CNDECaptureReviseFragment.this.correctionText) {
                        String correctionModeStr = AppState.appContext.getString(correctionTextId);
                        CNDECaptureReviseFragment.this.correctionText.setText(correctionModeStr);
                        CNDECaptureReviseFragment.this.correctionText.setContentDescription(
                                AppState.appContext.getString(R.string.gl_ImageCorrection)
                                        + ","
                                        + correctionModeStr);
                    }

                    // A new correction runs only for a mode other than OFF that differs from
                    // savedCorrectionMode, the last mode whose result was shown. Otherwise the
                    // previews are just swapped and the corrected preview already in place is
                    // reused. For example, after WHITE_BOARD_1 has been applied, choosing OFF and
                    // then WHITE_BOARD_1 again swaps the views twice without recomputing.
                    if (selectedCorrectionMode != CorrectionMode.OFF
                            && selectedCorrectionMode != CNDECaptureReviseFragment.this.savedCorrectionMode) {

                        // 画像補正処理
                        CNDECaptureReviseFragment.this.correctionMode = selectedCorrectionMode;

                        setWaitLayoutVisible(CNDECaptureReviseFragment.this, View.VISIBLE);
                        // Every mode is corrected from offBitmap, the uncorrected capture, so
                        // corrections do not build on one another.
                        if (selectedCorrectionMode == CorrectionMode.DOCUMENT) {
                            CorrectionService.correctBrightness(CNDECaptureReviseFragment.this.offBitmap,
                                    ContentType.DOCUMENT);
                        } else if (selectedCorrectionMode == CorrectionMode.WHITE_BOARD_1) {
                            CorrectionService.correctBrightness(CNDECaptureReviseFragment.this.offBitmap,
                                    ContentType.WHITE_BOARD_1);
                        } else if (selectedCorrectionMode == CorrectionMode.WHITE_BOARD_2) {
                            CorrectionService.correctBrightness(CNDECaptureReviseFragment.this.offBitmap,
                                    ContentType.WHITE_BOARD_2);
                        }
                    } else {
                        // 画像補正なしの場合も補正アイコンを入れ替える。
                        CNDECaptureReviseFragment.this.updateCorrectionIcon(selectedCorrectionMode);
                    }
                }
            }

            /* ダイアログ表示中フラグ OFF */
            CNDECaptureReviseFragment.this.dialogShowing = false;
        }
    }

    /**
     * 画像保存用プログレスダイアログのリスナー
     */
    public class CNDEStoringProgressDialogListener extends CNDEBundlePercerableUnit
            implements ProgressDialogFragment.Listener {

        /** 画像保存タスク */
        public ReviseImageSaveTask captureTask = null;

        public CNDEStoringProgressDialogListener() {
        }

        /**
         * Saving starts once the progress dialog is showing. The source is onBitmap for any
         * corrected mode and offBitmap for OFF, and it stays null if the matching preview view is
         * gone. The task also gets the current rotation and the JPEG quality, and reports to this
         * fragment's onStoringFinished.
         */
        @Override
        public void onDialogShow(String tag, AlertDialog dialog) {
            Bitmap bitmap = null;
            if (CorrectionMode.OFF == correctionMode) {
                if (null != brightnessOffPreview) {
                    bitmap = offBitmap;
                    if (null == bitmap) {
                        bitmap = null;
                    }
                }
            } else {
                if (null != brightnessOnPreview) {
                    bitmap = onBitmap;
                    if (null == bitmap) {
                        bitmap = null;
                    }
                }
            }
            this.captureTask = new ReviseImageSaveTask(bitmap, rotation, compressionLevel.quality);
            this.captureTask.listener = CNDECaptureReviseFragment.this;
            // The key "CaptureSaveBitmap" is the same one onDialogCancel passes to
            // TaskExecutor.cancel.
            TaskExecutor.submit("CaptureSaveBitmap", this.captureTask);
        }

        @Override
        public void onDialogDismiss(String tag, int arg1) {
            // The task's listener is cleared first so it no longer refers to this fragment once
            // the dialog is gone.
            if (null != this.captureTask) {
                this.captureTask.listener = null;
                this.captureTask = null;
            }
            // Unless arg1 is 2 and as long as the base listener is set, the PDF at outputPath is
            // queued as a PdfDocument in AppState.pendingTasks and the captureRunning block is
            // lifted. Then the flow either returns to the calling app (source type 4) or clears
            // SharedDocumentCache and opens the top screen.
            if (arg1 != 2) {
                FileHolder fileHolder = new FileHolder();
                if (null != CNDECaptureReviseFragment.this.listener) {
                    String path = outputPath;
                    if (null != path) {
                        AppLog.logAt(3, fileHolder, "createCaptureImageDocument", null);
                        boolean created = false;
                        try {
                            File file = new File(path);
                            // The path must name an existing file or directory; otherwise nothing
                            // is queued and the screen stays where it is.
                            if (file.isDirectory() || file.isFile()) {
                                fileHolder.file = file;
                                PdfDocument entry = new PdfDocument(file);
                                ArrayList<DocumentBase<?>> files = new ArrayList<>(1);
                                files.add(entry);
                                AppState.pendingTasks = files;
                                created = true;
                            }
                        } catch (NullPointerException e) {
                            AppLog.logThrowable(e);
                        }
                        if (created) {
                            // 編集ブロックを外す。
                            BlockKeys.removeBlockKey("captureRunning");

                            ExternalUriHandler uriHandler = ExternalUriHandler.getInstance();
                            if (4 == uriHandler.sourceType) {
                                // 連携元アプリ起動
                                if (DisplayHelper.launchSourceApp(1)) {
                                    // 画面を閉じる。
                                    finishActivity();
                                } else {
                                    CNDECaptureReviseFragment.showAlert(CNDECaptureReviseFragment.this,
                                            DialogTag.ALERT_CAN_NOT_OPEN_COOPERATION_APP_TAG,
                                            getString(R.string.ms_Android_CanNotOpenCooperationApp));
                                }
                            } else {
                                SharedDocumentCache.clear();

                                // トップ画面に遷移する。
                                FragmentNavigator.instance.switchFragment(FragmentNavigator.ScreenType.TOP001_TOP, null, null);
                            }
                        }
                    }
                }
            }
        }

        /**
         * ダイアログキャンセル処理。<br>
         *
         * @param tag ダイアログタグ
         */
        @Override
        public void onDialogCancel(String tag) {
            /* ダイアログ表示中フラグ OFF */
            CNDECaptureReviseFragment.this.dialogShowing = false;

            if (!tag.equals(DialogTag.CAPTURE_SAVE_TAG.name())) {
                if (null != this.captureTask) {
                    this.captureTask.listener = null;
                    this.captureTask = null;
                }
                TaskExecutor.cancel("CaptureSaveBitmap", false);
                if (null != pdfCreator) {
                    pdfCreator.cancel(true);
                    pdfCreator = null;
                }
            }
            // Whatever the tag, the save task is detached and cancelled and any PDF in progress is
            // cancelled and dropped. With pdfCreator null, createPdfFile finds no creator at its
            // close step and skips closeDocument.
            if (null != this.captureTask) {
                this.captureTask.listener = null;
                this.captureTask = null;
            }
            TaskExecutor.cancel("CaptureSaveBitmap", false);
            if (null != pdfCreator) {
                pdfCreator.cancel(true);
                pdfCreator = null;
            }
            // The progress dialog is then closed through its onDismiss with its own Dialog.
            if (null != progressDialog) {
                progressDialog.onDismiss(progressDialog.getDialog());
            }
        }
    }

    /**
     * アラートダイアログのリスナー
     */
    public class CNDEAlertDialogListener extends CNDEBundlePercerableUnit
            implements MessageDialogFragment.MessageDialogListener {

        /**
         * コンストラクタ。
         */
        public CNDEAlertDialogListener() {
        }

        @Override
        public void onShown(String tag, AlertDialog dialog) {
        }

        /**
         * 「OK」ボタン押下処理。<br>
         * <ul>
         * <li>TOP001に遷移します。</li>
         * </ul>
         *
         * @param tag         ダイアログタグ
         * @param selectIndex 選択肢のindex
         */
        @Override
        public void onResult(String tag, int selectIndex) {
            // 補正スキップ確認以外の場合はトップ画面へ遷移する
            if (!(null != tag && tag.equals(DialogTag.CAPTURE_CORRECTION_SKIP_TAG.name()))) {
                CNDECaptureReviseFragment.this.showAlert(FragmentNavigator.ScreenType.TOP001_TOP);
            }
        }
    }

    /**
     * 画像保存エラーダイアログのリスナー
     */
    public class CNDECaptureTrapezoidReviseErrorAlertDialogListener extends CNDEBundlePercerableUnit
            implements MessageDialogFragment.MessageDialogListener {

        /**
         * コンストラクタ。
         */
        public CNDECaptureTrapezoidReviseErrorAlertDialogListener() {
        }

        @Override
        public void onShown(String tag, AlertDialog dialog) {
        }

        /**
         * 画像保存アラートの「OK」ボタン押下処理。<br>
         *
         * @param tag         ダイアログタグ
         * @param selectIndex 選択肢のindex
         */
        @Override
        public void onResult(String tag, int selectIndex) {
            // Only the two save-error tags lead anywhere. Temporary files are cleared, then the
            // flow returns to the calling app for source type 4 or goes to the top screen
            // otherwise. Every tag clears dialogShowing.
            if ((null != tag && tag.equals(DialogTag.CAPTURE_SAVE_ERROR_TAG.name()))
                    || (null != tag && tag.equals(DialogTag.CAPTURE_SAVE_MEMORY_ERROR_TAG.name()))) {
                // 一時ファイルを削除する。
                StorageDirs.clearFiles(8, true);
                ExternalUriHandler uriHandler = ExternalUriHandler.getInstance();
                if (4 == uriHandler.sourceType) {
                    // 連携元アプリ起動
                    if (DisplayHelper.launchSourceApp(2)) {
                        // 画面を閉じる。
                        finishActivity();
                    } else {
                        CNDECaptureReviseFragment.showAlert(CNDECaptureReviseFragment.this, DialogTag.ALERT_CAN_NOT_OPEN_COOPERATION_APP_TAG, getString(R.string.ms_Android_CanNotOpenCooperationApp));
                    }
                } else {
                    // トップ画面へ遷移する。
                    FragmentNavigator.instance.switchFragment(FragmentNavigator.ScreenType.TOP001_TOP, null, null);
                }
            }

            /* ダイアログ表示中フラグ OFF */
            CNDECaptureReviseFragment.this.dialogShowing = false;
        }
    }

    /**
     * Makes the bitmap for a preview view: a copy when the bitmap already has the target size,
     * otherwise a scaled bitmap from CNMLUtil.createAffineBitmap. The target is the view size,
     * except that a bitmap whose longer side fits the view gets a square of that side. Returns
     * null when either argument is null or the bitmap has a zero side.
     */
    public static Bitmap createPreviewBitmap(ImageView imageview, Bitmap bitmap) {
        Bitmap out = null;

        if (null != imageview && null != bitmap) {
            int width = imageview.getWidth();
            int height = imageview.getHeight();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int maxWidth = width;
            int maxHeight = height;

            if (bitmapWidth > 0 && bitmapHeight > 0) {
                if (bitmapWidth >= bitmapHeight) {
                    if (bitmapWidth <= width) {
                        maxWidth = bitmapWidth;
                        maxHeight = maxWidth;
                    }
                } else {
                    if (bitmapHeight <= height) {
                        maxWidth = bitmapHeight;
                        maxHeight = maxWidth;
                    }
                }
                // The copy path is taken when the bitmap already equals the target, or when the
                // view has no size yet. A 4000x3000 bitmap in an unmeasured 0x0 view is copied at
                // full size. In a 1080x800 view the target stays 1080x800 and the scale is
                // min(0.27, 0.2667), about 0.267.
                if ((maxWidth <= 0 || bitmapWidth == maxWidth)
                        && (maxHeight <= 0 || bitmapHeight == maxHeight)) {
                    // After an OutOfMemoryError the copy is retried following a garbage
                    // collection. With i starting at 2 the copy is tried four times, and the
                    // fourth failure is rethrown.
                    int i = 2;
                    while (true) {
                        try {
                            out = bitmap.copy(bitmap.getConfig(), true);
                            return out;
                        } catch (OutOfMemoryError e) {
                            if (i < 0) {
                                throw e;
                            } else {
                                AppLog.logThrowable(e);
                                System.gc();
                                i--;
                            }
                        }
                    }
                } else {
                    // The matrix scales about the centre of the target box; createAffineBitmap
                    // gets the full source rectangle together with this matrix.
                    Matrix matrix = new Matrix();
                    float scaleX = (float) maxWidth / bitmapWidth;
                    float scaleY = (float) maxHeight / bitmapHeight;
                    float scale = Math.min(scaleX, scaleY);
                    int transX = maxWidth / 2;
                    int transY = maxHeight / 2;

                    // 拡大縮小時のImageView中心への移動
                    matrix.postTranslate(-transX, -transY);
                    // 拡大縮小
                    matrix.postScale(scale, scale);
                    // ImageView中心への移動を取り消す
                    matrix.postTranslate(transX, transY);
                    out = CNMLUtil.createAffineBitmap(bitmap,
                                                            0, 0,
                                                            bitmapWidth, bitmapHeight,
                                                            matrix,
                                                            true,
                                                            true);
                }
            }
        }

        return out;
    }

    /**
     * 画像補正の完了通知。
     */
    @Override
    public void onCorrectionFinished(Bitmap bitmap) {
        // Receives the corrected bitmap from CorrectionService. The result is dropped when either
        // preview is gone or the bitmap is null, and the wait layout is still hidden. If
        // correctionMode is OFF by the time the result arrives, onBitmap is cleared instead of
        // showing it.
        if (null != brightnessOffPreview && null != brightnessOnPreview && null != bitmap) {
            if (correctionMode != CorrectionMode.OFF) {
                // onBitmap keeps the full-size result for saving; only the scaled copy from
                // createPreviewBitmap goes into the view.
                onBitmap = bitmap;
                Bitmap previewBitmap = createPreviewBitmap(brightnessOnPreview, onBitmap);

                // The corrected preview is swapped in while either preview is showing.
                // Only then is the applied mode recorded in savedCorrectionMode.
                if (brightnessOffPreview.getVisibility() == View.VISIBLE
                        || brightnessOnPreview.getVisibility() == View.VISIBLE) {

                    brightnessOnPreview.setImageBitmap(previewBitmap);

                    // 回転をかけてから表示
                    applyRotation(brightnessOnPreview, rotation);

                    brightnessOffPreview.setVisibility(View.INVISIBLE);
                    brightnessOnPreview.setVisibility(View.VISIBLE);

                    // 設定中の補正方式
                    savedCorrectionMode = correctionMode;
                }

            } else {
                //補正なし
                onBitmap = null;
            }
        }
        // The wait layout is hidden in every case, which also clears dialogShowing.
        setWaitLayoutVisible(CNDECaptureReviseFragment.this, View.INVISIBLE);
    }

    /**
     * 画像保存の完了通知。保存した画像からPDFを作成する。
     */
    @Override
    public void onStoringFinished(ReviseImageSaveTask task, int result, String tempPath, int width, int height) {
        // Turns the save task's result into a PDF or an alert. Result 0 leads to the PDF step with
        // tempPath. Results 4 and 1 pick the not-enough-space and memory-allocation alerts, and
        // any other value returns with no alert and the progress dialog left as it is.
        int pdfResult = 1;
        String alert;
        int message;

        if (result == 0) {
            ExternalUriHandler uriHandler = ExternalUriHandler.getInstance();
            // For source type 4 the PDF is written to originalPath once its parent directories
            // exist; if the parent is null or cannot be made, outputPath becomes null. Other
            // sources get a fresh path from FileUtils.createUniqueFilePath based on originalPath.
            if (4 == uriHandler.sourceType) {
                outputPath = originalPath;
                boolean outputSuccess = false;
                try {
                    File dir = (new File(originalPath)).getParentFile();
                    if (dir != null) {
                        dir.mkdirs();
                        if (dir.exists()) {
                            outputSuccess = true;
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                if (!outputSuccess) {
                    outputPath = null;
                }

            } else {
                outputPath = FileUtils.createUniqueFilePath(originalPath);
            }
            // If outputPath or tempPath is null the PDF step is skipped, and pdfResult keeps its
            // initial 1, which leads to the generic failure alert.
            if (null != outputPath && null != tempPath) {
                // The progress dialog is dismissed and PropertiesEvent posted whenever the PDF step
                // ran, before its result is checked. A failed PDF therefore still raises the event
                // and is then followed by an alert.
                pdfResult = createPdfFile(tempPath, width, height);
                // This runs on the save task's thread; the dialogs are handled on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                });
                EventBus eventBus = (EventBus) AppState.primaryConfig;
                if (null != eventBus) {
                    eventBus.dispatchEvent(new PropertiesEvent(this, this.outputPath, null));
                }
            }
            // pdfResult 0 needs no alert. A result of 4 selects the not-enough-space alert, and
            // any other code, including 1 and 7 from convertPdfError, selects the generic failure.
            if (pdfResult == 0) {
                return;
            }
            if (pdfResult != 4) {
                message = R.string.ms_Failed;
                alert = DialogTag.CAPTURE_SAVE_MEMORY_ERROR_TAG.name();
            } else {
                // 容量不足
                alert = DialogTag.CAPTURE_SAVE_ERROR_TAG.name();
                message = R.string.ms_Android_NotEnoughSpace_Process;
            }
        } else if (result != 4) {
            if (result != 1) {
                return;
            }
            // メモリ確保失敗
            alert = DialogTag.CAPTURE_SAVE_MEMORY_ERROR_TAG.name();
            message = R.string.ms_Android_FailMemoryAllocate_Process;
        } else {
            // 容量不足
            alert = DialogTag.CAPTURE_SAVE_ERROR_TAG.name();
            message = R.string.ms_Android_NotEnoughSpace_Process;
        }

        // キャプチャーの保存アラートを表示する。
        final String alertTag = alert;
        final int messageId = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                showErrorAlert(alertTag, messageId);
            }
        });
    }

    /**
     * PDFファイルを作成する。
     *
     * @param originPath  　保存元ファイルパス。
     * @param srcWidth    　画像の幅
     * @param srcHeight   　画像の高さ
     * @return 変換後の結果コード
     */
    private int createPdfFile(String originPath, int srcWidth, int srcHeight) {
        // Builds a one-page PDF at outputPath from the image file at originPath in three steps
        // (open, add page, close) and stops at the first failing step. Each library error passes
        // through convertPdfError, so the caller gets 0 on success and a small result code
        // otherwise. pdfCreator stays in the field meanwhile so onDialogCancel can cancel it; on a
        // failure it is cancelled and cleared, and after closing it is cleared too.
        int openResult = 1;
        int error;

        if (null != outputPath) {
            pdfCreator = new CNMLPDFCreator();

            ServiceInfo serviceInfo = new ServiceInfo();
            String cameraPrintSettings = AppState.appContext.getString(R.string.gl_AppNameLong);

            // outputPath goes in as the key of the ServiceInfo handed to openDocument.
            serviceInfo.serviceKey = outputPath;
            serviceInfo.serviceLabel = "Example Vendor";
            serviceInfo.serviceUrl = cameraPrintSettings;

            error = pdfCreator.openDocument(serviceInfo, true);
            if (error != 0) {
                pdfCreator.cancel(true);
                pdfCreator = null;
            }

            // With outputPath null, openResult stays 1, the later steps are skipped, and 1 is
            // returned.
            openResult = convertPdfError(error);
        }
        int imageSaveResult = 0;
        if (openResult == 0) {
            if (null != pdfCreator) {
                PageSettings pageData = new PageSettings();
                pageData.colorType = 0;
                pageData.filePath = originPath;
                pageData.jpegType = 0;
                pageData.rotation = 0;
                pageData.dpi = 72;
                String pageSize;
                // Paper follows the capture's mode. AUTO picks Letter when
                // CNMLLocale.getDestinationType returns 1 for the default locale's country and A4
                // otherwise, AB gives A4, LETTER gives Letter, and any other mode or a missing
                // capture gives A4.
                if (null != captureData && null != captureData.mode && PaperSize.AUTO == captureData.mode) {
                    String country = Locale.getDefault().getCountry();
                    if (CNMLLocale.getDestinationType(country) == 1) {
                        pageSize = "SIZE_LETTER_PORTRAIT";
                    } else {
                        pageSize = "SIZE_A4_PORTRAIT";
                    }
                } else if (null != captureData && null != captureData.mode && captureData.mode == PaperSize.AB) {
                    pageSize = "SIZE_A4_PORTRAIT";
                } else if (null != captureData && null != captureData.mode && captureData.mode == PaperSize.LETTER) {
                    pageSize = "SIZE_LETTER_PORTRAIT";
                } else {
                    pageSize = "SIZE_A4_PORTRAIT";
                }

                // An image wider than it is tall turns the page to landscape, while a square image
                // stays portrait. For a 3000x2000 image in A4 mode the page becomes
                // SIZE_A4_LANDSCAPE.
                if (srcHeight < srcWidth) {
                    if ("SIZE_A4_PORTRAIT".equals(pageSize)) {
                        pageSize = "SIZE_A4_LANDSCAPE";
                    } else {
                        pageSize = "SIZE_LETTER_LANDSCAPE";
                    }
                }

                // Sizes are in PDF points, 72 per inch: Letter is 8.5 by 11 inches, 612 by 792,
                // and A4 is 210 by 297 mm, about 595.28 by 841.89.
                switch (pageSize) {
                    case "SIZE_LETTER_PORTRAIT":
                        // Letter
                        pageData.pageWidth = 612d;
                        pageData.pageHeight = 792d;
                        break;
                    case "SIZE_A4_LANDSCAPE":
                        // A4（横）
                        pageData.pageWidth = 841.8897637795276d;
                        pageData.pageHeight = 595.2755905511812d;
                        break;
                    case "SIZE_LETTER_LANDSCAPE":
                        // Letter（横）
                        pageData.pageWidth = 792d;
                        pageData.pageHeight = 612d;
                        break;
                    default:
                        // A4
                        pageData.pageWidth = 595.2755905511812d;
                        pageData.pageHeight = 841.8897637795276d;
                        break;
                }
                error = pdfCreator.addPage(pageData, true);
                if (error != 0) {
                    pdfCreator.cancel(true);
                    pdfCreator = null;
                }
                imageSaveResult = convertPdfError(error);

            }
        } else {
            imageSaveResult = openResult;
        }
        // closeDocument's raw result becomes imageSaveResult and is converted on return;
        // pdfCreator is cleared after closing whether or not a creator was still there.
        if (imageSaveResult == 0) {
            CNMLPDFCreator creator = pdfCreator;
            if (null != creator) {
                imageSaveResult = creator.closeDocument(true);
            }

            pdfCreator = null;
        }
        return convertPdfError(imageSaveResult);
    }

    /**
     * PDFエラー種類変換
     *
     * @param errCode エラーコード
     * @return 変換後の結果コード
     */
    public static int convertPdfError(int errCode) {
        // Maps three library error codes to the result codes 1, 7 and 4 that onStoringFinished
        // checks, where 4 is reported as not enough space. Every other value, 0 included, passes
        // through unchanged.
        int error = errCode;

        switch (errCode) {
            case 33956096:
                error = 1;
                break;
            case 33960195:
                error = 7;
                break;
            case 33960199:
                error = 4;
                break;
            default:
                break;
        }

        return error;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * ProgressDialogをキャンセルする。
     */
    public final void cancelProgressDialog() {
        // Used on the error path. Dialog.cancel runs the dialog's cancel handling before closing
        // it, and clearing the field makes any later cancel or dismiss call do nothing.
        if (null != this.progressDialog) {
            Dialog dialog = this.progressDialog.getDialog();
            if (null != dialog) {
                dialog.cancel();
            }
            this.progressDialog = null;
        }
    }

    /**
     * ProgressDialogを閉じる。
     */
    public final void dismissProgressDialog() {
        // Used once the copy or PDF step has run. It closes the dialog without its cancel handling
        // and clears the field, so repeated calls do nothing.
        if (null != this.progressDialog) {
            Dialog dialog = this.progressDialog.getDialog();
            if (null != dialog) {
                dialog.dismiss();
            }
            this.progressDialog = null;
        }
    }

}
