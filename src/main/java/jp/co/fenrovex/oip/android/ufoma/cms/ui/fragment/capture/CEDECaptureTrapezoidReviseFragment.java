/*
 * Lets the user adjust a four-corner region on a captured photo and then starts a perspective
 * correction on it. After the views are bound, onActivityCreated takes the photo path from the
 * arguments or from DisplayHelper.reviseCaptureData, decodes and rotates the photo, schedules a
 * view-sized preview on pre-draw, and submits a quad-and-line detection task whose future is kept
 * in CorrectionService.pendingTasks under its key. The CNMLGSTFigureView draws the quad, and
 * applySelectState switches it between the stored points and a rectangle over the whole image. The
 * Next button either submits a correction task through the same CorrectionService holder or, for
 * an untouched full-image rectangle, saves the state and opens the revise settings screen. The
 * inherited dialogShowing flag, also raised by the wait overlay, blocks clicks and back presses
 * while it is set.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture;

import app.image.ImageUtils;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.runtime.AppState;
import app.dialog.fragment.ListDialogFragment;
import app.dialog.fragment.MessageDialogFragment;
import app.dialog.base.DialogTag;
import app.device.capability.DisplayHelper;
import app.ui.fragment.FragmentNavigator;
import app.capture.revise.ReviseCaptureData;
import app.scan.correction.CorrectionHolder;
import app.scan.correction.CorrectionService;
import app.scan.correction.quad.Line;
import app.scan.correction.quad.Quad;
import app.scan.types.PaperSize;
import app.log.AppLog;
import app.cache.MediaFileUtils;
import app.cache.task.TaskExecutor;

import com.ntware.mobile.uniFLOWOnline.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;
import jp.co.fenrovex.android.cnml.gst.operation.CNMLGSTCorrectPerspectiveOperation;
import jp.co.fenrovex.android.cnml.gst.operation.CNMLGSTDetectQuadAndLinesOperation;
import jp.co.fenrovex.oip.android.ufoma.cms.capture.CNMLGSTFigureView;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.dialog.base.CNDEBundlePercerableUnit;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.base.CNDEBaseFragment;

/**
 * Registers itself in onCreateView as CorrectionService.observer and handler and as the tracker
 * view's receiver, so service results and tracker events come back to this instance.
 */
