package jp.co.fenrovex.android.genie;

import java.nio.ByteBuffer;

/**
 * プラグインが実装するコールバック. GenieRender passes each native notification on unchanged.
 */
public interface NotifyCallback {
    /**
     * @param result notification kind (GenieDefine.GENIE_NOTIFY_*)
     * @param arg int argument of the notification (e.g. the page number)
     * @param option additional option data
     * @param ostream additional stream data (e.g. a stripe image), may be null
     * @param userdata callback argument
     * @return false to abort the rendering
     */
    boolean renderNotifyCallback(int result, int arg, int option, ByteBuffer ostream, Object userdata);
}
