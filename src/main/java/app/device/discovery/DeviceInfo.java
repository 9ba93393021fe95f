/*
 * Holds one device's properties as string key/value pairs in mMap and derives its identity,
 * address family and capability flags from them. It also runs two background jobs against the
 * device through the CNML library. update submits a CNMLUpdateOperation and
 * startObserveDeviceStatus submits a CNMLObserveDeviceStatusOperation via TaskExecutor, each with
 * this object as listener. The finish callbacks merge results into mMap, the supplies maps and
 * mConnection, clear the matching Future, and forward to the receivers set by setUpdateReceiver or
 * setObserveReceiver. Equality and hashCode rest only on mHash, which is recomputed at
 * construction and after a finished update with a result map, but not by the setters.
 */
package app.device.discovery;

import app.cache.task.TaskExecutor;
import app.core.AppLifecycle;
import app.image.ImageUtils;
import app.log.AppLog;
import net.evdelin.IpVersion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import jp.co.fenrovex.android.cnml.common.CNMLNetwork;
import jp.co.fenrovex.android.cnml.device.operation.CNMLObserveDeviceStatusOperation;
import jp.co.fenrovex.android.cnml.device.operation.CNMLObserveDeviceStatusOperation.ObserveStatusListener;
import jp.co.fenrovex.android.cnml.device.operation.CNMLUpdateOperation;
import jp.co.fenrovex.android.cnml.device.operation.CNMLUpdateOperation.UpdateListener;

/**
 * デバイス情報クラス
 */
