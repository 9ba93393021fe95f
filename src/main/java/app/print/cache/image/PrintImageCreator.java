/*
 * A shared LoadCallback that forwards each finished image load to one optional listener; with no
 * listener set, loads complete with no notification.
 */
package app.print.cache.image;

import app.image.callback.LoadCallback;
import app.image.request.ImageRequest;

/**
 * プリント用イメージ生成クラス。
 */
public class PrintImageCreator extends LoadCallback {
    /**
     * 共有インスタンス。
     */
    public static final PrintImageCreator instance = new PrintImageCreator();

    /**
     * 通知受信リスナー。
     */
    public static interface Listener {
        /**
         * プリントイメージ取得通知。
         * @param creator プリントイメージ生成クラス。
         * @param request イメージ生成時のリクエスト。
         */
        public void printImageCreatorNotify(PrintImageCreator creator, ImageRequest request);
    }

    /**
     * プリントイメージ受信リスナー。
     */
    public PrintImageCreator.Listener listener;

    /**
     * イメージ生成の完了を通知する。
     * @param ir 生成したイメージ情報。
     */
    @Override
    public void onLoaded(ImageRequest ir) {
        // The field is read once into a local so the null check and the call use the same listener
        // even if another thread clears it in between.
        PrintImageCreator.Listener listener = this.listener;
        if (listener != null) {
            listener.printImageCreatorNotify(this, ir);
        }
    }
}
