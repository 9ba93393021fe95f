/*
 * Declares a fixed set of enum constants, grouped under section header comments, with no fields or
 * methods of its own. The Java enum gives each constant an ordinal counted from 0 in declaration
 * order, a name() equal to its identifier, and a place in values() and in EnumSet or EnumMap
 * iteration. Blank lines and section headers affect none of these. Moving, inserting or deleting a
 * constant shifts the ordinal of every constant after it, so any stored or compared ordinal would
 * change meaning. Code that refers to constants by identifier keeps working.
 */
package app.dialog.base;

/**
 * Tagのenum
 */
public enum DialogTag {

    // ***********************************************************************************************
    // Main
    // ***********************************************************************************************
    ALERT_01_TAG,
    /**
     * Ordinal 1, following ALERT_01_TAG at ordinal 0; each later constant is one higher than the
     * one before it, whatever headers or blank lines sit between them.
     */
    ALERT_CAN_NOT_OPEN_COOPERATION_APP_TAG,                 // [Main]協業アプリ起動エラーAlert
    GOOGLE_DRIVE_LOGIN_ERROR_TAG,                           // [Main]GoogleDrive ログインエラー
    DOCUMENT_MENU_DOC001_TAG,
    DOCUMENT_SORT_MENU_TAG,
    DOCUMENT_SHARE_MENU_DOC004_TAG,
    DOCUMENT_FILE_MENU_DOC005_TAG,
    DOCUMENT_FILE_RENAME_DOC006_TAG,
    DOCUMENT_FILE_DELETE_DOC008_TAG,
    DOCUMENT_FILE_RENAME_DOC006_ALERT_01_TAG,
    DOCUMENT_FILE_RENAME_DOC006_ALERT_02_TAG,
    DOCUMENT_FILE_FILE_NOT_FOUND_DOC003_TAG,
    DOCUMENT_FILE_COPY_TIMEOUT_TAG,                         // Dropbox ファイル一時保存のタイムアウト
    DOCUMENT_LIST_DOC006_STORING_TAG,                       // Dropbox アカウント: ダウンロード中(外部アプリ)
    DOCUMENT_LIST_DOC006_STORING_FINISH_TAG,                // Dropbox アカウント: 一時保存完了(外部アプリ)
    DOCUMENT_ACCOUNT_DROPBOX_LOGOUT_TAG,                    // Dropbox アカウント: ログアウト(外部アプリ)
    DOCUMENT_ACCOUNT_GOOGLEDRIVE_LOGOUT_TAG,                // GoogleDrive アカウント: ログアウト(外部アプリ)
    DOCUMENT_LIST_ERROR_ALERT_TAG,
    DOCUMENT_SERVICE_ERROR_ALERT_TAG,
    DOCUMENT_INTENT_TARGET_OVER_ALERT_TAG,
    DOCUMENT_INTENT_NOT_SUPPORT_ALERT_TAG,
    TOP_DP2_SCAN_TAG,
    TOP_HOM_SCAN_ALERT_TAG,
    TOP_EXPIRATION_ALERT_TAG,                               // 対応OS期限切れ間近Alertのタグ
    TOP_NO_CONNECTION_ALERT_TAG,                            // []ネットワーク未設定Alert
    TOP_DETECT_NFC_TOUCHED_DEVICE_ALERT_TAG,                // [Main/BootActivity内]NFCタッチ複数機器検出
    TOP_CANNOT_USE_EXTERNAL_STORAGE_ALERT_TAG,              // [Main/BootActivity内]外部からデータ頂けない
    TOP_INTENT_TARGET_OVER_ALERT_TAG,
    TOP_INTENT_NOT_SUPPORT_ALERT_TAG,
    TOP_INCOMPATIBLE_FIRM_ALERT_TAG,                        // 本体・アプリファーム不整合Alert
    TOP_INTENT_NOT_INCLUDE_CAMERA_ALERT_TAG,                // 撮影してから印刷に非対応仕様
    TOP_INVALID_PROVIDE_ADDRESS_ALERT_TAG,                  // Top無効アドレス設定
    TOP_PRINT_RELEASE_ALERT_TAG,
    TOP_PRINT_RELEASE_DIALOG_SKIP_CHECK_CERTIFICATE_TAG,
    TOP_DEVICE_NOT_SELECTED_ALERT_TAG,
    TOP_PRINT_RELEASE_ERROR_ALERT_TAG,
    TOP_PREFERENCE_ERROR_ALERT_TAG,
    TOP_PRINT_SERVICE_PLUGIN_INSTALL_ALERT_TAG,             //プリントサービス不足時に案内するDialog
    TOP_DISABLE_BLUETOOTH_ALERT_TAG,                        // BLE無効Alert
    TOP_WIFIDIRECT_CANNOT_USE_SCAN_ALERT_TAG,               // WiFiDirect無効Alert
    TOP_USER_INFO_NOT_LOGIN_GUEST_TAG,                      // ユーザー情報未登録（ゲスト印刷選択中）
    TOP_USER_INFO_NOT_SETTING_TAG,                          // ユーザー情報未設定
    /**
     * Ordinal 42, and it has no _TAG suffix, unlike most of its neighbours; valueOf needs the
     * exact identifier, so valueOf("TOP_LOGIN_NOT_REGISTERED_DEVICE_TAG") throws
     * IllegalArgumentException instead of returning this constant.
     */
    TOP_LOGIN_NOT_REGISTERED_DEVICE,                        // 未登録機器
    TOP_LOGIN_CANNOT_USE_TAG,                               // ドライブ機能利用不可Dialog
    TOP_BATTERY_SAVER_ENABLE_ALERT_TAG,                     // バッテリーセーバー設定Alert
    ALM_SHOW_AGAIN_ALERT_TAG,
    ALM_PROGRAM_ENABLED_ALERT_TAG,
    /**
     * Last of the first group at ordinal 47: the group holds 48 constants, so the next group
     * starts at 48.
     */
    ALM_PROGRAM_DISABLED_ALERT_TAG,
    // ***********************************************************************************************
    //
    // スキャン
    // ***********************************************************************************************
    SCAN_DEA_SETTING_SCN008_TAG,
    /**
     * Ordinal 49; SCAN_DEA_SETTING_SCN008_TAG just above opens this group at 48. Identifiers mix
     * SCN_nnn and SCNnnn spellings, so SCN_021_TAG, SCAN_DEA_SETTING_SCN021_TAG and a lookup of
     * "SCN021_TAG" are three different strings, and only the first two are constants.
     */
    SCN_002_TAG,
    SCN_009_TAG,
    SCN_005_TAG,
    SCN_006_TAG,
    SCN_021_TAG,
    SCAN_DEA_SETTING_SCN016_TAG,
    SCAN_DEA_SETTING_SCN017_TAG,
    SCAN_DEA_SETTING_SCN018_TAG,
    SCAN_DEA_SETTING_SCN019_TAG,
    SCAN_DEA_SETTING_SCN020_TAG,
    SCAN_DEA_SETTING_SCN021_TAG,
    SCN025_ALERT_001_TAG,
    SCN025_ALERT_002_TAG,
    SCN025_ALERT_003_TAG,
    SCN025_ALERT_004_TAG,
    SCN023_ALERT_001_TAG,
    SCN024_ALERT_001_TAG,
    SCN024_ALERT_002_TAG,
    SCN024_ALERT_003_TAG,
    SCN024_ALERT_004_TAG,
    SCN026_COLOR_MODE_TAG,              // イメージの種類
    SCN026_ALERT_001_TAG,
    SCN026_ALERT_002_TAG,
    SCN026_ALERT_003_TAG,
    SCN027_RESOLUTION_TAG,
    SCN027_ALERT_001_TAG,
    SCN028_DOCUMENT_SIZE_TAG,
    SCN029_FILE_FORMAT_TAG,
    SCN029_ALERT_001_TAG,
    SCN029_ALERT_002_TAG,
    SCN030_FILE_TYPE_TAG,
    SCN031_BOTH_SIDE_TAG,
    SCN032_CONCENTRATION_TAG,
    SCN033_TAG,
    SCN034_TAG,
    SCN035_TAG,
    SCN038_TAG,
    SCN038_ALERT_001_TAG,
    /**
     * Shares the SCN008 part with SCAN_DEA_SETTING_SCN008_TAG but is a separate constant, so
     * comparing the two with == gives false.
     */
    PREVIEW_SHARE_SCN008_TAG,
    PREVIEW_NFC_TOUCH_TAG,
    SCN_022_TAG,                        // スキャンプレビュー画面：NFCタッチ(Eメールで送る)
    SCN_014_TAG,                        // スキャンプレビュー画面：クラウドサービス
    SCN007_ALERT_01_TAG,
    SCN007_ALERT_02_TAG,
    SCN007_PDF_PASSWORD_TAG,
    SCN007_ALERT_04_TAG,
    /**
     * Ordinal 95, closing a group of 48 constants that runs from ordinal 48.
     */
    PREVIEW_ERROR_ALERT_TAG,

