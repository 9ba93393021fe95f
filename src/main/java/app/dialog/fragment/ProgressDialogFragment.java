/*
 * Shows a ProgressDialog configured from fragment arguments and reports show, cancel and dismiss
 * to a Listener taken from those arguments. onCreateDialog builds the dialog once and caches it in
 * progressDialog. onDismiss clears that cache and passes the current resultCode to the listener;
 * the cancel paths set that code to 2, and onShow resets it.
 */
package app.dialog.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import app.dialog.base.BaseDialogFragment;

/**
 * プログレスAlertを表示するDialogFragment
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    /**
     * Callbacks keyed by the fragment's getTag() value. onDialogShow receives the ProgressDialog itself.
     * onDialogDismiss receives resultCode as last set: 2 after a cancel, otherwise whatever it was
     * reset to on show.
     */
    public interface Listener {
        void onDialogShow(final String tag, final AlertDialog dialog);
        void onDialogDismiss(final String tag, final int resultCode);
        void onDialogCancel(final String tag);
    }

    public Listener listener = null;
    public ProgressDialog progressDialog = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Resets the inherited flags each time a dialog is requested, so a result left from an
        // earlier dismissal does not carry over.
        isCanceled = false;
        resultCode = Activity.RESULT_CANCELED;

        Parcelable parcelable;
        parcelable = getArguments().getParcelable("Listener");
        // When the argument is missing or does not implement Listener, the field keeps its current
        // value, which starts as null, and each callback below is skipped while it is null.
        if (parcelable instanceof Listener) {
            listener = (Listener) parcelable;
        }

        String title;
        title = getArguments().getString("Title", null);

        String message;
        message = getArguments().getString("Message", null);

        String negativeButtonTitle;
        negativeButtonTitle = getArguments().getString("NegativeButtonTitle", null);

        int max;
        // Missing keys fall back to the Bundle defaults: Max becomes 0 and ProgressStyle false,
        // which selects the horizontal style below.
        max = getArguments().getInt("Max");

        boolean isSpiner;
        isSpiner = getArguments().getBoolean("ProgressStyle");

        // A dialog from an earlier call that has not yet been dismissed is returned unchanged, so
        // the values read above are not applied to it.
        if (progressDialog != null) {
            return progressDialog;
        }

        progressDialog = new ProgressDialog(getActivity());

        // タイトル
        if (title != null) {
            progressDialog.setTitle(title);
        }

        // メッセージ
        if (message != null) {
            progressDialog.setMessage(message);
        }

        // ボタン：キャンセル
        if (negativeButtonTitle != null) {
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, negativeButtonTitle,
                                     new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag lets only the first press act: it sets resultCode to 2 and
                            // calls onDialogCancel, and later presses return here until onShow or
                            // onDismiss clears the flag. Unlike the other callbacks, this one is
                            // called even when getTag() is null.
                            if (isCanceled) {
                                return;
                            }

                            isCanceled = true;
                            resultCode = 2;

                            if (listener != null) {
                                listener.onDialogCancel(getTag());
                            }
            }});
        }

        // プログレスバーのスタイル
        if (isSpiner) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        progressDialog.setIndeterminate(false);
        progressDialog.setMax(max);
        progressDialog.setProgress(0);

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                isCanceled = false;
                resultCode = Activity.RESULT_CANCELED;
                if (listener != null && getTag() != null) {
                    listener.onDialogShow(getTag(), progressDialog);
                }
            }
        });

        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel of the dialog sets the same result as the button but neither checks nor sets
        // isCanceled, so it can notify the listener after a button press already has.
        resultCode = 2;
        if (listener != null && getTag() != null) {
            listener.onDialogCancel(getTag());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        isCanceled = false;
        // Clearing the field makes the next onCreateDialog build a new dialog instead of returning this
        // dismissed one.
        progressDialog =  null;

        // The listener is called last, after super.onDismiss and after the cached dialog is
        // dropped, so a listener that shows this fragment again gets a newly built dialog.
        if (listener != null && getTag() != null) {
            listener.onDialogDismiss(getTag(), resultCode);
        }
    }
}
