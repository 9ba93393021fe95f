/*
 * Builds an AlertDialog from fragment arguments, with an optional inflated layout and up to two
 * buttons. The title, message and button labels each come from a resource ID when it is non-zero,
 * otherwise from a string. Button clicks, cancel and the back key record a result code in fields
 * inherited from the base fragment. onDismiss reports that code and the fragment tag to a
 * CustomViewDialogListener taken from the "Listener" argument. The show callback resets the latch
 * and the result before calling onShown, so each showing starts at result 0.
 */
package app.dialog.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import app.dialog.base.BaseDialogFragment;
import app.log.AppLog;

/**
 * 汎用ダイアログ処理
 * ・個別のレイアウトファイルを使用するダイアログ
 *
 */
public class CustomViewDialogFragment extends BaseDialogFragment {

    /**
     * 汎用ダイアログ通知リスナー
     */
    public CustomViewDialogListener listener = null;

    /**
     * 汎用ダイアログ通知リスナーのインターフェース
     *
     */
    public interface CustomViewDialogListener {
        /**
         * CustomViewDialogが表示されたときにコールされます。
         *
         * @param tag ダイアログ識別子
         * @param dialog 汎用ダイアログ
         */
        void onShown(String tag, AlertDialog dialog);
        /**
         * CustomViewDialogのボタンが押下されたときにコールされます。
         *
         * @param tag ダイアログ識別子
         * @param resultCode ボタン押下結果
         */
        void onResult(String tag, int resultCode);
    }

