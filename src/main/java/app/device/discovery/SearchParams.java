package app.device.discovery;

/**
 * DeviceInfoの更新処理引数クラス
 *
 */
public class SearchParams {

	public final String name;

	public final String address;

	public final boolean isSNMPv3;

	public final boolean isTraceMode;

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
		this.name = name;
		this.address = address;
		this.isSNMPv3 = isSNMPv3;
		this.isTraceMode = isTraceMode;
	}
}
