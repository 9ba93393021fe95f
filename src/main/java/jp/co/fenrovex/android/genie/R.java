package jp.co.fenrovex.android.genie;

public final class R {
    private R() {
        // nothing.
    }
}
