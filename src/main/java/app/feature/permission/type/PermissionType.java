package app.feature.permission.type;

/**
 * パーミッション判定の対象となる機能のタイプ.
 *
 */
public enum PermissionType {
    CAPTURE,

    QR_CODE,

    CONNECTION_TYPE,

    PROVIDE_ADDRESS,

    PRINT_RELEASE,

    OTHER_FUNCTIONS,

    USER_INFO,

    CHECK_PRINT_SERVICE,

    /**
     * isRestricted has no case of its own for this value, so it always returns false for it.
     */
    BLE,

    PROVIDE_ADDRESS_USE_BLE;
}
