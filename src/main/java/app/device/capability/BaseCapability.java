package app.device.capability;

/**
 * 各 API レベル向けクラスの基底となるクラスです。
 */
public abstract class BaseCapability extends Capability {
}
