/*
 * Carries settings for a DeviceInfo; of the constructor's SNMP parameters, only the community
 * string is kept, as the comparison key.
 */
package app.device.discovery;

import net.evdelin.CipherAlgorithm;
import net.evdelin.HashAlgorithm;
import net.evdelin.SnmpSecurityLevel;
import net.evdelin.SnmpVersion;

/**
 * DeviceInfoの設定処理引数クラス
 *
 */
public class DeviceSettings {

	/**
	 * コンストラクタ
	 */
	public DeviceSettings(
			SnmpVersion 		snmpVersion,
			String 			snmpCommunity,
	        String 			userName,
	        SnmpSecurityLevel secLevel, 
	        HashAlgorithm 	hashAlgorithm, 
	        String 			authPassword,
	        CipherAlgorithm 	cipherAlgorithm,
	        String 			privPassword
			) {
		this.key = snmpCommunity;
	}
	
	/** 比較キー */
	public String key = null;


}
