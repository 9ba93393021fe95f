/*
 * Lets the user edit a tenant URL in a custom-view dialog, checks that it is not empty, and stores
 * it in encoded form. onClick loads the stored value into inputText and shows the dialog unless
 * one with the same tag is already open. The dialog listener's onShown fills the field and takes
 * over the OK button. A valid entry sets inputText and dismisses the dialog, which leads to
 * onResult saving the value, updating EventBus.webAppUrl and notifying change listeners. An empty
 * entry shows an error message whose listener puts focus back on the field. The inner listeners
 * share inputText, alertDialog and dialogFragment with the outer preference.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import app.dialog.fragment.CustomViewDialogFragment;
import app.dialog.fragment.MessageDialogFragment;
import app.dialog.base.DialogTag;
import app.ui.fragment.FragmentNavigator;
import app.webbridge.EventBus;
import app.webbridge.PreferenceStore;

import com.ntware.mobile.uniFLOWOnline.R;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.dialog.base.CNDEBundlePercerableUnit;

/**
 * テナントURL設定用のプリファレンスクラス
 */
public class CNDETenantPreference extends CNDECustomPreference {

    /**
     * dialogFragment is set in onClick and cleared after a valid OK; alertDialog is set in onShown
     * and read later by the focus helper and the OK listener.
     */
    public CustomViewDialogFragment dialogFragment = null;
    public AlertDialog alertDialog = null;

    public CNDETenantPreference(final Context context) {
        super(context);
    }

