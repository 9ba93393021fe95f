/*
 * Queries a networked device through a native library for the device-information keys the caller
 * asks for, fills a string map, and reports that map and a result code to a listener. run() opens
 * a native handle, starts a background reverse DNS lookup when "Address" is wanted, then fetches
 * key groups in a fixed order and checks cancellation between steps. Some keys end the run as
 * failed when they can't be fetched, while others are skipped or given a fallback value. Each
 * native call's status is read through nativeCnmlUpdateGetLastResult right after the call. A
 * finally block closes the handle, cancels the lookup and notifies the receiver set by
 * setReceiver, using the object's lock shared with putAddress.
 */
package jp.co.fenrovex.android.cnml.device.operation;

import app.cache.CharsetLocale;
import app.plist.ArrayHolderH;
import app.plist.DeviceInfoReader;
import app.plist.PlistParser;
import app.cache.task.CancelableTask;
import app.cache.task.TaskExecutor;
import app.log.AppLog;
import app.device.discovery.DeviceSettings;
import app.device.discovery.dns.DnsReverseNameOperation;
import app.image.ImageUtils;
import net.evdelin.IpVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import jp.co.fenrovex.android.cnml.common.CNMLJCmnIconv;
import jp.co.fenrovex.android.cnml.common.CNMLNetwork;

/**
 * 機器情報更新処理.
 */
public class CNMLUpdateOperation extends CancelableTask implements DnsReverseNameOperation.DnsReverseNameListener {

	static {
		// Loads the library behind every native method below once, when the class is first
		// initialized, so a missing library makes the class itself fail to load.
		System.loadLibrary("mprint");
	}

	/** 文字コード. UTF-8. */
	private static final long CHARACTERSET_UTF8 = 106;
	/** 逆引きアドレス取得完了待ち回数. */
	private static final int REVERSE_NAME_WAIT_COUNT = 20;
	/** 逆引きアドレス取得完了待ちミリ秒数. */
	private static final int REVERSE_NAME_WAIT_MSEC = 100;
	/** 消耗品情報色数. */
	private static final int SUPPLIES_INFO_COLOR_NUM = 4;
	/** 判定対象. BDL イメージ. */
	private static final int BDL_IMAGE_SUPPORT = 0x02;
	/** 判定対象. BDL JPEG. */
	private static final int BDL_JPEG_SUPPORT = 0x04;
	/** 判定対象. BDL. */
	private static final int BDL_SUPPORT = 0x01;
	/** 判定対象. PDF ダイレクト. */
	private static final int PDF_DIRECT_SUPPORT = 0x08;
	/** 更新対象デバイスユーザーアドレス. */
	private final String mAddress;
	/** 更新対象デバイスMACアドレス. */
	private final String mMacAddress;
	/** モデル名. */
	private final String mModelName;
	/** CPCAアドミン所持フラグ.
	 * true:所持 false:未所持*/
	private final boolean mIsAvailableCPCAAdmin;
	/** WebDAV Scan サポートタイプが取得可能か.
	 * true:可能 false:不可能*/
	private final boolean mCanGetWebDAVInfo;
	/** 取得対象キー一覧. */
	private final List<String> mKeys;
	/** デバイス情報保持オブジェクト. */
	private final HashMap<String, String> mDeviceData = new HashMap<String, String>();

	/** WebDAVScan Platform ID Version サポート開始情報. */
	private static final int XPT2_WEB_DAV_SUPPORT_PLATFORM_ID_VERSION = 0x0303;
	
	/** アドレスファミリ. */
	private final IpVersion mAddressFamily;
	
	/** SNMP設定情報. */
	private final DeviceSettings mSnmpSettingInfo;
	/** 処理中の逆引き操作. */
	private Future<?> mReverseNameFuture = null;

	/** 逆引き名. */
	private String mDNSName = null;

	/**
	 * コンストラクタ.
	 * @param address 更新対象デバイスユーザーアドレス.
	 * @param macAddress 更新対象デバイスMACアドレス.
	 * @param modelName モデル名
	 * @param isAvailableCPCAAdmin CPCAアドミン所持フラグ. true:所持 false:未所持
	 * @param canGetWebDAVInfo WebDAVScan サポートタイプが取得可能な情報. true:可能 false:不可能
	 * @param keys 取得対象キー. 
	 * @param addressFamily アドレスファミリ.
	 * @param snmpSettingInfo SNMP設定情報.
	 */
	public CNMLUpdateOperation(String address, String macAddress, String modelName, boolean isAvailableCPCAAdmin,
			boolean canGetWebDAVInfo, List<String> keys, IpVersion addressFamily, DeviceSettings snmpSettingInfo) {
		this.mAddress = address;
		this.mMacAddress = macAddress;
		this.mModelName = modelName;
		this.mIsAvailableCPCAAdmin = isAvailableCPCAAdmin;
		this.mCanGetWebDAVInfo = canGetWebDAVInfo;
		// The list is copied so later changes by the caller can't alter a running query; a null
		// list becomes empty, which makes run() skip every device query and report failure.
		this.mKeys = (keys != null ? new ArrayList<String>(keys) : new ArrayList<String>());
		this.mAddressFamily = addressFamily;
		this.mSnmpSettingInfo = snmpSettingInfo;
	}