public abstract class DeviceInfo
    implements UpdateListener, ObserveStatusListener {

    // デバイス設定情報
    public final HashMap<String, String> mMap = new HashMap<>();

    // 監視プロパティ状態
    public long mConnection = -1;

    // プロパティ情報
    public final HashMap<String, String> mSuppliesNameMap = new HashMap<>();

    /**
     * Holds the four SuppliesLevel values as raw strings, filled only by
     * updateOperationFinishNotify; the level getters parse them with -1 as the default.
     */
    public final HashMap<String, String> mSuppliesLevelMap = new HashMap<>();

    /**
     * Filled from the PrintableStatus key of an update result; 9 is both the initial value and the
     * value stored when that string is not a valid int.
     */
    public int mObservedPrintableStatus = 9;

    // デバイス更新チェック取得スレッド
    private Future<?> mUpdateFuture;

    // デバイス監視スレッド
    private Future<?> mObserveFuture;

    // デバイス監視フラグ
    private boolean mObserveDeviceStatusEnabled;

    // デバイス更新通知受け取りリスナ
    private DeviceUpdateListener mUpdateReceiver;

    // 印刷追加更新通知受け取りリスナ
    public AdditionalPrintReceiver mAdditionalUpdateForPrintReceiver;

    // スキャン追加更新通知受け取りリスナ
    public AdditionalScanReceiver mAdditionalUpdateForScanReceiver;

    // デバイス監視通信結果通知受け取りリスナ
    private ObserveReceiver mObserveReceiver;

    // 当クラスのHashCode値
    private int mHash = -1;

    /**
     * デフォルトコンストラクタ
     */
    public DeviceInfo() {
        // 処理なし
    }

    /**
     * コンストラクタ
     *
     * @param ipAddress  IPアドレス
     * @param macAddress MACアドレス
     */
    public DeviceInfo(final String ipAddress, final String macAddress) {

        // Delegates with a null model name, so no ModelName entry is added to mMap.
        this(ipAddress, macAddress, null);
    }

    /**
     * コンストラクタ
     *
     * @param ipAddress  IPアドレス
     * @param macAddress MACアドレス
     * @param modelName  機種名
     */
    public DeviceInfo(final String ipAddress, final String macAddress,
                      final String modelName) {

        // Address is stored even when null, whereas MACAddress and ModelName are only added when
        // given; initHashCode then uses the MAC if present and otherwise Address, because this
        // constructor never sets IPAddress or IPv6Address.
        this.mMap.put("Address", ipAddress);
        if (macAddress != null) {
            this.mMap.put("MACAddress", macAddress);
        }
        if (modelName != null) {
            this.mMap.put("ModelName", modelName);
        }

        this.initHashCode();
    }

    /**
     * コンストラクタ
     *
     * @param map デバイス情報
     */
    public DeviceInfo(final HashMap<String, String> map) {

        // A null map leaves mMap empty and skips initHashCode, so mHash stays -1 and the object
        // equals every other instance whose mHash is -1, including default-constructed ones.
        if (map == null) {
            return;
        }

        // 指定されたデバイス情報を設定
        for (final String key : map.keySet()) {
            // Entries are copied into this object's own map, so later puts or removes on the
            // caller's map do not affect mMap.
            this.mMap.put(key, map.get(key));
        }
        // Computed only after all entries are copied, so the MAC or address keys from the given
        // map decide identity.
        initHashCode();
    }

    /**
     * HashCodeの値を計算して、設定します。
     * MACアドレス、IPアドレス、IPv6アドレス、アドレスの順で最初に設定されている値を使います。
     */
    private void initHashCode() {
        // Zero means no key has been chosen yet: each later key is tried only while mHash is still
        // 0. A null or empty value is skipped, and a non-empty value whose String.hashCode happens
        // to be 0 also lets the next key decide; if all four fail, mHash stays 0.
        this.mHash = 0;

        final String mac = this.mMap.get("MACAddress");
        if (mac != null && mac.length() > 0) {
            this.mHash = mac.hashCode();
        }
        if (this.mHash == 0) {
            final String ipv4 = this.mMap.get("IPAddress");
            if (ipv4 != null && ipv4.length() > 0) {
                this.mHash = ipv4.hashCode();
            }
        }
        if (this.mHash == 0) {
            final String ipv6 = this.mMap.get("IPv6Address");
            if (ipv6 != null && ipv6.length() > 0) {
                this.mHash = ipv6.hashCode();
            }
        }
        if (this.mHash == 0) {
            final String ip = this.mMap.get("Address");
            if (ip != null && ip.length() > 0) {
                this.mHash = ip.hashCode();
            }
        }
    }

    /**
     * このデバイスのアドレスファミリ（IPv4またはIPv6）を返します。
     *
     * @return アドレスファミリ (IPv4, IPv6 または未指定)
     */
    public IpVersion getAddressFamily() {

        // UNSPECIFIED survives only when neither IPAddress nor IPv6Address is set and the app-wide
        // filter's ordinal is neither 1 nor 2.
        IpVersion addressFamily = IpVersion.UNSPECIFIED;

        // IPアドレスが設定されていない場合
        if (this.getIpAddress() == null) {
            // IPv6が設定されている場合、IPv6
            if (this.getIpv6Address() != null) {
                // Reached only when IPAddress is absent; a map holding both keys reports IPv4
                // because the outer check sees IPAddress first.
                addressFamily = IpVersion.IPV6;
            } else {

                // アプリ全体のデバイスフィルタ設定に従う
                int id = AppLifecycle.deviceFilter.ordinal();

                // Maps the ordinal of AppLifecycle.deviceFilter directly: 1 gives IPv4, 2 gives
                // IPv6, any other keeps UNSPECIFIED, so reordering that enum changes this result.
                if (id == 1) {
                    addressFamily = IpVersion.IPV4;

                } else if (id == 2) {
                    addressFamily = IpVersion.IPV6;
                }
            }
        } else {
            // IPアドレスが設定されている場合、IPv4
            addressFamily = IpVersion.IPV4;
        }

        return addressFamily;
    }

    /**
     * 印刷追加更新のタイムスタンプを返します。
     *
     * @return タイムスタンプ
     */
    public long getAdditionalUpdateTimestampForPrint() {
        // Returns a fixed 0; this class keeps no timestamp for additional updates.
        return 0;
    }

    /**
     * スキャン追加更新のタイムスタンプを返します。
     *
     * @return タイムスタンプ
     */
    public long getAdditionalUpdateTimestampForScan() {
        return 0;
    }

    /**
     * IPアドレス、またはIPv6アドレスを取得します。
     *
     * @return IPアドレス
     */
    public String getAddress() {
        // Address is what the CNML operations are given; it is stored apart from IPAddress and
        // IPv6Address, and setIpAddress and setIpv6Address do not change it.
        return this.mMap.get("Address");
    }

    /**
     * カスタム名を取得します。
     *
     * @return カスタム名
     */
    public String getCustomName() {
        return this.mMap.get("CustomName");
    }

    /**
     * デバイス名を取得します。
     *
     * @return デバイス名
     */
    public String getDeviceName() {
        String name = this.mMap.get("DeviceName");
        // Falls back to ModelName when DeviceName is missing or empty; the result is still null if
        // ModelName is absent too.
        if (name == null || name.length() == 0) {
            name = this.getModelName();
        }
        return name;
    }

    /**
     * デバイス状態を取得します。
     *
     * @return デバイス状態
     */
    public long getDeviceStatus() {
        // Raw bit field last reported by observation or by an update's MFPStatusCode; -1 means
        // unknown.
        return mConnection;
    }

    public String getDeviceType() {
        return this.mMap.get("DeviceType");
    }

    public String getEngine() {
        return this.mMap.get("Engine");
    }

    public int getFaxStatus() {

        // The -1 unknown marker must be checked before masking, because -1 has every bit set and
        // would otherwise read as 1.
        if (this.mConnection == -1) {
            return 2; // Unknown
        }
        // Returns 1 when any bit of the mask is set in mConnection, else 0; for example 0x400000 &
        // 0xc00000 is non-zero, giving 1.
        final boolean isFax =
                (this.mConnection & 0xc00000L)
                        != 0L;

        if (isFax) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getFirmControllerPlatformName() {
        return this.mMap.get("FirmControllerPlatformName");
    }

    public int getFirmControllerPlatformVersion() {
        final String strVersion =
                this.mMap.get("FirmControllerPlatformVersion");
        // A missing or non-numeric version string becomes 0 through the default passed to
        // parseIntOrDefault; the other int getters of mMap work the same way.
        return ImageUtils.parseIntOrDefault(strVersion, 0);
    }

    public String getFirmMainName() {
        return this.mMap.get("FirmMainName");
    }

    public int getFirmMainVersion() {
        final String strVersion = this.mMap.get("FirmMainVersion");
        return ImageUtils.parseIntOrDefault(strVersion, 0);
    }

    public String getFunctionType() {
        return this.mMap.get("FunctionType");
    }

    public String getIpAddress() {
        return this.mMap.get("IPAddress");
    }

    public String getIpv6Address() {
        return this.mMap.get("IPv6Address");
    }

    public String getLPRQueueName() {
        return this.mMap.get("LPRQueueName");
    }

    public String getMacAddress() {
        return this.mMap.get("MACAddress");
    }

    public HashMap<String, String> getMap() {
        return this.mMap;
    }

    public String getMeapAppletStatusType() {
        return this.mMap.get("MeapCMSAppletStatusKey");
    }

    public String getMeapAppletType() {
        return this.mMap.get("MeapAppletType");
    }

    public String getModelName() {
        return this.mMap.get("ModelName");
    }

    public int getPlatformId() {
        final String strId = this.mMap.get("PlatformId");
        return ImageUtils.parseIntOrDefault(strId, 0);
    }

    public int getPlatformIdVersion() {
        final String strIdVersion =
                this.mMap.get("PlatformIdVersion");
        return ImageUtils.parseIntOrDefault(strIdVersion, 0);
    }

    public String getPrintFeedDirection() {
        return this.mMap.get("PrintFeedDirection");
    }

    public String getPrintPort() {
        String port = this.mMap.get("PrintPort");
        // A missing key and a null stored by setPrintPort both read as the string "0" rather than
        // null.
        if (port == null) {
            port = "0";
        }
        return port;
    }

    public int getPrinterStatus() {

        if (this.mConnection == -1) {
            return 2; // Unknown
        }
        // Same 1/0/2 scheme as getFaxStatus with mask 0xe400; for example mConnection 0x4000 gives
        // 1 and 0x100 gives 0.
        final boolean isPrint =
                (this.mConnection & 0xe400L)
                        != 0L;

        if (isPrint) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getScanSupportType() {
        return this.mMap.get("ScanSupportType");
    }

    public int getScannerStatus() {

        if (this.mConnection == -1) {
            return 2; // Unknown
        }
        // The mask ~0x1fffffffL keeps bits 29 and above, so 0x20000000 gives 1 and 0x1fffffff
        // gives 0; any negative value other than -1 also has these bits set and gives 1.
        final boolean isScan =
                (this.mConnection & ~0x1fffffffL)
                        != 0L;

        if (isScan) {
            return 1;
        } else {
            return 0;
        }
    }

    public int getSuppliesLevelBlack() {
        final String level = this.mSuppliesLevelMap.get(
                "SuppliesLevelBlack");

        // -1 is passed as the default, so a level that was never received or is not an int reads
        // as -1 rather than 0.
        return ImageUtils.parseIntOrDefault(level, -1);
    }

    public int getSuppliesLevelCyan() {
        final String level = this.mSuppliesLevelMap.get(
                "SuppliesLevelCyan");

        return ImageUtils.parseIntOrDefault(level, -1);
    }

    public int getSuppliesLevelMagenta() {
        final String level = this.mSuppliesLevelMap.get(
                "SuppliesLevelMagenta");

        return ImageUtils.parseIntOrDefault(level, -1);
    }

    public int getSuppliesLevelYellow() {
        final String level = this.mSuppliesLevelMap.get(
                "SuppliesLevelYellow");

        return ImageUtils.parseIntOrDefault(level, -1);
    }

    public String getSuppliesNameBlack() {
        return this.mSuppliesNameMap.get("SuppliesNameBlack");
    }

    public String getSuppliesNameCyan() {
        return this.mSuppliesNameMap.get("SuppliesNameCyan");
    }

    public String getSuppliesNameMagenta() {
        return this.mSuppliesNameMap.get("SuppliesNameMagenta");
    }

    public String getSuppliesNameYellow() {
        return this.mSuppliesNameMap.get("SuppliesNameYellow");
    }

    public String getUserAuthenticationSupportType() {
        String auth = this.mMap.get("UserAuthenticationSupportType");

        // As in getPrintPort, absence is reported as "0" instead of null.
        if (auth == null) {
            auth = "0";
        }

        return auth;
    }

    public String getWSDScanSupportType() {
        return this.mMap.get("WSDScanSupportType");
    }

    public String getWebDAVScanSupportType() {
        return this.mMap.get("WebDAVScanSupportType");
    }

    public boolean isAvailableAdditionalUpdateForPrint() {
        return false;
    }

    public boolean isAvailableAdditionalUpdateForScan() {
        return false;
    }

    /**
     * この端末がBDL画像印刷をサポートしているかどうかを返します。
     *
     * @return BDL画像印刷に対応している場合はtrue。
     */
    public boolean isBDLImageSupport() {
        // Capability flags here are true only for the exact string "1"; a missing key or any other
        // value gives false, and the call cannot throw on null because the literal is the
        // receiver.
        return "1".equals(
                this.mMap.get("BDLImageSupportType"));
    }

    /**
     * この端末がBDL印刷（JPEG）をサポートしているかどうかを返します。
     *
     * @return BDL印刷（JPEG）に対応している場合はtrue。
     */
    public boolean isBDLJpegSupport() {
        return "1".equals(
                this.mMap.get("BDLJPEGSupportType"));
    }

    /**
     * この端末がBDL印刷をサポートしているかどうかを返します。
     *
     * @return BDL印刷に対応している場合はtrue。
     */
    public boolean isBDLSupport() {
        return "1".equals(
                this.mMap.get("BDLSupportType"));
    }

    /**
     * この端末がカラー印刷をサポートしているかどうかを返します。
     *
     * @return カラー印刷に対応している場合はtrue。
     */
    public boolean isColor() {
        return "1".equals(
                this.mMap.get("IsColor"));
    }

    /**
     * この端末の原稿送り装置の有無を返します。
     *
     * @return 原稿送り装置が存在している場合はtrue。
     */
    public boolean isDocumentFeederSupport() {
        return "1".equals(
                this.mMap.get("DocumentFeederSupportType"));
    }

    /**
     * この端末が EFI であるかどうかを返します。
     *
     * @return EFI の場合はtrue。
     */
    public boolean isEFI() {
        return "1".equals(
                this.mMap.get("IsEFI"));
    }

    /**
     * Reads the IsAnyplacePrint key; when it is "1", update skips the network and completes at
     * once.
     */
    public boolean isManuallyRegister() {
        return "1".equals(
                this.mMap.get("IsAnyplacePrint"));
    }

    /**
     * 現在デバイス監視中かどうかを返します。
     *
     * @return 監視中の場合はtrue．それ以外ではfalse．
     */
    public boolean isObserveDeviceStatusEnabled() {
        return mObserveDeviceStatusEnabled;
    }

    /**
     * この端末がPDF DIRECT印刷をサポートしているかどうかを返します。
     *
     * @return PDF DIRECT印刷に対応している場合はtrue。
     */
    public boolean isPDFDirectSupport() {
        return "1".equals(
                this.mMap.get("PDFDirectSupportType"));
    }

    /**
     * この端末が印刷をサポートしているかどうかを返します。
     *
     * @return 印刷対応の場合はtrue。
     */
    public boolean isPrintSupport() {
        return "1".equals(
                this.mMap.get("PrintSupportType"));
    }

    /**
     * PJLのByte Countの扱いが有効になっているかどうかを返します。
     *
     * @return PJLのByte Countの扱いが有効である場合、true。
     */
    public boolean isUseByteCount() {
        String byteCount =
                this.mMap.get("UseByteCountType");
        // Defaulting null to "0" gives the same result as testing the key directly: only "1"
        // returns true.
        if (byteCount == null) {
            byteCount = "0";
        }
        return "1".equals(byteCount);
    }

    /**
     * 実際にPDFダイレクト印刷を実行するかどうかを返します。
     *
     * @return 実際にPDFダイレクト印刷を実行する場合、true。
     */
    public boolean isUsePDFDirectPrint() {
        String pdfDirectPrint =
                this.mMap.get("UsePDFDirectPrintType");
        // An explicit UsePDFDirectPrintType overrides the capability; only when it is absent does
        // the result follow isPDFDirectSupport, so storing "0" turns direct printing off even on a
        // supporting device.
        if (pdfDirectPrint == null) {
            if (this.isPDFDirectSupport()) {
                pdfDirectPrint = "1";
            } else {
                pdfDirectPrint = "0";
            }
        }

        return "1".equals(pdfDirectPrint);
    }

    /**
     * この端末がWebDAVスキャンをサポートしているかどうかを返します。
     *
     * @return WebDAVスキャンに対応している場合はtrue。
     */
    public boolean isWebDAVScanSupport() {
        return "1".equals(
                this.mMap.get("WebDAVScanSupportType"));
    }

    /**
     * デバイス情報を設定します。
     *
     * @param key   キー
     * @param value 値
     */
    public void dataUpdate(final String key, final String value) {

        // Null keys or values are ignored, so an entry is never overwritten with null; this does
        // not recompute mHash.
        if (key == null || value == null) {
            return;
        }
        this.mMap.put(key, value);
    }

    @Override
    public boolean equals(final Object d) {
        if (d == null) {
            return false;
        }
        if (!(d instanceof DeviceInfo)) {
            return false;
        }
        // Identity compares only the cached hash, so two objects with the same MAC are equal even
        // if their addresses and other properties differ; DeviceManager's list lookups depend on
        // this.
        return this.mHash == ((DeviceInfo) d).mHash;
    }

    @Override
    public void observeOperationFinishNotify(final CNMLObserveDeviceStatusOperation operation,
                                              final long connection, final int result) {
        // A non-zero result records -1, so the status getters report 2 instead of stale bits.
        if (result != 0) {
            this.mConnection = -1;
        } else {
            this.mConnection = connection;
        }
        // The receiver is read and called under the same lock that setObserveReceiver takes, so it
        // cannot be swapped mid-notification; the three statuses come from the value just stored.
        synchronized (this) {
            if (this.mObserveReceiver != null) {
                this.mObserveReceiver.onObserveStarted(this, this.getPrinterStatus(),
                        this.getScannerStatus(), this.getFaxStatus());
            }
        }

        // Clearing the future after notifying lets startObserveDeviceStatus start a new
        // observation.
        this.mObserveFuture = null;
    }

    @Override
    public void observeOperationNotify(final CNMLObserveDeviceStatusOperation operation,
                                        final long connection, final int result) {
        long connectionNew = 0;
        if (result != 0) {
            connectionNew = -1;
        } else {
            connectionNew = connection;
        }

        // Receivers hear only transitions: the same connection value twice, or two failures in a
        // row, yield one notification at most.
        if (this.mConnection != connectionNew) {
            this.mConnection = connectionNew;
            synchronized (this) {
                if (this.mObserveReceiver != null) {
                    this.mObserveReceiver.onObserveChanged(this, this.getPrinterStatus(),
                            this.getScannerStatus(), this.getFaxStatus());
                }
            }
        }
    }

    /**
     * 印刷用の追加情報を更新します。
     *
     * @return 0:成功、1:失敗
     */
    public int additionalUpdateForPrint() {
        // Performs no update and reports 1, the failure code.
        return 1;
    }

    /**
     * スキャン用の追加情報を更新します。
     *
     * @return 0:成功、1:失敗
     */
    public int additionalUpdateForScan() {
        return 1;
    }

    /**
     * このデバイスからWebDAV情報を取得できるかどうかを返します。
     *
     * @return 取得できる場合はtrue
     */
    public boolean canGetWebDAVInfo() {
        return false;
    }

    public void cancelAdditionalUpdateForPrint() {
        // NOP
    }

    public void cancelAdditionalUpdateForScan() {
        // NOP
    }

    public void cancelUpdate() {

        // cancel(true) may interrupt the running operation; the field is cleared here too, so the
        // next update can submit a new operation at once.
        if (this.mUpdateFuture != null && !this.mUpdateFuture.isCancelled()) {
            this.mUpdateFuture.cancel(true);
        }
        this.mUpdateFuture = null;
    }

    @Override
    public int hashCode() {
        // Returns the cached value, which changes only in constructors and after an update that
        // delivered a map; changing the MAC or addresses through setters leaves it as it was.
        return this.mHash;
    }

    public void setAdditionalUpdateForPrintReceiver(final AdditionalPrintReceiver receiver) {
        this.mAdditionalUpdateForPrintReceiver = receiver;
    }

    public void setAdditionalUpdateForScanReceiver(final AdditionalScanReceiver receiver) {
        this.mAdditionalUpdateForScanReceiver = receiver;
    }

    public void setAddress(final String address) {

        // Null or empty addresses are ignored, so Address can be replaced but not cleared through
        // this setter.
        if (address == null || address.length() <= 0) {
            return;
        }
        this.mMap.put("Address", address);
    }

    public void setCustomName(final String name) {

        this.mMap.put("CustomName", name);
    }

    public void setIpAddress(final String ipAddress) {

        if (ipAddress == null || ipAddress.length() <= 0) {
            return;
        }
        // Removing the IPv6 key keeps at most one family key set; Address is untouched and may
        // still hold a different address.
        this.mMap.put("IPAddress", ipAddress);
        // IPアドレスを設定する場合はIPv6アドレスを消す
        this.mMap.remove("IPv6Address");
    }

    public void setIpv6Address(final String ipv6Address) {

        if (ipv6Address == null || ipv6Address.length() <= 0) {
            return;
        }

        this.mMap.put("IPv6Address", ipv6Address);
        // IPv6アドレスを設定する場合はIPアドレスを消す
        this.mMap.remove("IPAddress");
    }

    public void setLPRQueueName(final String lprQueueName) {
        this.mMap.put("LPRQueueName", lprQueueName);
    }

    public void setObserveReceiver(final ObserveReceiver receiver) {
        // Takes the same monitor as the observe callbacks, so a receiver is never replaced while
        // one of them is notifying it.
        synchronized (this) {
            this.mObserveReceiver = receiver;
        }
    }

    public void setPrintPort(final String printPort) {
        this.mMap.put("PrintPort", printPort);
    }

    /**
     * デバイス情報更新用リスナをセットします。
     *
     * @param receiver リスナ
     */
    public void setUpdateReceiver(final DeviceUpdateListener receiver) {
        synchronized (this) {
            // Shares the monitor that updateOperationFinishNotify holds while notifying.
            this.mUpdateReceiver = receiver;
        }
    }

    public void setUseByteCountType(final String useByteCountType) {
        this.mMap.put("UseByteCountType", useByteCountType);
    }

    public void setUsePDFDirectPrintType(final String usePDFDirectPrintType) {
        this.mMap.put("UsePDFDirectPrintType",
                usePDFDirectPrintType);
    }

    /**
     * デバイス監視を開始します。
     *
     * @param timeout  タイムアウト
     * @param pushMode push通知を有効にするか
     * @return 監視処理開始成功可否
     * 0:成功
     * 1:監視中、SNMP設定が不正、またはタスクの実行に失敗した場合
     */
    public int startObserveDeviceStatus(final long timeout, final boolean pushMode) {

        // A non-null, uncancelled future means an observation is running or has not yet reported
        // finish; the finish callback and stopObserveDeviceStatus both clear the field, which
        // allows this call again.
        if (this.mObserveFuture != null && !this.mObserveFuture.isCancelled()) {
            return 1;
        }

        // SNMP settings are built from app state on each call and validated before any operation
        // object is created.
        final DeviceSettings settings = AppLifecycle.buildSnmpSettings();
        if (!CNMLNetwork.isCheckSnmpSetting(settings)) {
            return 1;
        }

        final CNMLObserveDeviceStatusOperation operation =
                new CNMLObserveDeviceStatusOperation(getAddress(), this.getMacAddress(),
                        timeout, pushMode, this.getAddressFamily(), settings);
        // Registers this object so the operation's notify callbacks reach observeOperationNotify
        // and observeOperationFinishNotify.
        operation.setReceiver(this);
        // タスクの実行
        try {
            // A rejected submission is logged and reported as 1 with the field reset, so a later
            // call is not blocked by a stale future.
            this.mObserveFuture = TaskExecutor.submit("DeviceObserve", operation);
        } catch (RejectedExecutionException e) {
            this.mObserveFuture = null;
            AppLog.logThrowable(e);
            return 1;
        }

        // Succeeds only when TaskExecutor returned a Future; a null return counts as failure.
        if (this.mObserveFuture != null) {
            return 0;
        }

        return 1;
    }

    /**
     * デバイス監視を終了します。
     */
    public void stopObserveDeviceStatus() {

        if (this.mObserveFuture != null && !this.mObserveFuture.isCancelled()) {
            this.mObserveFuture.cancel(true);
        }
        this.mObserveFuture = null;
    }

    /**
     * デバイス情報の更新を行います。
     *
     * @param elements 取得情報の選択された種類
     * @return 0:成功または実行中、1:失敗
     */
    public int update(final List<String> elements) {

        final DeviceSettings settings = AppLifecycle.buildSnmpSettings();
        // Settings are built before this check, but a null or empty element list fails before any
        // other work.
        if (elements == null || elements.size() == 0) {
            return 1;
        }
        // A manually registered device is never queried: the finish callback runs on the caller's
        // thread with a null map and result 0, so only the update receiver is notified and mMap
        // stays unchanged.
        if (this.isManuallyRegister()) {
            this.updateOperationFinishNotify(null, null, 0);
            return 0;
        }
        // isDone is checked too, so a finished task whose callback has not yet cleared the field
        // does not block a new update; while one is running, this returns 0 and its pending
        // callback serves this caller.
        if (this.mUpdateFuture != null
                && !this.mUpdateFuture.isCancelled()
                && !this.mUpdateFuture.isDone()) {
            // 既に実行中のupdateが存在するので、コールバックが動くので何もせずに終了
            return 0;
        }

        if (!CNMLNetwork.isCheckSnmpSetting(settings)) {
            return 1;
        }

        // Raw map values are passed, so a missing Address, MACAddress or ModelName reaches the
        // operation as null; in this class isAvailableAdditionalUpdateForPrint and
        // canGetWebDAVInfo are false.
        final CNMLUpdateOperation operation =
                new CNMLUpdateOperation(this.mMap.get("Address"),
                        this.mMap.get("MACAddress"),
                        this.mMap.get("ModelName"),
                        this.isAvailableAdditionalUpdateForPrint(),
                        this.canGetWebDAVInfo(), elements, this.getAddressFamily(), settings);
        // リスナ設定
        operation.setReceiver(this);
        // タスクの実行
        try {
            this.mUpdateFuture = TaskExecutor.submit("DeviceUpdate", operation);
        } catch (RejectedExecutionException e) {
            this.mUpdateFuture = null;
            AppLog.logThrowable(e);
            return 1;
        }

        if (this.mUpdateFuture != null) {
            return 0;
        }

        return 1;
    }

    @Override
    public void updateOperationFinishNotify(final CNMLUpdateOperation operation,
                                             final HashMap<String, String> map, final int result) {

        // A null map, as from the manual-registration path, skips merging and hash recomputation.
        // Otherwise mHash is recomputed after the loop, so equals and hashCode can change when the
        // MAC or addresses change, and a list or hash lookup then matches under the new value.
        if (map != null) {
            final List<String> nameList = Arrays.asList(
                    "SuppliesNameBlack",
                    "SuppliesNameCyan",
                    "SuppliesNameMagenta",
                    "SuppliesNameYellow");

            final List<String> levelList = Arrays.asList(
                    "SuppliesLevelBlack",
                    "SuppliesLevelCyan",
                    "SuppliesLevelMagenta",
                    "SuppliesLevelYellow");

            // Each key goes to one place: a status field, a supplies map, an address setter, or
            // mMap via dataUpdate. HashMap order is unspecified, so if both IPAddress and
            // IPv6Address arrive, whichever is visited last survives and the other is removed.
            for (final String key : map.keySet()) {

                final String value = map.get(key);

                if ("MFPStatusCode".equals(key)) {
                    try {
                        // An unparsable or null MFPStatusCode throws NumberFormatException and
                        // leaves the previous mConnection in place.
                        this.mConnection = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        // 処理なし
                    }
                    continue;
                }

                if (nameList.contains(key)) {
                    // Supplies names and levels go to their own maps, not mMap, so getMap does not
                    // expose them.
                    this.mSuppliesNameMap.put(key, value);
                    continue;
                }

                if (levelList.contains(key)) {
                    this.mSuppliesLevelMap.put(key, value);
                    continue;
                }

                if ("PrintableStatus".equals(key)) {
                    try {
                        // Unlike MFPStatusCode, a bad PrintableStatus resets to 9 instead of
                        // keeping the old value.
                        this.mObservedPrintableStatus = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        this.mObservedPrintableStatus = 9;
                    }
                    continue;
                }

                if ("IPv6Address".equals(key)) {
                    // Null values are skipped; a non-empty value goes through the setter, which
                    // removes the other family key, while the setter drops an empty string.
                    if (value != null) {
                        this.setIpv6Address(value);
                    }
                    continue;
                }

                if ("IPAddress".equals(key)) {
                    if (value != null) {
                        this.setIpAddress(value);
                    }
                    continue;
                }

                // Every other key lands in mMap; dataUpdate drops null values, so a key reported
                // as null keeps its previous value.
                this.dataUpdate(key, value);
            }

            // HashCode再計算
            this.initHashCode();
        }

        // The receiver gets the operation's result code whether or not a map arrived.
        synchronized (this) {
            if (this.mUpdateReceiver != null) {
                this.mUpdateReceiver.onDeviceUpdateFinished(this, result);
            }
        }

        // Cleared last, so update and cancelUpdate see the task as active until the receiver has
        // been notified.
        this.mUpdateFuture = null;
    }

    /**
     * デバイス情報更新時に通知を受け取るリスナインタフェースです。
     *
     * @see DeviceInfo#setUpdateReceiver(DeviceUpdateListener)
     */
    public interface DeviceUpdateListener {
        /**
         * errorCode is the result handed to updateOperationFinishNotify; the manual-registration
         * path passes 0.
         */
        void onDeviceUpdateFinished(DeviceInfo device, int errorCode);
    }

    /**
     * デバイス監視の結果・変化を通知するリスナインタフェースです。
     *
     * @see DeviceInfo#startObserveDeviceStatus(long, boolean)
     */
    public interface ObserveReceiver {

        /**
         * 監視処理の結果通知です。
         *
         * @param device  監視対象のデバイスオブジェクト
         * @param status  プリンタの状態
         * @param status1 スキャナの状態
         * @param status2 ファクスの状態
         */
        void onObserveStarted(DeviceInfo device, int status, int status1, int status2);

        /**
         * 監視内容更新通知です。デバイスの状態が変化したときに呼ばれます。
         *
         * @param device  監視対象のデバイスオブジェクト
         * @param status  プリンタの状態
         * @param status1 スキャナの状態
         * @param status2 ファクスの状態
         */
        void onObserveChanged(DeviceInfo device, int status, int status1, int status2);
    }

    /**
     * 印刷追加更新を通知するリスナインタフェースです。
     */
    public interface AdditionalPrintReceiver {

        /**
         * 印刷追加更新の完了通知です。
         *
         * @param device 情報を更新したDeviceInfoそのもの
         * @param result 結果
         */
        void onAdditionalUpdateForPrintFinished(DeviceInfo device, int result);
    }

    /**
     * スキャン追加更新を通知するリスナインタフェースです。
     */
    public interface AdditionalScanReceiver {
    }
}
