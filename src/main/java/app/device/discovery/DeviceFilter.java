package app.device.discovery;

/**
 * Used as the filter in SearchOperationBase. Returning true keeps the device.
 */
public interface DeviceFilter {
    /**
     * 受理条件式です。
     *
     * @param device 判定するデバイスオブジェクト
     * @return 受理する場合はtrue
     */
    boolean accept(DeviceInfo device);
}