    // ***********************************************************************************************
    //
    // 印刷
    // ***********************************************************************************************
    PRINT_PREVIEW_CONFIRM_CLEAR_IMAGE_TAG,
    /**
     * The print group opens one line above at ordinal 96 and, together with the two blank-line
     * separated pairs below, runs to ordinal 110.
     */
    PRINT_PREVIEW_ALERT_OPEN_FILE_SIZE_20MB_OVER_TAG,                           // 印刷プレビュー：ファイル読み込み時の20MB以上のサイズ確認警告アラート
    PRINT_PREVIEW_ALERT_SHOW_FILE_SIZE_20MB_OVER_TAG,                           // 印刷プレビュー：印刷設定画面から印刷プレビューに戻った時の20MB以上のサイズ確認アラート
    PRINT_PREVIEW_INPUT_JOB_ACCOUNT,                                            // 印刷プレビュー：ジョブアカウント入力
    PRINT_PREVIEW_INPUT_USER_AUTHENTICATION,                                    // 印刷プレビュー：ユーザー認証入力
    PRINT_PREVIEW_INPUT_PDF_PASSWORD,                                           // 印刷プレビュー：PDFパスワード入力
    PRINT_PREVIEW_ALERT_PDF_PASSWORD_ERROR,                                     // 印刷プレビュー：PDFパスワードエラー
    PRINT_PREVIEW_ALERT_PRINTER_CHANGE_WARNING,                                 // 印刷プレビュー：印刷機器変更確認
    PRINT_PREVIEW_ALERT_UNSUPPORTED_PDF,                                        // 印刷プレビュー：違反 PDF ファイル
    PRINT_PREVIEW_ALERT_RENDERING,                                              // 印刷プレビュー：解析処理中
    PRINT_PREVIEW_CONFIRM_SECURED,                                              // 印刷プレビュー：セキュアドプリント

