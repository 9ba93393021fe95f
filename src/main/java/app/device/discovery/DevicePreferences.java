/*
 * Stores device attribute maps in a shared SharedPreferences instance, under keys built from a
 * base key and each attribute name. The prefs field must be assigned before use; while it is null,
 * load returns null, the save methods return false, and saveDeviceList does nothing. loadDevices
 * and saveDevices read and write only the names in activeKeys. saveDeviceList stores each device
 * under the base key plus a four-digit index, then erases entries left at higher indexes by a
 * longer earlier list.
 */
package app.device.discovery;

import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.StringUtil;

/**
 * デバイス設定情報 SharedPreferences アクセスクラス
 *
 */
public class DevicePreferences
{
    /** 格納用キー */
    public static final List<String> deviceInfoKeys = new ArrayList<String>();
    static {
        deviceInfoKeys.add("Address");						//アドレス
        deviceInfoKeys.add("MACAddress");					//MACアドレス
        deviceInfoKeys.add("ModelName");					//機種名
        deviceInfoKeys.add("DeviceName");					//デバイス名
        deviceInfoKeys.add("IPAddress");					//IPアドレス
        deviceInfoKeys.add("IPv6Address");				//IPv6アドレス
        deviceInfoKeys.add("FunctionType");				//機能情報
        deviceInfoKeys.add("PrintFeedDirection");		//給紙方向
        deviceInfoKeys.add("PrintSupportType");			//印刷機能サポート情報
        deviceInfoKeys.add("BDLSupportType");			//BDLサポート情報
        deviceInfoKeys.add("BDLImageSupportType");		//BDL画像サポート情報
        deviceInfoKeys.add("BDLJPEGSupportType");		//BDL JPEGサポート情報
        deviceInfoKeys.add("PDFDirectSupportType");		//PDF DIRECT Print対応
        deviceInfoKeys.add("UsePDFDirectPrintType");	//PDF DIRECT Printを使用するか判定
        deviceInfoKeys.add("IsEFI");						//EFIフラグ
        deviceInfoKeys.add("IsAnyplacePrint");			//anyplace printフラグ
        deviceInfoKeys.add("IsColor");					//カラーデバイスフラグ
        deviceInfoKeys.add("PrintPort");					//印刷ポート
        deviceInfoKeys.add("MFPStatusCode");				//MFPデバイスステータス
        deviceInfoKeys.add("LocalizationCharacterSet");	//ローカライズ対応文字セット
        deviceInfoKeys.add("WebDAVScanSupportType");	//WebDAVスキャンサポート情報
        deviceInfoKeys.add("WSDScanSupportType");		//WSDスキャン対応情報
        deviceInfoKeys.add("LPRQueueName");				//LPRキュー名
        deviceInfoKeys.add("CustomName");					//カスタム名
        deviceInfoKeys.add("DocumentFeederSupportType");//ADF対応情報
        deviceInfoKeys.add("MeapCMSAppletStatusKey");	//MEAP/CMS対応アプリの対応情報
        deviceInfoKeys.add("MeapAppletType");			//MEAPアプレット種別
        deviceInfoKeys.add("UseByteCountType");			//バイトカウントの利用可否判定
        deviceInfoKeys.add("ScanSupportType");			//スキャン機能サポート情報
        deviceInfoKeys.add("Engine");						//エンジン情報
        deviceInfoKeys.add("FirmMainName");				//ファーム名
        deviceInfoKeys.add("FirmMainVersion");			//ファームバージョン
        deviceInfoKeys.add("FirmControllerPlatformName");//コントローラプラットフォーム名
        deviceInfoKeys.add("FirmControllerPlatformVersion");//コントローラプラットフォームバージョン
        deviceInfoKeys.add("UserAuthenticationSupportType");//ユーザ認証サポート情報
        deviceInfoKeys.add("DeviceType");					//デバイス種別
        deviceInfoKeys.add("PlatformId");					//プラットフォームID
        deviceInfoKeys.add("PlatformIdVersion");			//プラットフォームIDバージョン
    }
    
    /**
     * 数値インデックス -&gt; 文字列に変換用<br/>
     * %04d 相当のフォーマットに相当する
     */
    public static final DecimalFormat indexFormat = new DecimalFormat("0000");
    
    /** {@link SharedPreferences} */
    public static SharedPreferences prefs = null;
    
    /** 読み書きの対象とするキー */
    public static final List<String> activeKeys = new ArrayList<String>();

