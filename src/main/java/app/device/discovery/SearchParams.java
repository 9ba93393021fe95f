package app.device.discovery;

/**
 * DeviceInfoの更新処理引数クラス
 *
 */
public class SearchParams {

	public final String address;

	/**
	 * コンストラクタ
	 * @param name デバイス名
	 * @param address IPアドレス
	 * @param isSNMPv3 SNMPv3フラグ
	 * @param isTraceMode トレースモードフラグ
	 */
	public SearchParams(String name,
			String address,
			boolean isSNMPv3,
			boolean isTraceMode) {
		// Only the address is retained from the arguments.
		this.address = address;
	}
}