    /**
     * The blank line above only groups the source text; these two constants still take ordinals
     * 107 and 108, right after PRINT_PREVIEW_CONFIRM_SECURED at 106.
     */
    PRINT_PREVIEW_NETWORK_CHANGING,
    PRINT_PREVIEW_AUTO_WIFI_CONNECTION_FAILED,

    /**
     * Sits inside the print group although its prefix differs; only its position decides its
     * ordinal, 109, and its place in values().
     */
    SETTING_PROXY,                                                              // プロキシ設定
    ZOOM_PREVIEW_CONFIRM_REMOVE_PAGE_TAG,                                       // ページ削除追加時：(最後のページ)削除不可
    // ***********************************************************************************************
    //
    // プリント_デバイス系
    // ***********************************************************************************************
    SELECT_DEVICE_ALERT001_TAG,
    /**
     * Ordinal 112; the device group opens one line above at 111.
     */
    SELECT_DEVICE_ALERT002_TAG,
    SELECT_DEVICE_DTC004_TAG,
    SELECT_DEVICE_DTC006_TAG,
    SELECT_DEVICE_DTC009_TAG,
    SELECT_DEVICE_DTC011_TAG,
    SELECT_DEVICE_DTC014_TAG,
    SELECT_DEVICE_DTC037_TAG,
    SELECT_DEVICE_DTC038_TAG,
    SELECT_DEVICE_REGIST_IPADDRESS_TAG,
    SELECT_DEVICE_PORT_SETTING_TAG,
    SELECT_DEVICE_PRINT_OPTION_TAG,
    SELECT_DEVICE_ADDTIONAL_REFRESH_TAG,
    SELECT_DEVICE_IJ_APPLICATION_INSTALL,                                       //プリント選択　Image Capture追加時のインストール確認アラート
    SELECT_DEVICE_IJ_APPLICATION_START_CONFIRM,                                 //プリント選択　Image Capture起動時のインストール確認アラート