    /**
     * デバイス情報を読み出す
     * @param baseKey デバイス情報のキー情報(プリファレンス保存用キーの基準となる)
     * @return デバイス情報のマップ
     */
    public static HashMap<String, String> loadDevices(String baseKey) {
    	// The static field is read once into a local, so a concurrent reassignment cannot switch
    	// instances partway through.
    	SharedPreferences prefs = DevicePreferences.prefs;

    	if (baseKey == null || prefs == null) {
    		return null;
    	}

    	// The map is created lazily, so the result is null, not an empty map, when no active key
    	// has a stored non-empty value.
    	HashMap<String, String> deviceMap = null;

        // The active key list is copied first, so the loop runs over a snapshot even if activeKeys
        // changes meanwhile.
        List<String> keys = new ArrayList<String>(activeKeys);
        for (String key: keys) {
            String prefsKey = StringUtil.concat(baseKey, key);

            if (prefs.contains(prefsKey)) {
                String value = prefs.getString(prefsKey, null);

                // Stored empty strings are treated the same as missing entries.
                if (value != null && value.length() > 0) {
                	if (deviceMap == null) {
                		deviceMap = new HashMap<String, String>();
                	}
                	deviceMap.put(key, value);
                }
            }
        }
        return deviceMap;
    }

    /**
     * デバイス情報を保存する
     * @param baseKey デバイス情報のキー情報(プリファレンス保存用キーの基準となる)
     * @param deviceMap デバイス情報のマップ
     * @return 保存に成功した場合true
     */
    public static boolean saveDevices(String baseKey, HashMap<String, String> deviceMap) {
    	SharedPreferences prefs = DevicePreferences.prefs;
    	
    	if (prefs == null) {
    		return false;
    	}

        SharedPreferences.Editor editor = prefs.edit();
        
        if (editor == null) {
        	return false;
        }

        if (deviceMap == null) {
        	// A null map is treated as empty, which makes the loop below remove every active key
        	// under baseKey.
        	deviceMap = new HashMap<String, String>(0);
        }

        List<String> keys = new ArrayList<String>(activeKeys);
        for (String key: keys) {
        	String path = StringUtil.concat(baseKey, key);
        	String value = deviceMap.get(key);
            // Active keys that are absent or null in the map are removed, so after the commit the
            // stored active entries match the map; names outside activeKeys are left alone.
            if (!deviceMap.containsKey(key) || value == null) {
            	editor.remove(path);
            }
            else {
            	editor.putString(path, deviceMap.get(key));
            }
        }

        // commit writes synchronously and reports whether the write succeeded.
        return editor.commit();
    }

    /**
     * デフォルトデバイスのインデックスを保存する
     * @param defaultDeviceIndex デフォルトデバイスのインデックス
     * @return 保存に成功した場合true
     */
    public static boolean saveDefaultDeviceIndex(int defaultDeviceIndex) {
    	SharedPreferences prefs = DevicePreferences.prefs;
    	
    	if (prefs == null) {
    		return false;
    	}

        SharedPreferences.Editor editor = prefs.edit();
        
        if (editor == null) {
        	return false;
        }
        
        // This value is stored under a fixed key with no base-key prefix.
        editor.putInt("DefaultDeviceIndex", defaultDeviceIndex);
        
        return editor.commit();
    }

    /**
     * デバイスリストを保存する<br/>
     * 引数で渡されたデバイスリストの内容に置き換える<br/>
     * @param baseKey デバイス情報のキー情報(プリファレンス保存用キーの基準となる)
     * @param deviceList 保存するデバイスリスト
     */
    public static void saveDeviceList(String baseKey, List<DeviceInfo> deviceList) {
    	SharedPreferences prefs = DevicePreferences.prefs;
    	
    	if (deviceList == null || prefs == null) {
    		return;
    	}

    	int size = deviceList.size();

    	// 新しい物を保存
    	int index = 0;
    	for (; index < size; ++index) {
    		DeviceInfo device = deviceList.get(index);
    		// For example, base key "Dev" and index 3 give "Dev0003".
    		String indexBaseKey = StringUtil.newBuilder(baseKey).append(indexFormat.format(index)).toString();
    		saveDevices(indexBaseKey, device.getMap());
    	}

    	// 残っている古いデバイス情報を消去
    	HashMap<String, String> tmpMap = new HashMap<String, String>(0);
    	// The loop continues from index == size; for example, if five devices were stored before
    	// and three now, indexes 0003 and 0004 are erased by saving an empty map, and the scan
    	// stops at 0005, the first index with no Address entry.
    	while (true) {
    		String indexBaseKey = StringUtil.newBuilder(baseKey).append(indexFormat.format(index)).toString();
    		// アドレスが無ければ対象無しとみなす
    		if (!prefs.contains(indexBaseKey + "Address")) {
    			break;
    		}
    		saveDevices(indexBaseKey, tmpMap);
    		++index;
    	}
    }
}
