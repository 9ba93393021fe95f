/*
 * Shows a titled list dialog built from fragment arguments, normally created through newInstance,
 * with optional positive and negative buttons. The rows are either plain items or single-choice
 * rows with one row preselected. A tap on a row records its index. Button clicks, row taps and
 * cancel set the inherited latch and result code. onDismiss reports the code and selectedIndex
 * with the tag to a ListDialogListener taken from the "Listener" argument.
 */
package app.dialog.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import app.dialog.base.BaseDialogFragment;

/**
 * リストダイアログ処理
 *
 */
public class ListDialogFragment extends BaseDialogFragment {

    /** リスナー */
    public ListDialogListener listener = null;

    /** 選択されたインデックス */
    public int selectedIndex = 0;

    /** ダイアログ */
    public AlertDialog dialog = null;

    /**
     * リストダイアログ通知リスナーのインターフェース
     *
     */
    public interface ListDialogListener {
        /**
         * ListDialogが表示されたときにコールされます。
         *
         * @param tag ダイアログ識別子
         * @param dialog リストダイアログ
         */
        void onShown(String tag, AlertDialog dialog);
        /**
         * ListDialogのボタンが押下されたときにコールされます。
         *
         * @param tag ダイアログ識別子
         * @param resultCode ボタン押下結果
         * @param selectIndex リスト選択時の選択位置
         */
        void onResult(String tag, int resultCode, int selectIndex);
    }

    /**
     * Only isCanceled and resultCode are reset here. selectedIndex keeps its earlier value until
     * the style 1 branch or a tap changes it.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // 動作フラグ
        isCanceled = false;

        // 結果
        resultCode = 0;

        // リスナー用のオブジェクトを取得します
        Parcelable p = getArguments().getParcelable("Listener");
        if (p instanceof ListDialogListener) {
            listener = (ListDialogListener) p;
        }

        // ダイアログ生成用引数を取得
        final int titleId = getArguments().getInt("TitleID", 0);
        final String titleStr = getArguments().getString("Title", null);
        final int positiveButtonId= getArguments().getInt("PositiveButtonTitleID", 0);
        final String positiveButtonStr = getArguments().getString("PositiveButtonTitle", null);
        final int negativeButtonId= getArguments().getInt("NegativeButtonTitleID", 0);
        final String negativeButtonStr = getArguments().getString("NegativeButtonTitle", null);
        // ListStyle 0 gives plain items and 1 gives single-choice rows; any other value adds no
        // list. DefaultSelectNum reads as 0 when absent.
        final String[] listStr = getArguments().getStringArray("ListStrings");
        final int defaultSelectRow = getArguments().getInt("DefaultSelectNum", 0);
        final int listStyle = getArguments().getInt("ListStyle", 0);

        // ビルダー
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A non-zero ID takes precedence over the string.
        if (0 != titleId) {
            // ダイアログ識別子がIDで設定されている場合
            builder.setTitle(titleId);
        } else if (null != titleStr) {
            // ダイアログ識別子が文字列で設定されている場合
            builder.setTitle(titleStr);
        }

        // The first button, item tap or cancel wins through the isCanceled latch; 1 is
        // positive or item chosen, 2 negative or cancel.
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

        // A null or empty array adds no rows, so only the title and the buttons appear.
        if (null != listStr && 0 < listStr.length) {
            // リストスタイルが通常設定の場合
            if (0 == listStyle) {
                // リスト項目を設定
                builder.setItems(listStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // A plain item closes the dialog by itself. The tap therefore only needs
                        // to latch result 1 and record the row.
                        if (isCanceled) {
                            return;
                        }
                        isCanceled = true;
                        resultCode = 1;

                        // 選択された位置を格納
                        selectedIndex = which;
                    }
                });
                // リストスタイルが選択式の場合
            } else if (1 == listStyle) {
                // A default beyond the last row falls back to row 0. For example, with 3 rows and
                // DefaultSelectNum 5, the check 2 < 5 holds and row 0 is checked. With
                // DefaultSelectNum 2, the last row is checked.
                selectedIndex = defaultSelectRow;

                if ((listStr.length -1) < defaultSelectRow) {
                    selectedIndex = 0;
                }

                // Single-choice rows do not close the dialog on their own. After latching, the
                // handler dismisses the dialog held in the field.
                builder.setSingleChoiceItems(listStr, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (isCanceled) {
                            return;
                        }
                        isCanceled = true;
                        resultCode = 1;

                        // 選択された位置を格納
                        selectedIndex = which;

                        // ダイアログを閉じます。
                        AlertDialog createdDialog = ListDialogFragment.this.dialog;
                        if (createdDialog != null) {
                            createdDialog.dismiss();
                        }
                    }
                });
            }
        }

        // The dialog is kept in a field because the single-choice handler and onShow read it
        // later. Each call to onCreateDialog replaces it.
        dialog = builder.create();

        // リストダイアログ表示時にコールされるリスナーを設定
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // The latch and the result are reset so that a dialog shown again accepts a new
            // choice. onShown needs both a listener and a non-null tag.
            @Override
            public void onShow(final DialogInterface dialog) {
                // 動作フラグ・結果を初期化
                isCanceled = false;
                resultCode = 0;

                if (null != listener && null != getTag()) {
                    // リストダイアログ通知
                    listener.onShown(getTag(), ListDialogFragment.this.dialog);
                }
            }
        });
        // Outside touches never cancel this dialog. A cancel from any other path is turned into 2
        // by onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The code reported is whatever the first button, row tap or cancel latched, or 0 if none did.
     * selectedIndex is passed even when the code is 2.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // 動作フラグの初期化
        isCanceled = false;

        // ダイアログ終了結果通知
        if (null != listener && null != getTag()) {
            listener.onResult(getTag(), resultCode, selectedIndex);
        }
    }

    /**
     * リストダイアログ生成処理
     *
     * @param listener リストダイアログ通知リスナー
     * @param titleId タイトルリソースID
     * @param positiveButtonId ポジティブボタンリソースID
     * @param negativeButtonId ネガティブボタンリソースID
     * @param listStr リスト文字列
     * @param defaultSelectRow デフォルト選択行
     * @param listStyle リストスタイル
     * @return リストダイアログ
     */
    public static ListDialogFragment newInstance(
            final ListDialogListener listener,
            final int titleId,
            final int positiveButtonId,
            final int negativeButtonId,
            final String[] listStr,
            final int defaultSelectRow,
            final int listStyle) {

        // Only non-default values are stored. Absent keys read back as 0 or null, so passing 0
        // means the same as leaving the value out. The listener is stored as a Parcelable, so a
        // non-null listener that does not implement Parcelable makes the cast throw
        // ClassCastException.
        ListDialogFragment f = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("Listener", (Parcelable) listener);
        if (0 != titleId) {
            args.putInt("TitleID", titleId);
        }
        if (0 != positiveButtonId) {
            args.putInt("PositiveButtonTitleID", positiveButtonId);
        }
        if (0 != negativeButtonId) {
            args.putInt("NegativeButtonTitleID", negativeButtonId);
        }
        if (null != listStr) {
            args.putStringArray("ListStrings", listStr);
        }
        if (0 != defaultSelectRow) {
            args.putInt("DefaultSelectNum", defaultSelectRow);
        }
        if (0 != listStyle) {
            args.putInt("ListStyle", listStyle);
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Maps a cancel to 2 unless a click has already latched a result.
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