    SELECT_DEVICE_BLE_RSSI_TAG,
    SELECT_DEVICE_BLE_ADD_TAG,
    SELECT_DEVICE_BLE_OFF_TAG,

    SELECT_DEVICE_REGISTRATION_LIMIT_ERROR_TAG,                                 // BLE機器登録アラート（ワンタイム・1対多）
    SELECT_DEVICE_NOT_NEAR_ERROR_TAG,
    /**
     * The compiler ignores the space before the comma; the constant's name() is exactly
     * SELECT_DEVICE_TOO_FAR_ERROR_TAG.
     */
    SELECT_DEVICE_TOO_FAR_ERROR_TAG ,
    SELECT_DEVICE_BLE_BAD_OFFSET_ERROR_TAG,                                     // 電波強度調整エラー
    SELECT_DEVICE_BLE_SENSITIVITY_SETTING_SUCCESS,                              // 電波強度調節完了
    SELECT_DEVICE_NO_CONNECTION_ERROR_TAG,
    SELECT_DEVICE_ADDITIONAL_ERROR_TAG,
    SELECT_DEVICE_WIFI_DISCONNECT_REQUEST_ERROR_TAG,
    /**
     * Ordinal 137, the last of the 27 constants in the device group that began at 111; the COMMON_
     * prefix does not move it out of that range.
     */
    COMMON_LOCATION_OFF_TAG,

    // ***********************************************************************************************
    //
    // BLE共通
    // ***********************************************************************************************
    BLE_SENSITIVITY_ADVERTISE_CONNECTING_TAG,
    /**
     * Ordinal 139; this group runs from 138 on the line above to 154, counting the blank-line
     * separated runs below.
     */
    BLE_CONNECTING_TAG,
    BLE_DEVICE_INFO_GETTING_TAG,
    BLE_OFF_TAG,

    BLE_LOGIN_UNAVAILABLE,
    BLE_LOGIN_USER_INFO_ERROR,
    BLE_PERMISSION_ERROR,
    BLE_OTHER_USER_USED_ERROR,
    BLE_CONNECTIONS_LIMIT_ERROR,                    // ["ソフトI：ハードI"]同時接続上限エラー
    BLE_CANNOT_STOP_DIRECT_AP_ERROR,                // ["ソフトI：ハードI2"]ダイレクト接続切断失敗アラート