    public CNDETenantPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CNDETenantPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick() {
        FragmentNavigator accessor = FragmentNavigator.instance;
        final FragmentManager fragmentManager = accessor.getFragmentManager();
        if (fragmentManager != null) {
            // ダイアログ重複表示防止のためのフラグメント取得
            if (fragmentManager.findFragmentByTag(DialogTag.SET011_UFOMA_TENANT_TAG.name()) == null) {
                // Seeds inputText from the stored value so the dialog opens showing the current
                // URL; onShown copies it into the EditText.
                inputText = new PreferenceStore(getContext()).getDecodedValue(getKey());
                CNDETenantPreferenceDialogListener m = new CNDETenantPreferenceDialogListener();
                CustomViewDialogFragment fragment = new CustomViewDialogFragment();
                Bundle bundle = new Bundle();
                // The listener is an inner-class instance, so its callbacks read and write this
                // preference's fields.
                bundle.putParcelable("Listener", m);
                bundle.putInt("TitleID", R.string.gl_ufoma_TenantURL);
                bundle.putInt("PositiveButtonTitleID", R.string.gl_Android_OK);
                bundle.putInt("NegativeButtonTitleID", R.string.gl_Android_Cancel);
                bundle.putInt("ContentView", R.layout.set011_ufoma_tenant_dialog);
                bundle.putBoolean("CloseBack", true);
                fragment.setArguments(bundle);
                // Kept so the OK listener can set the result code on this fragment and dismiss it.
                dialogFragment = fragment;

                fragment.show(fragmentManager, DialogTag.SET011_UFOMA_TENANT_TAG.name());
            }
        }
    }
    /**
     * <P>
     * CNDETenantAlertDialogListener
     * </P>
     * {@link MessageDialogFragment}からのコールバックを受取るリスナクラス
     */
    public class CNDETenantAlertDialogListener extends CNDEBundlePercerableUnit
            implements MessageDialogFragment.MessageDialogListener {

        @Override
        public void onShown(String tag, AlertDialog dialog) {
        }
        /**
         * Runs when the error message closes; the tenant dialog is still open, so its field is
         * reselected and the keyboard requested again.
         */
        @Override
        public void onResult(String tag, int requestCode) {
            focusDialogEditText(alertDialog, R.id.set011_edit_tenant);
        }
    }
    /**
     * Receives the tenant dialog's callbacks and does the validation; onShown must run before the
     * OK listener or focus runnable can find the EditText.
     */
    public class CNDETenantPreferenceDialogListener extends CNDEBundlePercerableUnit
    implements CustomViewDialogFragment.CustomViewDialogListener {

        @Override
        public void onShown(String tag, AlertDialog dialog) {
            alertDialog = dialog;
            final EditText editText = dialog.findViewById(R.id.set011_edit_tenant);
            editText.setText(inputText);
            editText.selectAll();

            final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Replacing the positive button's listener after the dialog is shown stops AlertDialog
            // from closing on its own, so an invalid entry leaves the dialog open.
            button.setOnClickListener(positiveClickListener);
            // Requests focus and the keyboard again 500 ms later on the main looper; the runnable
            // reads alertDialog when it runs, not when it is posted.
            new Handler(Looper.getMainLooper()).postDelayed(focusRunnable, 500);
        }

        public final Runnable focusRunnable = new Runnable() {
            @Override
            public void run() {
                focusDialogEditText(alertDialog, R.id.set011_edit_tenant);
            }
        };

        // OKボタンのクリックリスナー
        public View.OnClickListener positiveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stays empty if alertDialog is null, which fails validation and shows the error
                // message.
                String inputStr = "";
                // 入力値を取得する
                if (alertDialog  != null) {
                    final EditText editText = alertDialog.findViewById(R.id.set011_edit_tenant);
                    inputStr = editText.getText().toString();
                }

                // 入力値チェックを行う
                final boolean valueSubject = preferenceValueValidation(
                        inputStr);

                // 入力値チェックが成功した場合、ダイアログを閉じる
                if (valueSubject) {
                    // inputText changes only on valid input. A rejected value leaves the previous
                    // value in place. It is set before dismiss(), which reports the result at once.
                    inputText = inputStr;
                    // resultCode is set before dismiss so the fragment can report it;
                    // dialogFragment is cleared afterwards.
                    dialogFragment.resultCode = 1;
                    dialogFragment.dismiss();
                    dialogFragment = null;
                } else {
                    // Without a FragmentManager no error message is shown, and the tenant dialog
                    // simply stays open.
                    FragmentNavigator accessor = FragmentNavigator.instance;
                    final FragmentManager fragmentManager = accessor.getFragmentManager();
                    if (fragmentManager != null) {

                        // ダイアログを生成してアクティビティに表示する。
                        final MessageDialogFragment dialog = MessageDialogFragment.newInstance(new CNDETenantAlertDialogListener(),
                                R.string.ms_ufoma_TenantURL_Incorrect, R.string.gl_Android_OK,
                                0, true);
                        dialog.show(fragmentManager,
                                DialogTag.SET011_UFOMA_TENANT_ALERT001_TAG.name());
                    }
                }
            }
        };

        /**
         * <pre>
         * 値バリデーションチェックを行う。
         * 入力値チェック結果の種類：一文字も入力されていない場合
         * チェックに成功した場合、true、失敗した場合、falseを返す。
         * </pre>
         *
         * @param tenantStr
         *            入力値
         *
         * @return 入力値チェック結果
         */
        private Boolean preferenceValueValidation(String tenantStr) {

            // Only null or "" fail; the value is not trimmed, so " " passes and is saved as a
            // single space.
            Boolean validation = false;
            if (tenantStr != null) {
                if (!tenantStr.isEmpty()) {
                    validation = true;
                }
            }
            return validation;
        }

        /**
         * <pre>
         * ダイアログの結果を受け取り、入力値を反映する。
         * </pre>
         *
         * @param tag
         *            タグ
         * @param which
         *            結果
         */
        @Override
        public void onResult(final String tag, final int which) {

            // テナントURLダイアログの場合のみ
            if (DialogTag.SET011_UFOMA_TENANT_TAG.name().equals(tag)) {
                // Normalised so the store never receives null.
                if (inputText == null) {
                    inputText = "";
                }
                // The store is written before callChangeListener, and the listener's return value
                // does not undo the write.
                new PreferenceStore(getContext()).putEncodedValue(getKey(), inputText);
                EventBus.webAppUrl = inputText;
                callChangeListener(inputText);
            }
        }
    }
}
