/*
 * Base preference that holds the text being edited in a dialog and offers a helper that selects
 * all text in a dialog's EditText and asks the input method to show the soft keyboard for it.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.preference.Preference;

public class CNDECustomPreference extends Preference {
    /** 入力テキスト */
    public String inputText;
    /** ダイアログのエディットテキストを全選択し、ソフトキーボードを表示する */
    public void focusDialogEditText(AlertDialog alertDialog, int resourceId) {
        // A null dialog makes this a no-op, but the EditText found by resourceId is used without a
        // check, so that id must exist in the dialog's layout.
        if (alertDialog != null) {
            final EditText editText = alertDialog.findViewById(resourceId);
            editText.selectAll();
            InputMethodManager inputMM = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMM.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    public CNDECustomPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CNDECustomPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CNDECustomPreference(final Context context) {
        super(context);
    }
}