    /**
     * Resets the shared flags first so that a rebuilt dialog does not inherit a latch or result
     * from an earlier one. The button, key, cancel and dismiss callbacks all read these same
     * fields.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // 動作フラグ
        isCanceled = false;
        // 結果
        resultCode = 0;
        // ダイアログの自動クローズ無視フラグ
        keepOpen = false;
        // 結果チェック良否フラグ
        hasCheckResult = false;

        // リスナー用のオブジェクトを取得します
        Parcelable p = getArguments().getParcelable("Listener");
        // If the argument is missing or of another type, listener stays as it was, which is null
        // for a new instance, and then no notifications are sent.
        if (p instanceof CustomViewDialogListener) {
            listener = (CustomViewDialogListener) p;
        }

        // ダイアログ生成用引数を取得
        final int titleId = getArguments().getInt("TitleID", 0);
        final String titleStr = getArguments().getString("Title", null);
        final int msgId = getArguments().getInt("MessageID", 0);
        final String msg = getArguments().getString("Message", null);
        final int positiveButtonId= getArguments().getInt("PositiveButtonTitleID", 0);
        final String positiveButtonStr = getArguments().getString("PositiveButtonTitle", null);
        final int negativeButtonId= getArguments().getInt("NegativeButtonTitleID", 0);
        final String negativeButtonStr = getArguments().getString("NegativeButtonTitle", null);
        // When these arguments are absent they read as 0 and false. A missing CloseBack therefore
        // sets keepOpen, and the back key cannot close the dialog.
        final int contentView = getArguments().getInt("ContentView");
        final boolean closeBack = getArguments().getBoolean("CloseBack");
        final boolean canceledOnTouchOutside = getArguments().getBoolean("CanceledOnTouchOutside");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A non-zero resource ID takes precedence over the string. When neither is given, the
        // title is left unset.
        if (0 != titleId) {
            builder.setTitle(titleId);
        } else if (null != titleStr) {
            builder.setTitle(titleStr);
        }

        if (0 != msgId) {
            builder.setMessage(msgId);
        } else if (null != msg) {
            builder.setMessage(msg);
        }

        // The first button or cancel to fire wins: isCanceled latches, so resultCode is set
        // once. 1 is positive, 2 negative or cancel.
        if (0 != positiveButtonId) {
            // ダイアログ識別子がIDで設定されている場合
            builder.setPositiveButton(positiveButtonId,
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // 動作フラグが未だ動作していない場合
                    if (!isCanceled) {
                        isCanceled = true;
                        resultCode = 1;
                    }
                }
            });
        } else {
            // ダイアログ識別子が文字列で設定されている場合
            if (null != positiveButtonStr) {
                builder.setPositiveButton(positiveButtonStr,
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // 動作フラグが未だ動作していない場合
                        if (!isCanceled) {
                            isCanceled = true;
                            resultCode = 1;
                        }
                    }
                });
            }
        }

        if (0 != negativeButtonId) {
            // ダイアログ識別子がIDで設定されている場合
            builder.setNegativeButton(negativeButtonId,
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // 動作フラグが未だ動作していない場合
                    if (!isCanceled) {
                        isCanceled = true;
                        resultCode = 2;
                    }
                }
            });
        } else {
            // ダイアログ識別子が文字列で設定されている場合
            if (null != negativeButtonStr) {
                builder.setNegativeButton(negativeButtonStr,
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // 動作フラグが未だ動作していない場合
                        if (!isCanceled) {
                            isCanceled = true;
                            resultCode = 2;
                        }
                    }
                });
            }
        }

        // The layout is inflated without a parent view and used as the dialog body. A value of 0
        // means no custom view.
        if (0 != contentView) {
            LayoutInflater inflater = (LayoutInflater)
                    getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);

            builder.setView(inflater.inflate(contentView, null));
        }

        // 退下ボタンで閉じない場合
        if (!closeBack) {
            // ダイアログの自動クローズ無視フラグを設定
            keepOpen = true;
        }

        // The dialog is kept in a final local so that the show listener hands this exact instance
        // to onShown.
        final AlertDialog dialog = builder.create();

        // CustomViewDialog表示時にコールされるリスナーを設定
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // Clearing the latch and the result on every show lets a dialog that is shown again
            // accept a fresh choice. onShown is called even when getTag() is null, unlike
            // onResult.
            @Override
            public void onShow(final DialogInterface arg0) {

                // 動作フラグ・結果を初期化
                isCanceled = false;
                resultCode = 0;

                if (null != listener) {
                    // 汎用ダイアログ
                    // 汎用ダイアログ通知
                    listener.onShown(getTag(), dialog);
                }
            }
        });

        // キー押下時の制御
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface arg0, final int code, final KeyEvent key) {

                AppLog.logAt(3, this, "onKey", "keyCode=" + code);
                // フラグの保持
                boolean result = hasCheckResult;
                hasCheckResult = false;

                // ⇒次の何れかの場合、上位捕捉しない
                // ・MENUキー長押し
                // ・検索キー押下
                if (KeyEvent.KEYCODE_MENU == key.getKeyCode()
                        && (key.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS) {
                    return true;
                } else if (KeyEvent.KEYCODE_SEARCH == key.getKeyCode()) {
                    return true;
                }

                // 退下キー押下状態の場合
                if (KeyEvent.KEYCODE_BACK == key.getKeyCode() && key.getAction() == KeyEvent.ACTION_DOWN) {
                    hasCheckResult = true;
                }

                // 退下キーリリース状態の場合
                if (KeyEvent.KEYCODE_BACK == key.getKeyCode() && key.getAction() == KeyEvent.ACTION_UP) {
                    // 格納結果による制御
                    if (!result) {
                        // 上位捕捉不必要
                        return true;
                    }

                    // 自動クローズしない場合
                    if (keepOpen) {
                        // 上位捕捉不必要
                        return true;
                    } else {
                        // キャンセル扱いに変更
                        resultCode = 2;
                    }
                }

                // Returning false lets the dialog run its own key handling. On a back release with
                // keepOpen false, resultCode is already 2 when onDismiss reports it.
                return false;
            }
        });

        // Touching outside cancels only when CanceledOnTouchOutside was true. That path goes
        // through onCancel and yields 2.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // 動作フラグの初期化
        isCanceled = false;

        // ダイアログ終了結果通知
        if (null != listener && null != getTag()) {
            // The listener is told only when both it and getTag() are non-null, after isCanceled is
            // cleared for a later showing.
            listener.onResult(getTag(), resultCode);
        }
    }

    /**
     * コンストラクタ
     */
    public CustomViewDialogFragment() {
        super();
    }

    /**
     * A cancel becomes result 2 only if no button has latched yet. A click followed by a cancel
     * keeps the button's code.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        // 動作フラグが未だ動作していない場合
        if (isCanceled) {
            return;
        }
        isCanceled = true;
        resultCode = 2;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