    BLE_STOP_DIRECT_CONNECT,
    DIRECT_CONNECT_DEVICE_REGISTERED,
    BLE_PAIRING_INDUCTION_TAG,
    BLE_ADVERTISE_ERROR_TAG,
    BLE_ADVERTISE_CHECKING_TAG,
    BLE_RANDOM_NUMBER_CHECK_TAG,
    /**
     * Ordinal 154; the next header continues the count at 155 instead of restarting it, because
     * ordinals run across the whole enum.
     */
    BLE_RESTART_DIRECT_TAG,
    // ***********************************************************************************************
    //
    // 共通
    // ***********************************************************************************************
    BLE_LOGIN_DEVICE_SEARCH_ERROR_TAG,
    /**
     * Separate from TOP_LOGIN_NOT_REGISTERED_DEVICE in the first group: this one has ordinal 156,
     * that one 42, and == never treats them as equal.
     */
    BLE_LOGIN_NOT_REGISTERED_DEVICE,
    BLE_LOGIN_TAG,
    BLE_LOGIN_FAILED_TAG,
    BLE_LOGIN_RANDOM_NUMBER_CHECK_TAG,
    BLE_LOGIN_SHOW_UNLOCK_ERROR_TAG,
    BLE_LOGIN_BLE_OFF_TAG,

    SET002_TAG,
    SET002_ALERT001_TAG,
    SET003_TAG,
    SET003_ALERT001_TAG,
    SET004_TAG,
    SET004_ALERT001_TAG,
    SET008_USER_INFO_TAG,
    SET008_USER_INFO_ALERT001_TAG,
    SET010_PROVIDE_ADDRESS_TAG,
    /**
     * SET006_ALERT001_TAG (ordinal 171) comes after SET010_PROVIDE_ADDRESS_TAG (170), so ordinal
     * order, which EnumSet and EnumMap iterate in, does not follow the numbers inside the names.
     */
    SET006_ALERT001_TAG,
    SET_WIFI_TIMEOUT_TAG,
    SET011_UFOMA_TENANT_TAG,
    SET011_UFOMA_TENANT_ALERT001_TAG,
    SET012_UFOMA_TENANT_USER_NAME_TAG,
    /**
     * Ordinal 176, the last of the 15 constants that begin at SET002_TAG with 162.
     */
    SET012_UFOMA_TENANT_USER_NAME_ALERT001_TAG,

    // ***********************************************************************************************
    //
    // NFCタッチ
    // ***********************************************************************************************
    NFC_TOUCH_SETTING_TAG,
    /**
     * Ordinal 178; this group spans 177 to 181.
     */
    NFC_TOUCH_ADDITIONAL_UPDATE_TAG,
    NFC_TOUCH_MESSAGE_TAG,
    NFC_TOUCH_ALERT_TAG,
    NFC_TOUCH_NEXT_OPERATION_TAG,

    // ***********************************************************************************************
    //
    // ファーム更新
    // ***********************************************************************************************
    ADDITIONAL_UPDATING_TAG,
    ADDITIONAL_UPDATE_FINISHED_TAG,
    /**
     * Ordinal 184, the last of a three-constant group that starts at 182.
     */
    KILL_PROCESS_TAG,