	/**
	 * Runs the whole query on the calling executor thread; every early return still passes through
	 * the finally block, which decides the result code from cancellation and updatedResult.
	 */
	@Override
	public void run() {
		// Stays null unless updateOpen succeeds; updateClose ignores null, so the finally block
		// can always call it.
		Object handle = null;
		// 結果. 0:成功 1:失敗 2:キャンセル
		int result = 0;
		HashMap<String, String> resultMap = null;
		// Only required keys assign this flag, and tolerated keys leave it alone. If it is false
		// when the run stops, the receiver gets result 1 with a null map; this includes the cases
		// where the device can't be checked, no keys were given or the open fails.
		boolean updatedResult = false;
		
		try {
			// Empties the shared map so values from an earlier run can't leak into this result.
			mDeviceData.clear();

			if (CNMLNetwork.canCheckDevice(mAddress)) {
				if (mKeys.size() > 0) {
					handle = updateOpen();
					if (handle != null) {
						if (mKeys.contains("Address")) {
							// アドレスの逆引き取得
							DnsReverseNameOperation operation = new DnsReverseNameOperation(mAddress);
							operation.setListener(this);
							// The lookup runs in parallel with the native queries below; its
							// answer arrives through dnsReverseNameOperationFinishNotify and is
							// collected by putAddress at the very end.
							mReverseNameFuture = TaskExecutor.submit("DeviceReverseName", operation);
						}
						
						// IPアドレス取得
						if ((mKeys.contains("IPAddress") || mKeys.contains("IPv6Address")) ) {
							// Either address key triggers one "IPAddress" query, and putResultData
							// files the answer under IPv6Address or IPAddress depending on its
							// format; a failed query ends the run as failed.
							updatedResult = putResultData("IPAddress", handle);
							if (super.isCanceled() || !updatedResult) {
								return;
							}
						}
						
						// Wake up device.
						String ipAddress = mDeviceData.get("IPAddress");
						// Only an IPv4-format answer is stored under IPAddress, so when the device
						// reported an IPv6 value or the key wasn't requested, the wake-up goes to
						// the user address.
						ipAddress = (ipAddress == null ? mAddress : ipAddress);
						CNMLNetwork.deviceWakeUp(ipAddress, mAddressFamily);
						if (super.isCanceled()) {
							return;
						}
						
						// Localization Character Set
						if (mKeys.contains("LocalizationCharacterSet") || mKeys.contains("DeviceName")) {
							if (super.isCanceled()) {
								return;
							}
							// Must run before DeviceName, because putResultData converts the
							// device name with the charset stored here; that's why requesting
							// DeviceName alone also triggers this step.
							putLocalizationCharacterSet(handle);
						}

						// ModelName
						String modelName = mModelName;
						if (mKeys.contains("ModelName")) {
							updatedResult = putResultData("ModelName", handle);
							if (super.isCanceled() || !updatedResult) {
								return;
							}
							modelName = mDeviceData.get("ModelName");
							// An empty model name from the device is treated as absent: it is
							// dropped from the map and modelName becomes null, which skips the
							// per-model table lookup and the PDF direct exclusion check.
							if (modelName != null && modelName.length() == 0) {
								mDeviceData.remove("ModelName");
								modelName = null;
							}
						}

						// MACアドレスは常に取得し、指定のMACアドレスと異なる場合は失敗とする
						String macAddress = nativeCnmlUpdate("MACAddress", handle);
						// The status is read here, before putResultData below makes its own native
						// call.
						int controllerError = nativeCnmlUpdateGetLastResult();
						updatedResult = putResultData("MACAddress", handle);
						if (super.isCanceled() || macAddress == null || macAddress.length() == 0 || 
								controllerError != 0 ||
								(mMacAddress != null && !mMacAddress.equals(macAddress))) {
							// 取得に失敗した場合は失敗として終了
							updatedResult = false;
							return;
						}
						if (mKeys.contains("MACAddress")) {
							mDeviceData.put("MACAddress", macAddress);
						}

						// DeviceName
						if (mKeys.contains("DeviceName")) {
							// A failed DeviceName query is tolerated: updatedResult keeps its
							// earlier value.
							putResultData("DeviceName", handle);
							if (super.isCanceled()) {
								return;
							}
						}
						
						// プリントサポートタイプ
						String[] printKeys = new String[] {"BDLImageSupportType", "BDLJPEGSupportType", "BDLSupportType", "PDFDirectSupportType", "PrintSupportType", "DeviceType"};
						boolean isPrintSupportOn = false;
						if (isContainsKey(mKeys, printKeys)) {
							// A single native call returns all print support flags as bits;
							// putSupportType expands them into separate "0"/"1" entries.
							int printSupportTypeBits = nativeCnmlUpdateGetPrintSupportTypeBits(handle);
							updatedResult = nativeCnmlUpdateGetLastResult() == 0;
							if (super.isCanceled() || !updatedResult) {
								return;
							}
							putSupportType(handle, modelName, printSupportTypeBits);
							// Any of the bits 0x01, 0x02 and 0x04 counts here, as it does for
							// PrintSupportType.
							isPrintSupportOn = ((printSupportTypeBits & (BDL_SUPPORT | BDL_IMAGE_SUPPORT | BDL_JPEG_SUPPORT)) != 0);
						}
						// DeviceType
						// (DeviceTypeはPrintSupportTypeに依存するため暗黙的処理が必要な特別対応)
						if (mKeys.contains("DeviceType")) {
							// When no print support bit is on, the short-circuit skips the device query
							// for DeviceType.
							if (!isPrintSupportOn || !putResultData("DeviceType", handle)) {
								// 何らかの理由でUpdateにFailedした場合は"0"
								mDeviceData.put("DeviceType", "0");
							}
						}
						
						// 機種別情報(plist)
						if (modelName != null) {
							// For models listed in the device info table, FunctionType,
							// PrintFeedDirection and IsColor come from that table; otherwise they
							// come from the device. In both paths a missing or empty value fails
							// the run. A null modelName skips both paths, and the keys are left
							// out without failing.
							if (DeviceInfoReader.containsKey(modelName)) {
								String ctlrVal = null;
								if (mKeys.contains("FunctionType")) {
									// For example, if the table returns null or "" here,
									// updatedResult becomes false, the run returns, and the
									// receiver gets result 1.
									ctlrVal = DeviceInfoReader.getIntegerAsString(modelName, "FunctionType");
									if (ctlrVal != null && ctlrVal.length() > 0) {
										updatedResult = true;
									} else {
										updatedResult = false;
									}
									if (super.isCanceled() || !updatedResult) {
										return;
									}
									mDeviceData.put("FunctionType", ctlrVal);
								}
								if (mKeys.contains("PrintFeedDirection")) {
									ctlrVal = DeviceInfoReader.getIntegerAsString(modelName, "PrintFeedDirection");
									if (ctlrVal != null && ctlrVal.length() > 0) {
										updatedResult = true;
									} else {
										updatedResult = false;
									}
									if (super.isCanceled() || !updatedResult) {
										return;
									}
									mDeviceData.put("PrintFeedDirection", ctlrVal);
								}
								if (mKeys.contains("IsColor")) {
									ctlrVal = DeviceInfoReader.getIntegerAsString(modelName, "IsColor");
									if (ctlrVal != null && ctlrVal.length() > 0) {
										updatedResult = true;
									} else {
									updatedResult = false;
									}
									if (super.isCanceled() || !updatedResult) {
										return;
									}
									mDeviceData.put("IsColor", ctlrVal);
								}
								
							} else {
								// コントローラから取得
								if (mKeys.contains("FunctionType")) {
									updatedResult = putResultData("FunctionType", handle);
									if (super.isCanceled() || !updatedResult) {
										return;
									}
								}
								if (mKeys.contains("PrintFeedDirection")) {
									updatedResult = putResultData("PrintFeedDirection", handle);
									if (super.isCanceled() || !updatedResult) {
										return;
									}
								}
								if (mKeys.contains("IsColor")) {
									updatedResult = putResultData("IsColor", handle);
									if (super.isCanceled() || !updatedResult) {
										return;
									}
								}
							}
						}

						// IsEFI
						if (mKeys.contains("IsEFI")) {
							// IsEFI and MFPStatusCode below are optional: a failed query only
							// leaves the key out of the map.
							putResultData("IsEFI", handle);
							if (super.isCanceled()) {
								return;
							}
						}

						// MFPStatusCode
						if (mKeys.contains("MFPStatusCode")) {
							putResultData("MFPStatusCode", handle);
							if (super.isCanceled()) {
								return;
							}
						}

						// WebDAVScanSupportType
							// (WebDAVScanSupportTypeはバージョン情報に依存するため暗黙的処理が必要な特別対応)
						String[] webDavScanKeys = new String[] {"PlatformId", "PlatformIdVersion", "WebDAVScanSupportType", "DocumentFeederSupportType"};
						if (isContainsKey(mKeys, webDavScanKeys)) {
							// PlatformIdVersion is asked for only after PlatformId succeeds. Both
							// values feed canGetWebDAVScanInfo, and their failures are tolerated.
							boolean simpleOK = putResultData("PlatformId", handle);
							if (simpleOK) {
								putResultData("PlatformIdVersion", handle);
							}
							if (super.isCanceled()) {
								return;
							}
						}
						// When canGetWebDAVScanInfo is false, this key and
						// DocumentFeederSupportType are not queried and are simply missing from
						// the map.
						if (mKeys.contains("WebDAVScanSupportType") && canGetWebDAVScanInfo()) {
							putResultData("WebDAVScanSupportType", handle);
							if (super.isCanceled()) {
								return;
							}
						}
						if (mKeys.contains("DocumentFeederSupportType") && canGetWebDAVScanInfo()) {
							putResultData("DocumentFeederSupportType", handle);
							if (super.isCanceled()) {
								return;
							}
						}
						
						// Engine
						if (mKeys.contains("Engine")) {
							// A failed Engine query is stored as "0" rather than left out.
							if (!putResultData("Engine", handle)) {
								// 取得失敗の場合0を入れる
								mDeviceData.put("Engine", "0");
							}
						}
						
						// FirmVersion
						String[] firmKeys = new String[] {"FirmMainName", "FirmMainVersion", 
								"FirmControllerPlatformName", "FirmControllerPlatformVersion"};
						if (isContainsKey(mKeys, firmKeys)) {
							if (super.isCanceled()) {
								return;
							}
							// Asking for any one of the four firmware keys fetches and stores all
							// four together.
							putFirmVersion(handle);
						}
						
						// 消耗品情報
						String[] suppliesNameKeys = new String[] {
								"SuppliesNameBlack", "SuppliesNameCyan", "SuppliesNameMagenta", "SuppliesNameYellow"};
						String[] suppliesLevelKeys = new String[] {
								"SuppliesLevelBlack", "SuppliesLevelCyan", "SuppliesLevelMagenta", "SuppliesLevelYellow"};
						if (isContainsKey(mKeys, suppliesNameKeys) || isContainsKey(mKeys, suppliesLevelKeys)) {
							if (super.isCanceled()) {
								return;
							}
							// Likewise, any name or level key fetches the names and levels of all
							// four colors in one call.
							putSuppliesInfo(handle);
						}
						
						// PrintableStatus
						if (mKeys.contains("PrintableStatus")) {
							// A failure here does not change updatedResult; the fallback status
							// value is stored instead.
							boolean printableResult = putResultData("PrintableStatus", handle);
							if (super.isCanceled()) {
								return;
							}
							// 正常に取得できない場合、取得エラーとして印刷可能ステータスを設定。
							if (!printableResult) {
								mDeviceData.put("PrintableStatus", String.valueOf(9));
							}
						}

						// DNS逆引きの待機
						if (mKeys.contains("Address")) {
							// Runs last so the reverse lookup has had the whole query time to
							// finish before putAddress starts waiting.
							putAddress(handle);
						}
					}
				}
			}
		} finally {
			updateClose(handle);

			// The lookup callback sets the field to null from another thread, so the field is read
			// once into a local before it is checked and cancelled.
			Future<?> reverseNameFuture = mReverseNameFuture;
			if (reverseNameFuture != null) {
				// Cancels with interruption a lookup that is still running; on a finished future
				// the call has no effect.
				reverseNameFuture.cancel(true);
				mReverseNameFuture = null;
			}

			// Cancellation takes priority and gives result 2 with the partial map; otherwise a
			// false updatedResult gives 1 with a null map, and success gives 0. The map passed on
			// is the live field, not a copy.
			if (super.isCanceled()) {
				result = 2;
				resultMap = mDeviceData;
			} else if (!updatedResult) {
				result = 1;
			} else {
				resultMap = mDeviceData;
			}

			// Synchronized with setReceiver so the receiver is read under the same lock; with no
			// receiver, the result is dropped.
			synchronized (this) {
				if (mReceiver != null) {
					mReceiver.updateOperationFinishNotify(this, resultMap, result);
				}
			}
		}
	}

