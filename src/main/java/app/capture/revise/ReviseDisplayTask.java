/*
 * Runnable that switches a CNDECaptureReviseFragment to its brightness-on preview and fills that
 * view with a preview bitmap built from onBitmap. The build runs in a pre-draw listener, so it
 * happens when the view is about to draw, not when this task runs. The listener recycles the
 * bitmap shown before, sets the new one and applies the fragment's rotation. The wait layout is
 * hidden at the end, even when either preview view is missing.
 */
package app.capture.revise;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

import app.log.AppLog;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CNDECaptureReviseFragment;

public class ReviseDisplayTask implements Runnable {

    // member values
    public final CNDECaptureReviseFragment fragment;

    public ReviseDisplayTask(CNDECaptureReviseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Update screen here.
     */
    @Override
    public void run() {
        if (null != fragment.brightnessOnPreview && null != fragment.brightnessOffPreview) {
            fragment.brightnessOnPreview.setVisibility(View.VISIBLE);
            fragment.brightnessOffPreview.setVisibility(View.INVISIBLE);
            fragment.brightnessOnPreview.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Both fields are checked again because the listener fires later, when
                            // they may have changed.
                            if (null != fragment.brightnessOnPreview &&
                                    null != fragment.onBitmap) {
                                Bitmap newPreviewBmp =
                                        CNDECaptureReviseFragment.createPreviewBitmap(
                                                fragment.brightnessOnPreview,
                                                fragment.onBitmap);
                                // If no preview can be built, the listener stays registered and
                                // tries again on the next pre-draw. Only a successful build
                                // removes it.
                                if (null != newPreviewBmp) {
                                    // Recycle the bitmap currently shown.
                                    if (null != ((BitmapDrawable) fragment.brightnessOnPreview
                                            .getDrawable())) {
                                        // The cast requires the view's drawable to be a
                                        // BitmapDrawable. The old bitmap is recycled before the
                                        // new one replaces it, and a failure while recycling is
                                        // only logged.
                                        Bitmap tmpBmp = ((BitmapDrawable) fragment
                                                .brightnessOnPreview.getDrawable())
                                                .getBitmap();
                                        if (null != tmpBmp && !tmpBmp.isRecycled()) {
                                            try {
                                                tmpBmp.recycle();
                                            } catch (Throwable e) {
                                                // log output
                                                AppLog.logThrowable(e);
                                            }
                                        }
                                    }
                                    fragment.brightnessOnPreview.setImageBitmap(newPreviewBmp);
                                    fragment.brightnessOnPreview.getViewTreeObserver()
                                            .removeOnPreDrawListener(this);
                                }
                                // Rotation is applied on each call that passes the null check,
                                // including the call that removes the listener.
                                CNDECaptureReviseFragment.applyRotation(
                                        fragment.brightnessOnPreview,
                                        fragment.rotation);
                            }
                            // Returning true lets the current draw go ahead.
                            return true;
                        }
                    }
            );
            fragment.brightnessOnPreview.invalidate();
        }
        CNDECaptureReviseFragment.setWaitLayoutVisible(fragment, View.INVISIBLE);
    }
}
