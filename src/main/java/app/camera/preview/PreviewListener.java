package app.camera.preview;

/**
 * プレビュー表示通知リスナーのインターフェースです。
 *
 */
public interface PreviewListener {
}
