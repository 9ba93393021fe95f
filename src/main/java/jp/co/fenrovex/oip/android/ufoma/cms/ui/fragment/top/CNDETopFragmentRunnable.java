/*
 * Pairs a CNDETopFragment with an integer action code, so that callers can post the pair to a
 * Handler as a Runnable.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.top;

public class CNDETopFragmentRunnable implements Runnable {
    public final CNDETopFragment fragment;
    public final int action;

    public CNDETopFragmentRunnable(CNDETopFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void run() {
        // 処理なし
    }
}