	/**
	 * 検索対象のキーが存在するか判断.
	 * @param targetKeys 検索対象のキー一覧.
	 * @param keys 判定するキーの配列.
	 * @return boolean true: 存在する. false: 存在しない.
	 */
	private boolean isContainsKey(List<String> targetKeys, String[] keys) {
		// Returns true as soon as any one of the given keys was requested; for example, a request
		// holding only "FirmMainVersion" matches the firmware group.
		if (targetKeys == null || keys == null) {
			return false;
		}
		for (String key : keys) {
			if (targetKeys.contains(key)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * データ取得.
	 * @param key キー.
	 * @param handle 情報ハンドル.
	 * @return boolean true: 取得完了. false: 取得失敗.
	 */
	private boolean putResultData(final String key, Object handle) {
		// Returns true only when the query status was 0; on a failure the map is left untouched.
		boolean result = false;
		// The DeviceName branch never changes this, so DeviceName always counts as fetched and
		// stores null when no bytes come back.
		int commandResult = 0;
		if (key != null && handle != null) {
			// キーに格納する情報を取得
			String value = null;
			if (key.equals("DeviceName")) {
				byte[] deviceNameBinary = nativeCnmlUpdateGetDeviceName(handle);
				if (deviceNameBinary != null) {
					// 内部情報はUTF-8のため、ロケール変換した文字コードを利用
					String defaultLocaleEncoding = mDeviceData.get("LocalizationCharacterSet");
					// No stored charset means the device reported UTF-8, or the charset step
					// failed; the bytes are then decoded with the platform default charset.
					if (defaultLocaleEncoding == null) {
						// 内部形式はUTF-8のため、そのまま利用
						value = new String(deviceNameBinary);
					} else {
						byte[] encodedValueByte = null;
						// Empty input skips the conversion, and an empty or failed conversion both
						// end up as "".
						if (deviceNameBinary.length > 0) {
							encodedValueByte = CNMLJCmnIconv.encodeString(deviceNameBinary, defaultLocaleEncoding, null, 0, null);							
						}
						if (encodedValueByte != null) {
							// The converted bytes are again decoded with the platform default
							// charset.
							value = new String(encodedValueByte);
						} else {
							value = "";
						}
					}
				}
			} else if (key.equals("MFPStatusCode")) {
				// The status bits come back as a long and are stored as a decimal string; a
				// nonzero status leaves the value null and the call returns false.
				long statusBit = nativeCnmlUpdateGetStatusBits(handle);
				commandResult = nativeCnmlUpdateGetLastResult();
				if (commandResult == 0) {
					value = String.valueOf(statusBit);
				}
			} else {
				value = nativeCnmlUpdate(key, handle);
				commandResult = nativeCnmlUpdateGetLastResult();
			}
			// キーに情報を格納
			if (commandResult == 0) {
				// IPAddress判定
				if (key.equals("IPAddress") || key.equals("IPv6Address")) {
					// An IPv6-format answer is filed under IPv6Address and anything else under
					// IPAddress, whichever of the two keys was asked for.
					if (CNMLNetwork.isIPv6Address(value)) {
						mDeviceData.put("IPv6Address", value);
					} else {
						mDeviceData.put("IPAddress", value);
					}
				} else {
					mDeviceData.put(key, value);
				}
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * コントローラアップデートをオープン.
	 * @return コントローラアップデートのオブジェクト.
	 */
	private Object updateOpen() {
		// Opens the session with the user address, the SNMP settings key and the address family
		// value; the other arguments are fixed values passed through as they are. A nonzero status
		// discards the handle, and run() then queries nothing.
		Object controller = nativeCnmlUpdateOpen(mAddress, 100, mSnmpSettingInfo.key, mAddressFamily.value, 0, null, 2, 1, null, 1, null);
		int controllerError = nativeCnmlUpdateGetLastResult();
		if (controllerError != 0) {
			controller = null;
		}
		return controller;
	}
	
	/**
	 * コントローラアップデートオブジェクトを閉じる.
	 * @param handle コントローラアップデートオブジェクト.
	 */
	private static void updateClose(Object handle) {
		// Null-tolerant so the finally block in run() can call it even when the open failed.
		if (handle != null) {
			nativeCnmlUpdateClose(handle);
		}
	}
	
	/**
	 * 逆引きしたデバイスアドレスを格納.
	 * @param controller コントローラアップデートオブジェクト.
	 */
	private void putAddress(Object controller) {
		// オペレーション終了待ち
		if (isOperating(mReverseNameFuture)) {
			// Polls at most REVERSE_NAME_WAIT_COUNT times at REVERSE_NAME_WAIT_MSEC each, so the
			// wait lasts about 2 seconds at most (20 × 100 ms). It stops early when the lookup
			// finishes or is cancelled, or when this task is cancelled.
			int i = 0;
			while (isOperating(mReverseNameFuture) && !super.isCanceled() && i < REVERSE_NAME_WAIT_COUNT) {
				synchronized (this) {
					try {
						// wait() requires holding this object's monitor, hence the synchronized
						// block; an interruption throws, gets logged and ends the waiting.
						this.wait(REVERSE_NAME_WAIT_MSEC);
					} catch (Exception e) {
						AppLog.logThrowable(e);
						break;
					}
					i++;
				}
			}
		}
		
		// If the lookup hasn't finished in time or produced no name, Address is left out; this
		// never fails the run.
		if (mDNSName != null) {
			mDeviceData.put("Address", mDNSName);
		}
	}

	
	/**
	 *  処理が実行中か判定.
	 * @param o 処理のFuture.
	 * @return 実行中フラグ,true 実行中,false 未実行.
	 */
	private static boolean isOperating(Future<?> o) {
		if (o == null) {
			return false;
		}
		
		// A null future also counts as not running; that is the state after the callback clears
		// the field.
		if (o.isCancelled() || o.isDone()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * ローカライズキャラクタセットを取得し、UTF-8以外の場合はロケールの文字コードを格納.
	 * @param handle コントローラアップデートオブジェクト.
	 */
	private void putLocalizationCharacterSet(Object handle) {
		long localizationCharacterSet = nativeCnmlUpdateGetLocalizationCharacterSet(handle);
		// A charset is stored only when the call succeeded and the device reports a set other than
		// CHARACTERSET_UTF8. The stored name is the charset for the phone's current locale, not
		// the value the device reported.
		if (nativeCnmlUpdateGetLastResult() == 0 && localizationCharacterSet != CHARACTERSET_UTF8) {
			CharsetLocale.CharsetEntry localeInfo = CharsetLocale.findCharsetForLocale();
			String charact = localeInfo.charsetName;
			mDeviceData.put("LocalizationCharacterSet", charact);
		}
	}

	/**
	 * Print Support Type.
	 * @param controller コントローラアップデートオブジェクト.
	 * @param modelName モデル名.
	 * @param printSupportTypeBits サポートタイプのビット.
	 */
	private void putSupportType(Object controller, String modelName, int printSupportTypeBits) {
		// PrintSupportType becomes "1" only when a BDL bit is set; the PDF direct bit alone
		// doesn't count. For example, bits 0x03 give BDLSupportType "1", BDLImageSupportType "1",
		// BDLJPEGSupportType "0" and PDFDirectSupportType "0".
		boolean isPrintSupportOn = false;
		// BDL Image Type
		if ((printSupportTypeBits & BDL_IMAGE_SUPPORT) == BDL_IMAGE_SUPPORT) {
			mDeviceData.put("BDLImageSupportType", "1");
			isPrintSupportOn = true;
		} else {
			mDeviceData.put("BDLImageSupportType", "0");
		}
		// BDL JPEG Type
		if ((printSupportTypeBits & BDL_JPEG_SUPPORT) == BDL_JPEG_SUPPORT) {
			mDeviceData.put("BDLJPEGSupportType", "1");
			isPrintSupportOn = true;
		} else {
			mDeviceData.put("BDLJPEGSupportType", "0");
		}
		// BDL Type
		if ((printSupportTypeBits & BDL_SUPPORT) == BDL_SUPPORT) {
			mDeviceData.put("BDLSupportType", "1");
			isPrintSupportOn = true;
		} else {
			mDeviceData.put("BDLSupportType", "0");
		}
		// PDF Direct Type
		if ((printSupportTypeBits & PDF_DIRECT_SUPPORT) == PDF_DIRECT_SUPPORT) {
			// The exclusion list is loaded once into a static holder shared by all instances; if
			// the file isn't an array, the holder stays null and loading is tried again on the
			// next call.
			if (ArrayHolderH.rootArray == null) {
				PlistParser.PlistNode plistArrayNode = PlistParser.loadPlist("driver/plist/UnSupportPDFDirectDeviceList.plist");
				if (plistArrayNode instanceof PlistParser.PlistArray) {
					ArrayHolderH.rootArray = (PlistParser.PlistArray) plistArrayNode;
				}
			}
			PlistParser.PlistArray uNSupportPDFDirectPrintDeviceListInfo = ArrayHolderH.rootArray;
				
			boolean containsModel = false;
			if (uNSupportPDFDirectPrintDeviceListInfo != null && modelName != null) {
				int index = uNSupportPDFDirectPrintDeviceListInfo.indexOf(modelName);
				if (index >= 0) {
					containsModel =  true;
				}
			}
			// When the PDF bit is set, support is "1" unless the model appears in the list; a
			// missing list or a null modelName also gives "1".
			if (containsModel == false) {
				mDeviceData.put("PDFDirectSupportType", "1");
			} else {
				mDeviceData.put("PDFDirectSupportType", "0");
			}
		} else {
			mDeviceData.put("PDFDirectSupportType", "0");
		}
		if (isPrintSupportOn) {
			mDeviceData.put("PrintSupportType", "1");
		} else {
			mDeviceData.put("PrintSupportType", "0");
		}
	}
	
	/**
	 * WebDAVScan サポートタイプ取得可能判定.
	 * @return boolean true: 取得可能. false: 取得不可能.
	 */
	private boolean canGetWebDAVScanInfo() {
		// When the constructor flag is false, the answer comes from PlatformId and
		// PlatformIdVersion stored earlier in this run, each parsed with 0 as the default.
		if (mCanGetWebDAVInfo) {
			return true;
		}
		// 両方あるかチェックは行っておらず、あるものとして処理を行う
		int platformId = ImageUtils.parseIntOrDefault(mDeviceData.get("PlatformId"), 0);
		int platformIdVersion = ImageUtils.parseIntOrDefault(mDeviceData.get("PlatformIdVersion"), 0);
		if (platformId == 101) {
			return true;
		}
		// For example, PlatformId 100 with version 771 (0x0303) or higher gives true, while 770
		// gives false; PlatformId 101 is accepted at any version.
		if (platformId == 100 && platformIdVersion >= XPT2_WEB_DAV_SUPPORT_PLATFORM_ID_VERSION) {
			return true;
		}
		return false;
	}
	
	/**
	 * Firm Versionを取得.
	 * @param controller コントローラアップデートオブジェクト.
	 */
	private void putFirmVersion(Object controller) {
		// mIsAvailableCPCAAdmin is passed through as the admin-version flag. The result is used
		// only with a zero status and at least four entries, and otherwise nothing is stored and
		// the run goes on.
		String[] fwVersion = nativeCnmlUpdateGetVersionInfo(controller, mIsAvailableCPCAAdmin);
		int controllerError = nativeCnmlUpdateGetLastResult();
		if (controllerError == 0 && fwVersion != null && VERSION_INFO_ARRAY_SIZE <= fwVersion.length) {
			mDeviceData.put("FirmMainName", fwVersion[VERSION_INFO_ARRAY_INDEX_MAIN_NAME]);
			mDeviceData.put("FirmMainVersion", fwVersion[VERSION_INFO_ARRAY_INDEX_MAIN_VERSION]);
			mDeviceData.put("FirmControllerPlatformName", fwVersion[VERSION_INFO_ARRAY_INDEX_CONTROLLER_PLATFORM_NAME]);
			mDeviceData.put("FirmControllerPlatformVersion", fwVersion[VERSION_INFO_ARRAY_INDEX_CONTROLLER_PLATFORM_VERSION]);
		}
	}
	
	/** バージョン情報取得クラスのコントローラ情報の配列の添字. メインFWバージョン. */
	private static final int VERSION_INFO_ARRAY_INDEX_MAIN_VERSION = 0;
	/** バージョン情報取得クラスのコントローラ情報の配列の添字. メインFW名. */
	private static final int VERSION_INFO_ARRAY_INDEX_MAIN_NAME = 1;
	/** バージョン情報取得クラスのコントローラ情報の配列の添字. コントローラプラットフォームバージョン. */
	private static final int VERSION_INFO_ARRAY_INDEX_CONTROLLER_PLATFORM_VERSION = 2;
	/** バージョン情報取得クラスのコントローラ情報の配列の添字. コントローラプラットフォーム名. */
	private static final int VERSION_INFO_ARRAY_INDEX_CONTROLLER_PLATFORM_NAME = 3;
	/** バージョン情報取得クラスのコントローラ情報の配列のサイズ. */
	private static final int VERSION_INFO_ARRAY_SIZE = 4;
	
	/**
	 * デバイス消耗品情報を取得.
	 * @param controller コントローラアップデートオブジェクト.
	 */
	private void putSuppliesInfo(Object controller) {
		String[] suppliesNameKeys = new String[] {
				"SuppliesNameBlack", "SuppliesNameCyan", "SuppliesNameMagenta", "SuppliesNameYellow"};
		String[] suppliesLevelKeys = new String[] {
				"SuppliesLevelBlack", "SuppliesLevelCyan", "SuppliesLevelMagenta", "SuppliesLevelYellow"};
		
		// -1 marks a level the native call did not fill. A level of 0 is still stored, and array
		// positions follow the key order black, cyan, magenta, yellow.
		final int NO_LEVEL = -1;
		String[] suppliesNames = new String[SUPPLIES_INFO_COLOR_NUM];
		long[] suppliesLevel = new long[SUPPLIES_INFO_COLOR_NUM];
		for (int i = 0; i < SUPPLIES_INFO_COLOR_NUM; i++) {
			suppliesNames[i] = null;
			suppliesLevel[i] = NO_LEVEL;
		}
		
		// The arrays are filled in place; the int return value is ignored, and success is judged
		// only by the last-result status.
		nativeCnmlUpdateGetSuppliesInfo(controller, suppliesNames, suppliesLevel);
		int controllerError = nativeCnmlUpdateGetLastResult();
		if (controllerError == 0) {
			for (int i = 0; i < SUPPLIES_INFO_COLOR_NUM; i++) {
				// Name
				if (suppliesNames[i] != null) {
					mDeviceData.put(suppliesNameKeys[i], suppliesNames[i]);
				}
				// Level
				if (suppliesLevel[i] > NO_LEVEL) {
					String levelStr = String.valueOf(suppliesLevel[i]);
					mDeviceData.put(suppliesLevelKeys[i], levelStr);
				}
			}
		}
	}
	
	/**
	 * 逆引き処理完了.
	 * @param operation 処理済みオペレーション.
	 * @param address 変換済みアドレス.
	 */
	@Override
	public void dnsReverseNameOperationFinishNotify(DnsReverseNameOperation operation, String address) {
		// Called from the lookup thread. Clearing the future makes isOperating return false, so
		// putAddress stops waiting; the name may be null.
		mReverseNameFuture = null;
		mDNSName = address;
	}
	
	/** ネイティブ. 機器情報更新開始. */
	private static native Object nativeCnmlUpdateOpen(String address, long tryCount, 
			String key1, long val1, long val2, String key2, long val3, long val4, String key3, long val5, String key6);
	/** ネイティブ. 機器情報更新. */
	private static native String nativeCnmlUpdate(String key, Object handle);
	/** ネイティブ. 機器情報更新終了. */
	private static native void nativeCnmlUpdateClose(Object controller);
	/** ネイティブ. 最後の結果取得. */
	private static native int nativeCnmlUpdateGetLastResult();
	/** ネイティブ. デバイス名を取得. */
	private static native byte[] nativeCnmlUpdateGetDeviceName(Object controller);
	/** ネイティブ. ステータスビットを取得. */
	private static native long nativeCnmlUpdateGetStatusBits(Object controller);
	/** ネイティブ. デバイス消耗品情報を取得. */
	private static native int nativeCnmlUpdateGetSuppliesInfo(Object controller, String[] names, long[] level);
	/** ネイティブ. バージョン情報を取得 */
	private static native String[] nativeCnmlUpdateGetVersionInfo(Object controller, boolean getAdminVer);
	/** ネイティブ. ローカライズキャラクタセット情報を取得 */
	private static native long nativeCnmlUpdateGetLocalizationCharacterSet(Object controller);
	/** ネイティブ. プリントサポートタイプビットの取得. */
	private static native int nativeCnmlUpdateGetPrintSupportTypeBits(Object controller);
	
	/** 更新リスナ. */
	public interface UpdateListener {
		/**
		 * 機器情報更新終了.
		 * @param operation オペレーション.
		 * @param deviceData 機器情報.
		 * @param result 結果.
		 */
		void updateOperationFinishNotify(CNMLUpdateOperation operation, HashMap<String, String> deviceData, int result);
	}

	/** 更新リスナ. */
	private UpdateListener mReceiver;

	/**
	 * 更新リスナを指定.
	 * @param receiver 更新リスナ.
	 */
	public void setReceiver(UpdateListener receiver) {
		// Uses the same lock that run() holds when it notifies, so changing the receiver doesn't
		// race with the final notification.
		synchronized (this) {
			mReceiver = receiver;
		}
	}
}