public class CEDECaptureTrapezoidReviseFragment
        extends CNDEBaseFragment
        implements View.OnClickListener,
        CorrectionService.Handler2,
        CorrectionService.Observer,
        CNMLGSTFigureView.Receiver {
    public ImageView titleIcon;

    public ImageView previewImage;

    public ImageView areaSelectButton;

    public ImageView reselectButton;

    public TextView aspectText;

    public TextView nextText;

    public LinearLayout waitLayout;

    /**
     * String resource ids of the aspect choices, filled in onCreateView in the order Auto, A4,
     * Letter; the list position is the same index that paperSizeIndex returns and the aspect
     * dialog reports, so the two must stay in step.
     */
    public final ArrayList<Integer> aspectOptions = new ArrayList<>();

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final android.os.Handler mainHandler = new android.os.Handler(
            Looper.getMainLooper());

    /**
     * ALL_SELECT shows the quad built from points together with the area-select button; RESELECT
     * shows a rectangle over the whole source image together with the reselect button.
     */
    public enum SelectState {
        ALL_SELECT, RESELECT
    }

    /**
     * Paper size passed to the correction task; AUTO until changed by the aspect dialog or
     * restored from reviseCaptureData.
     */
    public PaperSize paperSize = PaperSize.AUTO;

    /**
     * Path of the captured photo that is decoded for detection, preview and correction; when it is
     * null nothing is decoded and onActivityCreated hides the wait overlay.
     */
    public String firstPath = null;

    /**
     * Carried unchanged into reviseCaptureData and into the bundle built in onBackPressed; nothing
     * else here reads it.
     */
    public String secondPath = null;

    /**
     * Size in pixels of the decoded photo after EXIF rotation; quad corners use the same space, so
     * the RESELECT rectangle spans 0,0 to sourceWidth,sourceHeight.
     */
    public int sourceWidth;

    public int sourceHeight;

    /**
     * Corners used to build the quad in ALL_SELECT; while null, applySelectState leaves the
     * tracker view as it is for that state.
     */
    public PointF[] points;

    /**
     * The line lists are handed to the tracker view with every quad and saved into
     * reviseCaptureData before opening the settings screen.
     */
    public List<Line> edgeLines;

    public List<Line> cornerLines;

    public List<Line> fixedLines;

    public List<Line> extraLines;

    public SelectState selectState = SelectState.ALL_SELECT;

    public CNMLGSTFigureView trackerView = null;

    /**
     * Enables or disables the four controls together; if any one of them is missing none is
     * touched, so they cannot end up partly enabled.
     */
    public static void setControlsEnabled(
            final CEDECaptureTrapezoidReviseFragment fragment,
            final boolean enabled) {
        ImageView areaSelect = fragment.areaSelectButton;
        if (areaSelect != null && fragment.reselectButton != null
                && fragment.aspectText != null && fragment.nextText != null) {
            areaSelect.setEnabled(enabled);
            fragment.reselectButton.setEnabled(enabled);
            fragment.aspectText.setEnabled(enabled);
            fragment.nextText.setEnabled(enabled);
        }
    }

    /**
     * Builds a new list holding a new Line copy of each non-null entry, skipping null entries; a
     * null input gives an empty list rather than null.
     */
    public static List<Line> copyLines(final List<Line> originals) {
        List<Line> lines = new ArrayList<>();
        if (originals != null) {
            for (int index = 0; index < originals.size(); index++) {
                Line line = originals.get(index);
                if (line != null) {
                    lines.add(new Line(line));
                }
            }
        }
        return lines;
    }

    /**
     * Maps a paper size to its position in aspectOptions: AB gives 1, LETTER gives 2, and AUTO,
     * null or any other value gives 0.
     */
    public static int paperSizeIndex(final PaperSize paperSize) {
        if (paperSize == PaperSize.AB) {
            return 1;
        } else if (paperSize == PaperSize.LETTER) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Reads the quad's corners by index 0 to 3; a null quad gives an array of four null entries
     * rather than null.
     */
    public static PointF[] getCornerPoints(final Quad fig) {
        PointF[] p = new PointF[4];
        if (fig != null) {
            for (int index = 0; index < 4; index++) {
                p[index] = fig.getCorner(index);
            }
        }
        return p;
    }

    /**
     * Rotates the decoded bitmap by the angle taken from the file's EXIF orientation and returns
     * the new bitmap; when the file does not exist it returns null, which both callers handle like
     * a failed decode.
     */
    public static Bitmap rotateBitmap(final Bitmap source,
            final String bitmapPath) {
        Bitmap rotatedBitmap = null;
        File file = new File(bitmapPath);
        if (bitmapPath != null && file.exists()) {
            int width = source.getWidth();
            int height = source.getHeight();
            int orientation = MediaFileUtils.getExifOrientation(bitmapPath);
            int rotate = MediaFileUtils.getExifRotation(orientation);
            Matrix m = new Matrix();
            m.postRotate(rotate);
            rotatedBitmap = CNMLUtil
                    .createAffineBitmap(source, 0, 0, width, height, m, true,
                            true);
        }
        return rotatedBitmap;
    }

    /**
     * Shows or hides the wait overlay and keeps dialogShowing equal to its visibility, so input is
     * blocked while it shows; with no overlay bound, neither changes.
     */
    public final void setWaitVisible(final int visibility) {
        if (waitLayout != null) {
            dialogShowing = (visibility == View.VISIBLE);
            waitLayout.setVisibility(visibility);
        }
    }

    /**
     * Shows a one-button message dialog under the tag unless a fragment with that tag is already
     * shown, in which case only dialogShowing is cleared so input is not left blocked.
     */
    public final void showErrorAlert(final String tag, final int messageId) {
        FragmentManager manager = getParentFragmentManager();
        if (manager.findFragmentByTag(tag) == null) {
            CNDECaptureTrapezoidReviseErrorAlertDialogListener listener =
                    new CNDECaptureTrapezoidReviseErrorAlertDialogListener();
            MessageDialogFragment dialog = MessageDialogFragment
                    .newInstance(listener, messageId,
                            R.string.gl_Android_OK, 0, true);
            dialog.show(manager, tag);
        } else {
            dialogShowing = false;
        }
    }

    /**
     * Inner class so that the dialog result can write paperSize and aspectText of the fragment
     * that opened it.
     */
    public class CNDESetPaperTypeDialogListener
            extends CNDEBundlePercerableUnit
            implements ListDialogFragment.ListDialogListener {
        @Override
        public void onResult(final String tag, final int factor,
                final int index) {
            // A factor of 2 leaves paperSize and the label unchanged; every other factor applies
            // the chosen index.
            if (factor != 2) {
                // The index is mapped back through aspectOptions, so index 1 gives the A4 string
                // and sets AB, and an index past the end gives Auto.
                int id = aspectStringRes(index);
                switch (id) {
                case R.string.gl_AspectSetting_Auto:
                    paperSize = PaperSize.AUTO;
                    break;
                case R.string.gl_AspectSetting_A4:
                    paperSize = PaperSize.AB;
                    break;
                case R.string.gl_AspectSetting_LTR:
                    paperSize = PaperSize.LETTER;
                    break;
                default:
                    break;
                }
                if (aspectText != null) {
                    int id2 = aspectStringRes(index);
                    aspectText.setText(
                            AppState.appContext.getString(id2));
                }
            }

            // Cleared for every result, so clicks are accepted again once the dialog closes.
            dialogShowing = false;
        }

        @Override
        public void onShown(final String tag, final AlertDialog dialog) {
        }
    }

    /**
     * Handles the memory and detection error alerts shown by showErrorAlert.
     */
    public class CNDECaptureTrapezoidReviseErrorAlertDialogListener
            extends CNDEBundlePercerableUnit
            implements MessageDialogFragment.MessageDialogListener {
        @Override
        public void onResult(final String tag, final int factor) {
            FragmentNavigator.ScreenType next = FragmentNavigator.ScreenType.TOP001_TOP;
            // A null tag only clears the flag, with no navigation.
            if (tag == null) {
                dialogShowing = false;
                return;
            }
            // Both error tags lead to the top screen; any other tag only clears dialogShowing.
            if (tag.equals(DialogTag.CAPTURE_MEMORY_ERROR_TAG.name())) {
                showAlert(next);
            } else if (tag.equals(DialogTag.CAPTURE_DETECT_QUAD_AND_LINES_ERROR_TAG
                    .name())) {
                showAlert(next);
            }
            dialogShowing = false;
        }

        @Override
        public void onShown(final String tag, final AlertDialog dialog) {
        }
    }

    /**
     * Inflates the layout, binds views and click listeners, registers with CorrectionService and
     * leaves the wait overlay up; onActivityCreated later decodes the image and either starts
     * detection or hides the overlay.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_trapezoid_revise, container,
                false);

        AppLog.logMessage(2, this, "onCreateView", "called");
        if (view == null) {
            setWaitVisible(View.VISIBLE);
            return view;
        }

        // The service is initialized before this fragment is set as its observer and handler.
        CorrectionService.ensureInitialized();
        CorrectionService.observer = this;
        CorrectionService.handler = this;

        trackerView = view.findViewById(R.id.tracker_view);
        LinearLayout titleLinear = view.findViewById(
                R.id.set_trapezoid_revise_linear_title);
        titleIcon = view.findViewById(R.id.set_trapezoid_revise_img_title);
        TextView titleText = view.findViewById(
                R.id.set_trapezoid_revise_text_title);
        previewImage = view.findViewById(R.id.set_trapezoid_revise_img_preview);
        areaSelectButton = view.findViewById(
                R.id.set_trapezoid_revise_img_area_select);
        reselectButton = view.findViewById(
                R.id.set_trapezoid_revise_img_reselect);
        aspectText = view.findViewById(
                R.id.set_trapezoid_revise_img_aspect);
        nextText = view.findViewById(R.id.set_trapezoid_revise_text_next);
        waitLayout = view.findViewById(R.id.captureTrapezoid_include_wait);

        DisplayHelper.setDrawableIfPresent(titleIcon,
                R.drawable.ic_arrow_left);
        DisplayHelper.setDrawableIfPresent(areaSelectButton,
                R.drawable.d_cap_trapezoid_perspectivecorrection_rangeselection_all);
        DisplayHelper.setDrawableIfPresent(reselectButton,
                R.drawable.d_cap_trapezoid_perspectivecorrection_rangeselection_fit);

        // Runs before the source size is known; onActivityCreated calls applySelectState again
        // once the image is decoded.
        applySelectState(selectState);

        // Filled before the aspect label below is set, since aspectStringRes reads this list.
        if (aspectOptions != null) {
            aspectOptions.clear();
            aspectOptions.add(R.string.gl_AspectSetting_Auto);
            aspectOptions.add(R.string.gl_AspectSetting_A4);
            aspectOptions.add(R.string.gl_AspectSetting_LTR);
        }

        if (titleText != null) {
            titleText.setText(AppState.appContext.
                    getString(R.string.gl_Android_PerspectiveCorrection));
        }
        if (aspectText != null) {
            int id1 = aspectStringRes(paperSizeIndex(paperSize));
            aspectText.setText(
                    AppState.appContext.getString(id1));
        }
        if (nextText != null) {
            nextText.setText(AppState.appContext.
                    getString(R.string.gl_Next));
        }
        if (titleLinear != null) {
            titleLinear.setOnClickListener(this);
        }
        if (areaSelectButton != null) {
            areaSelectButton.setOnClickListener(this);
        }
        if (reselectButton != null) {
            reselectButton.setOnClickListener(this);
        }
        if (aspectText != null) {
            aspectText.setOnClickListener(this);
        }
        if (nextText != null) {
            nextText.setOnClickListener(this);
        }
        // Tracker events come back through the Receiver interface this fragment implements.
        if (trackerView != null) {
            trackerView.setReceiver(this);
        }

        // Also sets dialogShowing, so input stays blocked until the overlay is hidden.
        setWaitVisible(View.VISIBLE);

        return view;
    }

    @Override
    public void onClick(final View view) {
        AppLog.logAt(3, this, "onClick", null);

        // Clicks are dropped while dialogShowing is set; the title bar is handled before the flag
        // is raised because onBackPressed returns early when that flag is set.
        if (view != null && !dialogShowing) {
            // ignore clicks while a tracker is being dragged
            if (trackerView != null
                    && trackerView.getMovingTracker() != -1) {
                return;
            }
            if (view.getId() == R.id.set_trapezoid_revise_linear_title) {
                onBackPressed();
                return;
            }
            // Raised for every remaining button; cases that open a dialog or start a task return
            // early and leave the flag set for their callback to clear, while the others reach the
            // reset at the end.
            dialogShowing = true;
            FragmentManager manager;
            switch (view.getId()) {
            // 対象範囲（全体）
            case R.id.set_trapezoid_revise_img_area_select:
                // Switches to RESELECT, which replaces the quad with the full-image rectangle.
                applySelectState(SelectState.RESELECT);
                break;
            // 仕上がりサイズ
            case R.id.set_trapezoid_revise_img_aspect:
                // ダイアログフラグメント表示
                manager = getParentFragmentManager();
                // When the aspect dialog is already shown, the case breaks and the flag is reset
                // at the end.
                if (manager != null) {
                    if (manager.findFragmentByTag(DialogTag.CAPTURE_ASPECT_SETTING_TAG.name())
                            == null) {
                        String[] aspectOrg = null;
                        CNDESetPaperTypeDialogListener listener
                                = new CNDESetPaperTypeDialogListener();
                        if (aspectOptions != null) {
                            List<String> aspects2 = new ArrayList<>();
                            for (Integer id : aspectOptions) {
                                aspects2.add(AppState.appContext.getString(id));
                            }
                            aspectOrg = aspects2.toArray(new String[aspects2.size()]);
                        }
                        // The current paperSize picks the preselected item, e.g. LETTER preselects
                        // index 2.
                        ListDialogFragment dialog
                                = ListDialogFragment.newInstance(listener,
                                R.string.gl_AspectSetting,
                                0, R.string.gl_Android_Cancel,
                                aspectOrg, paperSizeIndex(paperSize),
                                1);
                        dialog.show(getParentFragmentManager(),
                                DialogTag.CAPTURE_ASPECT_SETTING_TAG.name());
                        return;
                    }
                }
                break;
            // 対象範囲（選択範囲）
            case R.id.set_trapezoid_revise_img_reselect:
                // Switches back to ALL_SELECT, which restores the quad built from points.
                applySelectState(SelectState.ALL_SELECT);
                break;
            // 次へ
            case R.id.set_trapezoid_revise_text_next:
                // The full-size photo is decoded again for the correction; an out-of-memory error
                // shows the alert and leaves origin null, so the case ends.
                Bitmap origin = null;
                try {
                    if (firstPath != null) {
                        origin = CNMLUtil.decodeImage(
                                firstPath, null,
                                true, null);
                        if (origin != null) {
                            origin = rotateBitmap(origin, firstPath);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                    String tag = DialogTag.CAPTURE_MEMORY_ERROR_TAG.name();
                    showErrorAlert(tag,
                            R.string.ms_Android_FailMemoryAllocate);
                }
                if (origin == null) {
                    break;
                }
                if (trackerView == null) {
                    break;
                }
                // The quad now held by the tracker view is the one corrected or saved.
                Quad fig = trackerView.getFigure();
                if (fig == null) {
                    break;
                }

                if (selectState == SelectState.RESELECT) {
                    // true when every corner lies outside the image on both axes
                    boolean isOutside = true;
                    // For the untouched RESELECT rectangle every corner sits at 0 or at the source
                    // size on both axes, so no strict range test passes and isOutside stays true;
                    // moving one corner to x=10, y=0 on a 100-wide image makes it false and the
                    // correction runs instead.
                    for (int index = 0; index < 4; index++) {
                        PointF p = fig.getCorner(index);
                        if ((p.x > 0 && p.x < sourceWidth)
                                || (p.y > 0 && p.y < sourceHeight)) {
                            isOutside = false;
                            break;
                        }
                    }
                    if (isOutside) {
                        // Hands the whole state to the settings screen through
                        // DisplayHelper.reviseCaptureData. When this fragment is rebuilt without
                        // arguments, it restores its fields from there.
                        DisplayHelper.reviseCaptureData = new ReviseCaptureData(firstPath
                                , origin
                                , paperSize, selectState, sourceWidth, sourceHeight, points
                                , edgeLines, cornerLines, fixedLines, extraLines
                                , getCornerPoints(trackerView.getFigure()), secondPath);
                        showAlert(FragmentNavigator.ScreenType.SET_CAPTURE_REVISE_SETTING);
                        return;
                    }
                }
                // A null paper size ends the case without starting a correction.
                PaperSize paper = paperSize;
                if (paper == null) {
                    break;
                }
                // The overlay keeps dialogShowing set, and the return below skips the reset, so
                // input stays blocked while the correction runs.
                setWaitVisible(View.VISIBLE);
                if (CorrectionService.holder == null) {
                    CorrectionService.ensureInitialized();
                }
                // Same submit pattern as detection in onActivityCreated: a fresh key, the holder
                // as the operation's callback, and the future stored under that key.
                String key = CorrectionService.nextRequestKey();
                CorrectionHolder holder = CorrectionService.holder;
                holder.callback = CorrectionService.instance;
                Future<?> future = null;
                if (!ImageUtils.isEmptyString(key)) {
                    CNMLGSTCorrectPerspectiveOperation operation
                            = new CNMLGSTCorrectPerspectiveOperation(key,
                            origin, fig, paper);
                    operation.callback = holder;
                    future = TaskExecutor.submit("GSTCorrectPerspective", operation);
                }
                if (future != null) {
                    CorrectionService.pendingTasks.put(key, future);
                }
                return;
            default:
                return;
            }
            dialogShowing = false;
        }
    }

    /**
     *
     * 戻る処理実行.
     */
    @Override
    public boolean onBackPressed() {
        // Returns true while dialogShowing is set, so the back event counts as handled without
        // leaving.
        if (dialogShowing) {
            return true;
        }
        // A bundle in the arguments takes priority over the one built from the current paths.
        CEDECaptureToCaptureTrapezoidReviseBundle result;
        result = new CEDECaptureToCaptureTrapezoidReviseBundle(
                firstPath, secondPath);
        if (getArguments() != null) {
            result = getArguments().getParcelable(
                    "CEDECaptureToCaptureTrapezoidReviseBundle");
        }
        FragmentNavigator.ScreenType next
                = FragmentNavigator.ScreenType.CAMERA_APP;
        // Releases the correction service before switching to the camera screen.
        markExitRequested();
        FragmentNavigator navi
                = FragmentNavigator.instance;
        navi.switchFragment(next,
                "CEDECaptureToCaptureTrapezoidReviseBundle",
                result);
        return true;
    }

    /**
     * Marks the exit and releases CorrectionService; returns true in every case.
     */
    @Override
    public boolean markExitRequested() {
        exitRequested = true;
        CorrectionService.release();
        return true;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.logMessage(3, this, "onActivityCreated",
                "called");
        // Arguments take priority. Otherwise the state stored in DisplayHelper.reviseCaptureData is
        // used, restoring paper size, select state, paths, source size and line lists.
        if (getArguments() != null) {
            CEDECaptureToCaptureTrapezoidReviseBundle bundle
                    = (CEDECaptureToCaptureTrapezoidReviseBundle)
                    getArguments().getParcelable(
                    "CEDECaptureToCaptureTrapezoidReviseBundle");

            if (bundle != null) {
                firstPath = bundle.first;
                secondPath = bundle.second;
            }
        } else {
            ReviseCaptureData savedCapture = DisplayHelper.reviseCaptureData;
            if (savedCapture != null) {
                paperSize = savedCapture.mode;
                selectState = savedCapture.selectState;
                firstPath = savedCapture.name;
                sourceWidth = savedCapture.sourceWidth;
                sourceHeight = savedCapture.sourceHeight;
                edgeLines = savedCapture.edgeLines;
                cornerLines = savedCapture.cornerLines;
                fixedLines = savedCapture.fixedLines;
                extraLines = savedCapture.extraLines;
                secondPath = savedCapture.tag;
                if (aspectText != null) {
                    int id1 = aspectStringRes(paperSizeIndex(paperSize));
                    aspectText.setText(
                            AppState.appContext.getString(id1));
                }
            }
        }
        // Decoded at full size to read the source size and to feed detection; the on-screen
        // preview is decoded separately at view size.
        Bitmap origin = null;
        if (firstPath != null) {
            try {
                origin = CNMLUtil.decodeImage(firstPath, null,
                        true, null);
                if (origin != null) {
                    origin = rotateBitmap(origin, firstPath);
                }
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
                String tag = DialogTag.CAPTURE_MEMORY_ERROR_TAG.name();
                showErrorAlert(tag,
                        R.string.ms_Android_FailMemoryAllocate);
            }
        }
        if (previewImage != null && origin != null) {
            ViewTreeObserver vto = previewImage.getViewTreeObserver();
            // The listener runs before each draw and stays registered until a preview bitmap is
            // set, so a view still at zero size simply retries on a later pass.
            vto.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (previewImage == null) {
                                return true;
                            }

                            if (firstPath == null) {
                                return true;
                            }

                            if (previewImage.getWidth() <= 0 || previewImage.getHeight() <= 0) {
                                return true;
                            }

                            Bitmap bmp = null;
                            try {
                                Bitmap decodeImage = decodeScaledBitmap(
                                        previewImage, firstPath);
                                if (decodeImage != null) {
                                    int orientation = MediaFileUtils.getExifOrientation(firstPath);
                                    bmp = applyRotationAndScale(decodeImage, orientation
                                            , previewImage.getWidth(), previewImage.getHeight());
                                }
                            } catch (OutOfMemoryError e) {
                                AppLog.logThrowable(e);
                                String tag = DialogTag.CAPTURE_MEMORY_ERROR_TAG.name();
                                showErrorAlert(tag,
                                        R.string.ms_Android_FailMemoryAllocate);
                            } catch (IllegalArgumentException e) {
                                AppLog.logThrowable(e);
                            }
                            if (bmp != null) {
                                previewImage.setImageBitmap(bmp);
                                previewImage.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return true;
                        }
                    });
            // The size is taken from the rotated bitmap before applySelectState, so the tracker
            // works in the same coordinates as the detection input.
            sourceWidth = origin.getWidth();
            sourceHeight = origin.getHeight();
            applySelectState(SelectState.ALL_SELECT);
            if (CorrectionService.holder == null) {
                CorrectionService.ensureInitialized();
            }
            String key = CorrectionService.nextRequestKey();
            CorrectionHolder holder = CorrectionService.holder;
            // The holder is the callback of the operation. Its own callback is reset from
            // CorrectionService before each submit.
            holder.callback = CorrectionService.instance;
            Future<?> future = null;
            // The operation is submitted only for a non-empty key. Only a non-null future is
            // kept in pendingTasks under its key.
            if (!ImageUtils.isEmptyString(key)) {
                CNMLGSTDetectQuadAndLinesOperation operation
                        = new CNMLGSTDetectQuadAndLinesOperation(key, origin);
                operation.callback = holder;
                future = TaskExecutor.submit("GSTDetectQuadAndLines", operation);
            }
            if (future != null) {
                CorrectionService.pendingTasks.put(key, future);
            }
        } else {
            // No detection runs (e.g. the photo cannot be decoded), so nothing else would hide
            // the wait layout shown by onCreateView.
            setWaitVisible(View.INVISIBLE);
        }
    }

    /**
     * Detaches the tracker's global layout listener and clears the field so it is not removed a
     * second time.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.logMessage(3, this, "onDestroyView",
                "called");
        AppLog.logMessage(2, this, "onDestroyView",
                "called");

        if (trackerView != null && trackerView.layoutListener != null) {
            trackerView.getViewTreeObserver().removeOnGlobalLayoutListener(trackerView
                    .layoutListener);
            trackerView.layoutListener = null;
        }
    }

    /**
     * Drops the preview bitmap and clears the views' content, nulling the fields so later
     * callbacks such as the pre-draw listener find them null and return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logMessage(2, this, "onDestroy",
                "called");
        if (previewImage != null) {
            previewImage.setImageBitmap(null);
            previewImage = null;
        }
        if (areaSelectButton != null) {
            DisplayHelper.clearViewContent(areaSelectButton);
            areaSelectButton = null;
        }
        if (titleIcon != null) {
            DisplayHelper.clearViewContent(titleIcon);
            titleIcon = null;
        }
        if (reselectButton != null) {
            DisplayHelper.clearViewContent(reselectButton);
            reselectButton = null;
        }
        if (waitLayout != null) {
            DisplayHelper.clearViewContent(waitLayout);
            waitLayout = null;
        }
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
     * Returns the string id at the index in aspectOptions; an index at or past the end falls back
     * to Auto, e.g. index 3 with three options.
     */
    public final int aspectStringRes(final int index) {
        if (aspectOptions != null && aspectOptions.size() > index) {
            return aspectOptions.get(index);
        }
        return R.string.gl_AspectSetting_Auto;
    }

    /**
     * Stores the state first, so it is kept even before the views are bound; buttons and tracker
     * are updated only once the needed views exist.
     */
    public final void applySelectState(final SelectState state) {
        selectState = state;

        if (areaSelectButton == null || reselectButton == null) {
            return;
        }
        if (nextText == null) {
            return;
        }

        nextText.setEnabled(true);

        if (state == SelectState.ALL_SELECT) {
            areaSelectButton.setVisibility(View.VISIBLE);
            reselectButton.setVisibility(View.INVISIBLE);
            if (trackerView != null && points != null) {
                trackerView.setFigureData(sourceWidth, sourceHeight,
                        new Quad(points), edgeLines, cornerLines, fixedLines, extraLines);
                trackerView.invalidate();
            }
        } else if (state == SelectState.RESELECT) {
            areaSelectButton.setVisibility(View.INVISIBLE);
            reselectButton.setVisibility(View.VISIBLE);
            // Corners run top-left, top-right, bottom-right, bottom-left; for a 4000x3000 source
            // the third corner is (4000, 3000).
            PointF[] points = {
                    new PointF(0.0f, 0.0f),
                    new PointF((float) sourceWidth, 0.0f),
                    new PointF((float) sourceWidth, (float) sourceHeight),
                    new PointF((float) 0, (float) sourceHeight)
            };
            if (trackerView != null) {
                trackerView.setFigureData(sourceWidth, sourceHeight,
                        new Quad(points), edgeLines, cornerLines, fixedLines, extraLines);
                trackerView.invalidate();
            }
        }
    }

    /**
     * Decodes the photo subsampled for the preview: a bounds-only pass reads the size, then the
     * longer side is capped and a sample size is chosen for that target.
     */
    public static Bitmap decodeScaledBitmap(ImageView previewImage,
            String bitmapPath) {
        Bitmap result = null;
        File file = new File(bitmapPath);

        if (previewImage != null && bitmapPath != null && file.exists()) {
            // The cap is the smaller of the view's width and height, so the image fits the view in
            // either orientation.
            final int MAX_SIZE = Math.min(previewImage.getWidth(), previewImage.getHeight());

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            CNMLUtil.decodeImage(bitmapPath, options, false, null);
            int w = options.outWidth;
            int h = options.outHeight;
            // A failed bounds pass leaves non-positive sizes, and the method then returns null.
            if (w > 0 && h > 0) {
                int maxSide;
                // E.g. a 4000x3000 photo in a 1080x1500 view caps the longer side at 1080, while
                // an 800x600 photo keeps 800.
                if (w > h) {
                    maxSide = (w <= MAX_SIZE) ? w : MAX_SIZE;
                } else {
                    maxSide = (h <= MAX_SIZE) ? h : MAX_SIZE;
                }
                options.inJustDecodeBounds = false;
                int inSampleSize = CNMLUtil.calcInSampleSize(w, h, maxSide, maxSide);
                options.inSampleSize = inSampleSize;
                result = CNMLUtil.decodeImage(bitmapPath, options, true, null);
            }
        }

        return result;
    }

    /**
     * Applies the EXIF transform, then a uniform scale that fits the result inside the view while
     * keeping the aspect ratio; when the final matrix is the identity the source is returned
     * unchanged.
     */
    public static Bitmap applyRotationAndScale(Bitmap source, int orientation, int viewWidth,
            int viewHeight) {
        Bitmap result = source;

        if (source.getWidth() > 0 && source.getHeight() > 0) {
            int nativeWidth = source.getWidth();
            int nativeHeight = source.getHeight();
            // Scale ratios use the source size after the EXIF transform and are applied after it.
            final Matrix matrix = MediaFileUtils.getExifMatrix(orientation);
            // EXIF orientations 5 to 8 include a quarter turn, so width and height are swapped
            // before the fit is computed.
            boolean swapSides = orientation >= 5 && orientation <= 8;
            int rotatedWidth = swapSides ? nativeHeight : nativeWidth;
            int rotatedHeight = swapSides ? nativeWidth : nativeHeight;

            // The scale is added when the rotated size differs from the view on a positive side or
            // when any EXIF transform applies.
            if ((viewWidth > 0 && rotatedWidth != viewWidth)
                    || (viewHeight > 0 && rotatedHeight != viewHeight)
                    || (orientation >= 2 && orientation <= 8)) {
                float scaleWidth = (float) viewWidth / rotatedWidth;
                float scaleHeight = (float) viewHeight / rotatedHeight;
                // E.g. a 1000x750 bitmap with orientation 6 becomes 750x1000; in a 1080x1500 view
                // the ratios are 1.44 and 1.5, so the scale 1.44 gives 1080x1440.
                float scale = Math.min(scaleWidth, scaleHeight);
                matrix.postScale(scale, scale);
            }
            if (!matrix.isIdentity()) {
                result = CNMLUtil.createAffineBitmap(source, 0, 0, nativeWidth,
                        nativeHeight, matrix, true, true);
            }
        }

        return result;
    }

}
