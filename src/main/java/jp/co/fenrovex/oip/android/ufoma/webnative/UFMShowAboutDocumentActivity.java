/*
 * Shows one of four legal documents named by a JSON "param" extra holding a callback name, a
 * document type and a URL. onCreate parses and checks these; bad JSON or an unknown type sets
 * INVALID_PARAMETER and finishes before any layout is set. Otherwise it sets the title, icons and
 * back button, records network reachability, and starts AboutDocumentLoader on a new thread with
 * this activity. However the activity ends, onDestroy posts a FailureEvent with the callback name
 * and error code to the registered bridge. getDocumentFilePath builds a per-type file path in a
 * cache directory.
 */
package jp.co.fenrovex.oip.android.ufoma.webnative;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.StorageDirs;
import app.runtime.AppState;
import app.runtime.NetworkBinder;

import com.ntware.mobile.uniFLOWOnline.R;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.event.FailureEvent;
import app.webbridge.AboutDocumentLoader;
import app.webbridge.ErrorCode;
import app.webbridge.EventBus;
import app.webbridge.ResultHandler;
import app.webbridge.ScriptEvaluator;

/**
 * 約款ページを表示するアクティビティ
 */
public class UFMShowAboutDocumentActivity extends Activity implements View.OnClickListener {
    /** 約款種別 */
    public final String[] documentTypes = { "licenses", "eula", "privacy_policy", "cookie_policy" };
    /** 約款種別対応タイトルリソースID */
    public final int[] documentTitleIds = { R.string.gl_ThirdPatrySoftware, R.string.gl_LicenseAgreement, R.string.gl_PrivacyPolicy, R.string.gl_CookiePolicy};
    /** コールバック名 */
    public String callbackName;
    /** 約款種別 */
    public String documentType;
    /** 約款ドキュメントURL */
    public String documentUrl;
    /** 約款ドキュメントテキスト内容 */
    public String fallbackText = null;
    /** 表示するエリア */
    public TextView contentsView;
    /** 結果エラーコード */
    public ErrorCode errorCode = ErrorCode.NO_ERROR;
    /** オンラインフラグ */
    public boolean isOnline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // コールバック情報を取得する
        Intent intent = getIntent();
        String param = intent.getStringExtra("param");
        try {

            // Malformed JSON or a missing "callback", "documentType" or "url" key all end in the
            // catch below.
            JSONObject json = new JSONObject(param);
            this.callbackName = json.getString("callback");
            this.documentType = json.getString("documentType");
            this.documentUrl = json.getString("url");
        } catch (JSONException e) {
            // callback引数の指定が間違い
            this.errorCode = ErrorCode.INVALID_PARAMETER;
            // 処理を継続できないため、抜ける。
            finishAfterTransition();
            // Leaving here still passes through onDestroy, which reports INVALID_PARAMETER;
            // callbackName may still be null if parsing failed before it was read.
            return;
        }
        // 約款種別合否チェック
        if (!Arrays.asList(this.documentTypes).contains(this.documentType)) {
            // 約款種別が違う
            this.errorCode = ErrorCode.INVALID_PARAMETER;
            String message = String.format("NOT found document type: %s", this.documentType);
            // 処理を継続できないため、抜ける。
            finishAfterTransition();
            return;
        }

        // 約款ページ用画面を作成する
        setContentView(R.layout.show_about_document);
        // 見出し設定
        TextView titleView = findViewById(R.id.show_about_title);
        // The two arrays are parallel, so the matching index picks the title, for example
        // "privacy_policy" at index 2 gives gl_PrivacyPolicy; the check above ensures a match, so
        // the default only covers a missed one.
        int titleId = this.documentTitleIds[0];
        for(int i = 0; i < this.documentTypes.length; i++) {
            if (this.documentType.equals(this.documentTypes[i])) {
                titleId = this.documentTitleIds[i];
                break;
            }
        }
        titleView.setText(getString(titleId));
        // アプリアイコン設定
        ImageView image = findViewById(R.id.show_about_image_app);
        image.setImageDrawable(getDrawable(R.drawable.ic_launcher_foreground));
        // The variable is reused, so the click listener below goes on the left arrow, not on the
        // app icon.
        image = findViewById(R.id.show_about_image_left_arrow);
        image.setImageDrawable(getDrawable(R.drawable.ic_arrow_left));
        // 戻るボタンのイベントを設定する
        image.setOnClickListener(this);

        // ネットワーク到達性を取得する。
        if (AppState.appContext != null) {
            // isOnline stays false when AppState.appContext is null.
            this.isOnline = NetworkBinder.isNetworkConnected(AppState.appContext);
        }
        // 表示エリアを設定する
        this.contentsView = findViewById(R.id.show_about_contents);
        this.contentsView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // スレッド起動
        new Thread(new AboutDocumentLoader(this)).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // コールバックを返す
        ResultHandler listener = EventBus.aboutBridge;
        if (listener != null) {
            FailureEvent result = new FailureEvent(this, this.callbackName, this.errorCode);
            // The registered listener must be an EventBus. The cast sits outside the try.
            EventBus manager = (EventBus) listener;
            ScriptEvaluator runnable = new ScriptEvaluator(manager, result);
            try {
                // Posting hands the ScriptEvaluator to the bridge's handler; any exception from
                // post is swallowed so teardown finishes.
                manager.handler.post(runnable);
            } catch (Exception e) {
                // 通知に失敗しても処理を継続する
            }
        }
    }

    /**
     * ドキュメントファイル名を取得
     * @param fileNameSource ファイル名を構成する文字列
     * @return ドキュメントファイル名
     */
    public final String getDocumentFilePath(String fileNameSource) {
        // documentType must already be set; the result looks like <cache
        // dir>/eula/<fileNameSource>, and the directory is ensured before the name is joined.
        String cacheDirPath = StorageDirs.getDirectory(8);
        String directoryPath = cacheDirPath + File.separator + this.documentType;
        StorageDirs.ensureDirectory(directoryPath);
        // 区切り文字/を挟んで連結したフルパスのファイル名を取得する
        final String aboutDocumentName = directoryPath + File.separator + fileNameSource;
        return aboutDocumentName;
    }

    @Override
    public void onClick(View view) {
        String message = String.format("onClick view.getId %d", view.getId());
        // Only the left arrow finishes the activity; clicks on other views are ignored.
        if (view.getId() == R.id.show_about_image_left_arrow) {
            // 左矢印ボタンが押された
            finishAfterTransition();
        }
    }
}