    // ***********************************************************************************************
    //
    // 印刷設定項目
    // ***********************************************************************************************
    PRINT_SETTING_COPIES_TAG,                                                   // 印刷設定：部数
    PRINT_SETTING_PASSWORD_TAG,                                                 // 印刷設定：セキュアドプリントプレビュー
    PRINT_SETTING_PREVIEW_CHANGE_ALERT_TAG,                                     // 印刷プレビュー：印刷設定変更
    JOB_EXEC_USERNAME_TAG,                                                      // 印刷設定：ジョブ実行ユーザー名
    JOB_EXEC_DOMAINNAME_TAG,                                                    // 印刷設定：ジョブ実行ユーザー认证ドメイン名
    SAVE_SETTING_BOX_NUMBER_TAG,                                                // 印刷設定：文書の保存番号・ユーザ
    SAVE_SETTING_DOCUMENT_NAME_TAG,                                             // 印刷設定：文書の保存名
    SECURED_SETTING_PASSWORD_TAG,                                               // 印刷設定：セキュアドプリントパスワード
    SECURED_SETTING_DOCUMENT_NAME_TAG,                                          // 印刷設定：セキュリティ付き文書であることを示す用語
    PAPER_SIZE_SETTING_TAG,                                                     // 印刷設定：用紙サイズ
    PRINT_RANGE_SETTING_TAG,                                                    // 印刷設定：印刷範囲
    PAPER_FEED_SETTING_TAG,                                                     // 印刷設定：給紙装置
    COLOR_MODE_SETTING_TAG,                                                     // 印刷設定：カラーモード
    JOB_ACCOUNT_PASSWORD_TAG,                                                   // 認証：ジョブアカウントID&パスワード
    JOB_ACCOUNT_ID_TAG,                                                         // 認証：ジョブアカウントID
    USER_AUTHENTICATION_PASSWORD_TAG,                                           // 認証：ユーザー認証パスワード
    PREVIEW_METHOD_SETTING_TAG,                                                 // 印刷設定：プレビューモード
    PRINT_PREVIEW_SHARED_TAG,
    /**
     * Ordinal 203, the end of the run that began at 185; the header that follows changes nothing
     * about numbering, because only position counts.
     */
    CAPTURE_ASPECT_SETTING_TAG,                     // 仕上がりのアスペクト比の設定ダイアログ(キャプチャ)
    // ***********************************************************************************************
    //
    // イメージキャプチャ
    // ***********************************************************************************************
    CAPTURE_MEMORY_ERROR_TAG,                       // 画像変換中のメモリ不足エラーダイアログ(キャプチャ)
    /**
     * Ordinal 205; the run under this header spans 204 to 223.
     */
    CAPTURE_JOB_ERROR_TAG,                          // 画像変換中のジョブ制限エラーダイアログ(キャプチャ)
    CAPTURE_DETECT_QUAD_AND_LINES_ERROR_TAG,        // 撮影領域抽出のエラーダイアログ(キャプチャ)
    CAPTURE_COOPERATION_DIALOG,                     // 外部アプリ選択ダイアログ(キャプチャ)
    CAPTURE_SAVE_TAG,                               // 保存ダイアログ(キャプチャ)
    CAPTURE_SAVE_FINISH_TAG,                        // 保存完了ダイアログ(キャプチャ)
    CAPTURE_SAVE_ERROR_TAG,                         // 保存エラーダイアログ(キャプチャ)
    CAPTURE_SAVE_MEMORY_ERROR_TAG,                  // 保存中のメモリ不足エラーダイアログ(キャプチャ)
    CAPTURE_SAVE_JOB_ERROR_TAG,                     // 保存中のジョブ制限エラーダイアログ(キャプチャ)
    CAPTURE_REVISE_SETTING_TAG,                     // 画像補正のスライドダイアログ(キャプチャ)
    CAPTURE_CORRECTION_SKIP_TAG,                    // 補正スキップのダイアログ(キャプチャ)
    CAPTURE_COMPRESSION_SETTING_TAG,                // 圧縮率設定のスライドダイアログ(キャプチャ)
    QR_CAMERA_OPEN_ERROR_TAG,                       // カメラ不良のダイアログ(QR)
    QR_REGIST_PRINTER_TAG,                          // 登録確認(QR)
    QR_READ_RESULT_INFO_GETTING_TAG,                // 情報取得中ダイアログ(QR)
    QR_READ_RESULT_SUCCESS_TAG,                     // 情報取得完了ダイアログ(QR)
    QR_READ_RESULT_READING_ERROR_TAG,               // 読み取り失敗ダイアログ(QR)
    QR_READ_RESULT_FAILED_TAG,                      // QRコード読取の失敗ダイアログ(QR)
    QR_READ_RESULT_ADDITIONAL_ERROR_REGIST_TAG,     //QRコードの読み取りの際にアドレスの登録が拒否されたダイアログ(QR)
    /**
     * Ordinal 223, the last of the 20 constants under the previous header.
     */
    QR_READ_RESULT_CAMERA_ERROR_TAG,                // カメラエラーダイアログ(QR)
    // ***********************************************************************************************
    //
    // プリントリリース
    // ***********************************************************************************************
    PRINT_RELEASE_AUTH_ERROR_TAG,
    PRINT_RELEASE_ALERT_TAG,
    /**
     * Ordinal 226, closing a three-constant group from 224.
     */
    PRINT_RELEASE_SSL_ALERT_TAG,
    // ***********************************************************************************************
    //
    // プロビジョニング
    // ***********************************************************************************************
    PROVIDE_ADDRESS_NFC_TOUCH_TAG,
    PROVIDE_ADDRESS_CONFIRM_ENTERED_TAG,
    PROVIDE_ADDRESS_SENDDATA_ERROR_TAG,
    PROVIDE_ADDRESS_FAIL_ADDRESS_BOOK_SEND_ERROR_TAG,
    PROVIDE_ADDRESS_DEVICE_REGISTRATION_LIMIT_ERROR_TAG,
    PROVIDE_ADDRESS_CANNOT_SEND_ERROR_TAG,
    PROVIDE_ADDRESS_GENERAL_ERROR_TAG,
    PROVIDE_ADDRESS_CONTROLLER_VERSION_CHECK_ERROR_TAG,
    PROVIDE_ADDRESS_LOGIN_ERROR_TAG,
    /**
     * Shares its suffix with TOP_PRINT_RELEASE_DIALOG_SKIP_CHECK_CERTIFICATE_TAG but is a separate
     * constant, ordinal 236 against 33 for that one.
     */
    PROVIDE_ADDRESS_PRINT_RELEASE_DIALOG_SKIP_CHECK_CERTIFICATE_TAG,
    PROVIDE_ADDRESS_SENDING_TAG, //プロビジョニング送信中です
    PROVIDE_ADDRESS_CANCELING_TAG,//送信キャンセル中です
    PROVIDE_ADDRESS_COMPLETE_SEND_TAG, // 送信完了
    PROVIDE_ADDRESS_COMPLETE_SEND_ADDRESS_MAX_ADDR_ERROR_TAG,
    PROVIDE_ADDRESS_IMMEDIATE_ERROR_TAG,
    PROVIDE_ADDRESS_SHOW_UNLOCK_ERROR_TAG,
    PROVIDE_ADDRESS_LOGIN_INFO_ERROR_TAG,
    PROVIDE_ADDRESS_END_WIFI_CONNECTION_ERROR_CLOSE_VIEW_TAG,
    PROVIDE_ADDRESS_END_WIFI_CONNECTION_ERROR_NOT_CLOSE_VIEW_TAG,
    /**
     * Ordinal 246. The trailing comment runs to the end of the line, so the comma that separates
     * this constant from the next stands alone on the following line; deleting that lone comma
     * would stop the enum compiling.
     */
    PERMISSION_INFO_TAG//権限不許可時に表示するAlert
    ,
    /**
     * Ordinal 247; the comma on the next line separates it from URL_SHARE_PROCESSING_TAG in the
     * same way.
     */
    DIRECT_CONNECTION_STOP_ERROR_TAG                //【ソフトI】ダイレクト接続切断失敗
    ,
    URL_SHARE_PROCESSING_TAG,                   //URL共有処理中のローディングダイアログを表示する
    URL_SHARE_ERROR_TAG,                      //URL共有に失敗したErrorダイアログを表示する
    PROVIDE_ADDRESS_REMOTE_ACCESS_PASSWORD_TAG,
    /**
     * Last constant, ordinal 251, so values().length is 252. A constant added after it leaves
     * every earlier ordinal unchanged, whereas one inserted higher up shifts all that follow.
     */
    PROVIDE_ADDRESS_REMOTE_ACCESS_PASSWORD_ERROR_TAG,
    /**
     * The trailing comma before the semicolon is legal; the semicolon closes the constant list, so
     * any new constant must go before it.
     */
    ;
}
