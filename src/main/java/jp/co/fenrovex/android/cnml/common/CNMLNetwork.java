/*
 * Wraps native network routines in static helpers that wake devices, classify address strings,
 * derive directed and all-node addresses and check whether DNS is reachable. Wake-up addresses go
 * through createNetworkAddress, so IPv6 link-local or broadcast targets get a scope suffix. DNS
 * reachability is judged from the active network's DNS servers, read through ConnectivityManager,
 * and is cached in static fields for thirty seconds. canCheckDevice reads that cached result for
 * host names.
 */
package jp.co.fenrovex.android.cnml.common;

import app.image.ImageUtils;
import app.util.StringUtil;
import app.core.AppLifecycle;
import app.log.AppLog;
import app.device.discovery.DeviceSettings;
import net.evdelin.IpVersion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CNMLNetwork {

	private static final int MAX_DNS_PROPERTIES = 2;

	private CNMLNetwork() {}

	/**
	 * With an address, the address is scope-normalised and sent once with ipVersion.value, and
	 * ipVersion is read only in that case. Without an address, AppLifecycle.deviceFilter.value
	 * picks the sends: bit 1 sends a null address with 1, and bit 2 sends to the native wake-up
	 * IPv6 address with 2. So a value of 3 sends both, and 2 sends only the second.
	 */
	public static void deviceWakeUp(final String sendAddress,
			final IpVersion ipVersion){
		if( sendAddress != null ){
			nativeCnmlNetworkDeviceWakeUp(CNMLNetwork.createNetworkAddress(sendAddress), ipVersion.value);
		}else{
			final int deviceFilter = AppLifecycle.deviceFilter.value;
			if(( deviceFilter & 1 ) > 0 ){
				nativeCnmlNetworkDeviceWakeUp((String)null, 1L );
			}
			if(( deviceFilter & 2 ) > 0 ){
				final String accessToAddress = CNMLNetwork.createNetworkAddress( nativeCnmlNetworkGetWakeUpIPv6Address() );
				// A null native address stays null after normalising, so only the IPv6 send is
				// skipped.
				if ( accessToAddress == null ){ return; }
				nativeCnmlNetworkDeviceWakeUp(accessToAddress, 2L);
			}
		}
	}

	/**
	 * Null means there was no context, no ConnectivityManager or no link properties for the active
	 * network, including a SecurityException, which is logged. Otherwise the result is a list of
	 * host-address strings, possibly empty, with null servers skipped.
	 */
	public static List<String> getDNSAddressList() {
		//	1	コンテキストを取得
		final Context context = AppLifecycle.context;
		if (context == null) {return null;}
		//	2	コンテキストからConnectivityManagerを取得
		final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {return null;}

		//	3	LinkPropertiesを取得
		LinkProperties linkProperties = null;
		try{
			linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
		}catch(SecurityException e){
			AppLog.logThrowable(e);
		}

		if (linkProperties == null) {return null;}

		//	4	LinkPropertiesからDNSサーバを取得
		final List<InetAddress > dnsAddresses = linkProperties.getDnsServers();

		//	結果を格納するリストを生成
		final List<String> dnsAddressList = new ArrayList<String>();

		//	5	DNSサーバのIPアドレスを取得
		if (dnsAddresses != null) {
			for (final InetAddress inetAddress : dnsAddresses) {
			   if (inetAddress != null) {
				   final String hostAddress = inetAddress.getHostAddress();
				   dnsAddressList.add(hostAddress);
			   }
			}
		}

		//	6	DNSサーバのIPアドレスリストを返す
		return dnsAddressList;
	}

	/**
	 * Null or empty input gives false and a literal address gives true. A string the native code
	 * treats as a DNS name depends on isExistsDNS, which may query again.
	 */
	public static boolean canCheckDevice(final String ip) {
		if (ip == null) {return false;}

		if (ip.length() == 0) {return false;}

		if (CNMLNetwork.isDNSName(ip)) {
			return CNMLNetwork.isExistsDNS();
		}

		return true;
	}

	/**
	 * Throws NullPointerException for null; any other settings give true without being read.
	 */
	public static boolean isCheckSnmpSetting(final DeviceSettings deviceSettings) {
		Objects.requireNonNull(deviceSettings);
		return true;
	}

	/**
	 * The check time starts at 0, so the first call always queries. After that, a result checked
	 * at 100000 ms is reused for calls up to 130000 ms and queried again at 130001 ms.
	 */
	public static boolean isExistsDNS() {
		boolean ret = CNMLNetwork.existsDnsFlag;

		if (System.currentTimeMillis() > (CNMLNetwork.existsDnsCheckTime + CNMLNetwork.EXISTS_DNS_TIMEOUT)) {
			// The native call gets exactly two slots: with one server the second slot stays null,
			// and with no list both stay null.
			final String[] dnsAddresses = new String[2];

			final List<String> dnsList = CNMLNetwork.getDNSAddressList();
			if (dnsList != null) {
				final int count = Math.min(dnsList.size(), 2);
				for(int i = 0; i < count; i++) {
					dnsAddresses[i] = dnsList.get(i);
				}
			}
			ret = CNMLNetwork.nativeCnmlNetworkIsExistDNS(dnsAddresses);

			// The flag and its timestamp are written together under one lock.
			synchronized(CNMLNetwork.EXISTS_DNS_SYNC_OBJ) {
				CNMLNetwork.existsDnsFlag = ret;
				CNMLNetwork.existsDnsCheckTime = System.currentTimeMillis();
			}
		}

		return ret;
	}

	public static boolean isDNSName(final String ipAddress) {
		if (ipAddress == null) {return false;}

		return CNMLNetwork.nativeCnmlNetworkIsDNSName(ipAddress);
	}

	/**
	 * This is only the complement of the DNS-name test, so any non-null string not classed as a
	 * name counts as an address. Null gives false both here and in isDNSName.
	 */
	public static boolean isIPAddress(final String ipAddress) {
		if (ipAddress == null) {return false;}

		return !CNMLNetwork.nativeCnmlNetworkIsDNSName(ipAddress);
	}

	public static String getAllNodeAddress() {
		return CNMLNetwork.nativeCnmlNetworkGetAllNodeAddress();
	}

    public static String getDirectedAddress() {
        return CNMLNetwork.getDirectedAddress(null);
    }

    public static String getDirectedAddress(final String srcIPAddress) {
        return CNMLNetwork.nativeCnmlNetworkGetDirectedAddress(srcIPAddress);
    }

	public static boolean isIPv6Address(final String ipAddress) {
		return CNMLNetwork.nativeCnmlNetworkIsIPv6Address(ipAddress);
	}

	public static boolean isLinkLocalAddress(final String ipAddress) {
		return CNMLNetwork.nativeCnmlNetworkIsLinkLocalAddress(ipAddress);
	}

	public static boolean isBroadcastAddress(final String ipAddress) {
        return CNMLNetwork.nativeCnmlNetworkisBroadcastAddress(ipAddress);
	}

	public static String getDNSReverseName(final String address) {
		// An address that ImageUtils.isEmptyString rejects returns null without a native call.
		if(ImageUtils.isEmptyString(address)) {return null;}

		return CNMLNetwork.nativeCnmlNetworkGetDNSReverseName(address);
	}

/*
 *-----------------------------------------------------*
 *   native Methods.
 *-----------------------------------------------------*
 */
	static {
		// LIBRARY_NAME is a compile-time constant, so using it here does not initialise CNMLUtil.
		// This block therefore loads the library for this class's native methods itself.
		System.loadLibrary(CNMLUtil.LIBRARY_NAME);
	}

	private static final Object EXISTS_DNS_SYNC_OBJ = new Object();
	private static boolean existsDnsFlag = false;
	private static long existsDnsCheckTime = 0;
	private static final long EXISTS_DNS_TIMEOUT = 30 * 1000;

	private static native long nativeCnmlNetworkDeviceWakeUp(String sendAddress, long isV6);

	private static native String nativeCnmlNetworkGetAllNodeAddress();

	private static native String nativeCnmlNetworkGetWakeUpIPv6Address();

	private static native String nativeCnmlNetworkGetDNSReverseName(String address);

	private static native String nativeCnmlNetworkGetDirectedAddress(String srcIPAddress);

	private static native boolean nativeCnmlNetworkIsExistDNS(String[] dnsAddresses);

	private static native boolean nativeCnmlNetworkIsDNSName(String name);

	private static native boolean nativeCnmlNetworkIsIPv6Address(String ipAddress);

	private static native boolean nativeCnmlNetworkIsLinkLocalAddress(String ipAddress);

    private static native boolean nativeCnmlNetworkisBroadcastAddress(String ipAddress);

    private static native boolean nativeCnmlNetworkIsCheckSnmpV3Userinfo(
    												  final String userName
    												, final long userProtocol
    												, final long userPriv
    												, final String authPass
    												, final long userSecurity
    												, final String privPass);

  /**
   * Null gives null. Other input comes back unchanged unless the native tests class it as IPv6 and
   * as broadcast or link-local, in which case "%wlan0" is appended: if "fe80::1" is classed as
   * link-local it becomes "fe80::1%wlan0".
   */
  public static String createNetworkAddress (final String hostaddress) {
	if(hostaddress != null){

		String ret = null;

		if( CNMLNetwork.isIPv6Address(hostaddress) == true && (CNMLNetwork.isBroadcastAddress(hostaddress) || CNMLNetwork.isLinkLocalAddress(hostaddress) ) ){
			// An address that already holds a % scope is kept as it is, so the suffix is never
			// added twice.
			if (hostaddress.contains("%") == false) {
				ret = StringUtil.concat(hostaddress, "%wlan0");
			}
		}
		return ret == null? hostaddress : ret;
	}
	return null;
  }
}
