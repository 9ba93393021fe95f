/*
 * Shows a message dialog with up to two buttons. Its arguments come from newInstance with resource
 * IDs or from newInstanceWithMessage with strings. Button clicks, cancel and a back release record
 * a result code in inherited fields, guarded by the isCanceled latch. onShow resets them and calls
 * onShown. onDismiss reports the code and the tag to a MessageDialogListener taken from the
 * "Listener" argument. The CloseBack argument decides whether the back key may close the dialog.
 */
package app.dialog.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;

import app.dialog.base.BaseDialogFragment;
import app.log.AppLog;

/**
 * メッセージダイアログ処理
 *
 */
public class MessageDialogFragment extends BaseDialogFragment {

    /**
     * メッセージダイアログ通知リスナー
     */
    public MessageDialogListener listener = null;

    /**
     * メッセージダイアログ通知リスナーのインターフェース
     *
     */
    public interface MessageDialogListener {
        /**
         * MessageDialogが表示されたときにコールされます。
         *
         * @param tag ダイアログ識別子
         * @param dialog メッセージダイアログ
         */
        void onShown(String tag, AlertDialog dialog);
        /**
         * MessageDialogのボタンが押下されたときにコールされます。
         *
         * @param tag ダイアログ識別子
         * @param resultCode ボタン押下結果
         */
        void onResult(String tag, int resultCode);
    }

    /**
     * Resets all four inherited flags so that a rebuilt dialog starts with no latch, result 0, and
     * back handling decided anew.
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
        // If the argument is missing or of another type, listener keeps its current value, and
        // with null no callbacks are made.
        if (p instanceof MessageDialogListener) {
            listener = (MessageDialogListener) p;
        }

        // ダイアログ生成用引数を取得
        final int msgId = getArguments().getInt("MessageID", 0);
        final String msg = getArguments().getString("Message", null);
        final int positiveButtonId= getArguments().getInt("PositiveButtonTitleID", 0);
        final String positiveButtonStr = getArguments().getString("PositiveButtonTitle", null);
        final int negativeButtonId= getArguments().getInt("NegativeButtonTitleID", 0);
        final String negativeButtonStr = getArguments().getString("NegativeButtonTitle", null);
        // CloseBack reads as false when absent. Both factory methods always store it.
        final boolean closeBack = getArguments().getBoolean("CloseBack");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A non-zero resource ID takes precedence over the string. This dialog never sets a title.
        if (0 != msgId) {
            builder.setMessage(msgId);
        } else if (null != msg) {
            builder.setMessage(msg);
        }

        // The first button or cancel to fire wins: isCanceled latches, so later events cannot
        // overwrite resultCode. Codes are 1 positive, 2 negative or cancel, 0 none.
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

        // 退下ボタンで閉じない場合
        if (!closeBack) {
            // ダイアログの自動クローズ無視フラグを設定
            keepOpen = true;
        }

        // The dialog is kept in a final local so that onShown receives this same instance.
        final AlertDialog dialog = builder.create();

        // メッセージダイアログ表示時にコールされるリスナーを設定
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // Clearing the latch and the result on each show lets a dialog shown again accept a
            // new choice. onShown runs even when the tag is null.
            @Override
            public void onShow(final DialogInterface arg0) {

                // 動作フラグ・結果を初期化
                isCanceled = false;
                resultCode = 0;

                if (null != listener) {
                    // メッセージダイアログ
                    // メッセージダイアログ通知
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

                // Returning false hands the key to the dialog's own handling. When back was
                // allowed to close, resultCode has already been set to 2.
                return false;
            }
        });

        // Outside touches never cancel this dialog, whatever the arguments hold.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // 動作フラグの初期化
        isCanceled = false;

        // ダイアログ終了結果通知
        if (null != listener && null != getTag()) {
            // isCanceled was cleared above so a later showing starts unlatched; the listener
            // is told only when getTag() is non-null too.
            listener.onResult(getTag(), resultCode);
        }
    }

    /**
     * コンストラクタ
     */
    public MessageDialogFragment() {
        super();
    }

    /**
     * メッセージダイアログ生成処理
     *
     * @param listener メッセージダイアログ通知リスナー
     * @param msgId メッセージリソースID
     * @param positiveButtonId ポジティブボタンリソースID
     * @param negativeButtonId ネガティブボタンリソースID
     * @param closeBack 戻るボタン終了可否
     * @return メッセージダイアログ
     */
    public static MessageDialogFragment newInstance(
            final MessageDialogListener listener,
            final int msgId,
            final int positiveButtonId,
            final int negativeButtonId,
            final boolean closeBack) {
        // Zero IDs are left out, and onCreateDialog reads a missing key as 0, so a zero means no
        // message or no such button. The listener must be null or Parcelable, otherwise the cast
        // throws ClassCastException.
        MessageDialogFragment f = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("Listener", (Parcelable) listener);
        if (0 != msgId) {
            args.putInt("MessageID", msgId);
        }
        if (0 != positiveButtonId) {
            args.putInt("PositiveButtonTitleID", positiveButtonId);
        }
        if (0 != negativeButtonId) {
            args.putInt("NegativeButtonTitleID", negativeButtonId);
        }
        args.putBoolean("CloseBack", closeBack);

        f.setArguments(args);
        return f;
    }

    /**
     * メッセージダイアログ生成処理
     *
     * @param listener メッセージダイアログ通知リスナー
     * @param message メッセージ
     * @param positiveButton ポジティブボタン
     * @param negativeButton ネガティブボタン(未使用)
     * @return メッセージダイアログ
     */
    public static MessageDialogFragment newInstanceWithMessage(
            final MessageDialogListener listener,
            final String message,
            final String positiveButton,
            final String negativeButton) {
        // The negativeButton parameter is not stored, so a dialog made here has at most a positive
        // button. A null message or a null title leaves that part out.
        MessageDialogFragment f = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("Listener", (Parcelable) listener);
        if (null != message) {
            args.putString("Message", message);
        }
        if (null != positiveButton) {
            args.putString("PositiveButtonTitle", positiveButton);
        }
        // CloseBack is fixed to true, so a back press and release ends the dialog with result 2.
        args.putBoolean("CloseBack", true);

        f.setArguments(args);
        return f;
    }

    /**
     * A cancel is counted as 2 only if no button has latched first. A later cancel cannot
     * overwrite a click.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        // 動作フラグが未だ動作していない場合
        if (!isCanceled) {
            isCanceled = true;
            resultCode = 2;
        }
    }
}
