/*
 * Polls a printer's printable status through the native mprint library on a background task, and
 * reports each reading and a final summary to an optional receiver. run first checks the address
 * with CNMLNetwork and wakes the device. Each round then opens a native handle, optionally
 * confirms the device's MAC address, reads the status, closes the handle and notifies the
 * receiver. Rounds repeat after sleeping mPollingInterval only when mRepeatFlag is set, and they
 * stop on cancellation, a nonzero native result or a MAC mismatch. Every exit from run, early
 * returns included, ends with one finish notification from the finally block.
 */
package jp.co.fenrovex.android.cnml.print.device.operation;

import app.cache.task.CancelableTask;
import app.device.discovery.DeviceSettings;
import net.evdelin.IpVersion;

import jp.co.fenrovex.android.cnml.common.CNMLNetwork;

public class CNMLObservePrintableStatusOperation extends CancelableTask {
    private final String mAddress;
    private final String mMacAddress;
    private final DeviceSettings mSnmpSettingInfo;
    private final IpVersion mAddressFamily;
    private final long mPollingInterval;
    private final boolean mRepeatFlag;
    /**
     * Written under this object's lock in setReceiver, and read under the same lock by the in-loop
     * and finish notifications, so a receiver set mid-run is used from the next notification on.
     */
    private ObservePrintableStatusReceiver mReceiver;

    static {
        System.loadLibrary("mprint");
    }

    public interface ObservePrintableStatusReceiver {
        void observePrintableStatusNotify(CNMLObservePrintableStatusOperation operation, int status, int errorCode);
        void observePrintableStatusFinishNotify(CNMLObservePrintableStatusOperation operation, int status, int errorCode);
    }

    private static native Object nativeCnmlObservePrintableStatusOpen(String address, long snmpTimeout,
                                                                      String secLevel, long version,
                                                                      long model, String community,
                                                                      long privProto, long authProto,
                                                                      String authPass,
                                                                      long interval, String oidList);
    private static native long nativeCnmlObservePrintableStatusGetPrintableStatus(Object observePrintableStatus);
    private static native String nativeCnmlObservePrintableStatusGetMacAddress(Object observePrintableStatus);
    /**
     * The other native calls report failure only through this last-result value, so the loop reads
     * it after the open, the MAC lookup and the status read.
     */
    private static native int nativeCnmlObservePrintableStatusGetLastResult();
    private static native void nativeCnmlObservePrintableStatusClose(Object observePrintableStatus);

    public CNMLObservePrintableStatusOperation(String address, String macAddress,
                                               long pollingInterval, boolean repeatFlag,
                                               IpVersion addressFamily, DeviceSettings snmpSettingInfo) {
        mAddress = address;
        mMacAddress = macAddress;
        mPollingInterval = pollingInterval;
        mRepeatFlag = repeatFlag;
        mAddressFamily = addressFamily;
        mSnmpSettingInfo = snmpSettingInfo;
    }

    public void setReceiver(ObservePrintableStatusReceiver receiver) {
        synchronized (this) {
            mReceiver = receiver;
        }
    }

    @Override
    public void run() {
        // Holds the handle only between a successful open and its close in the same round, so the
        // finally block can release it when a round exits early.
        Object observePrintableStatus = null;
        int result = 0;
        // This value is reported unchanged in both notifications whenever no status was read, for
        // example when the address check fails.
        long printableStatus = 9;

        try {
            // If the address cannot be checked, the receiver gets one status notification with
            // result 1, and the finally block then sends the finish notification with the same
            // values.
            if (!(CNMLNetwork.canCheckDevice(mAddress))){
                result = 1;
                if (mReceiver != null) {
                    mReceiver.observePrintableStatusNotify(this, (int) printableStatus, result);
                }
                return;
            }
            CNMLNetwork.deviceWakeUp(mAddress,mAddressFamily);

            // Cancellation during the wake-up skips polling entirely, and the finish notification
            // still runs with result 0.
            if (super.isCanceled()) {
                return;
            }

            // result doubles as the exit condition, so any nonzero native result ends polling.
            while (!super.isCanceled() && result == 0) {
                // A handle from a failed open is not kept, so it is not closed either
                Object openedStatus =
                        nativeCnmlObservePrintableStatusOpen(
                                mAddress,
                                100,
                                mSnmpSettingInfo.key,
                                mAddressFamily.value,
                                0,
                                null,
                                2,
                                1,
                                null,
                                1,
                                null);
                result = nativeCnmlObservePrintableStatusGetLastResult();
                if (result != 0) {
                    break;
                }
                observePrintableStatus = openedStatus;

                if (mMacAddress != null) {
                    String macAddress =
                            nativeCnmlObservePrintableStatusGetMacAddress(
                                    observePrintableStatus);
                    result = nativeCnmlObservePrintableStatusGetLastResult();
                    // The MAC comparison comes before the result check, so a mismatch stops
                    // polling even when the native result is 0. The finish notification then
                    // carries that result and the status from the previous round, or the initial
                    // 9.
                    if (!(mMacAddress.equals(macAddress))) {
                        break;
                    }
                    if (result != 0) {
                        break;
                    }
                }

                printableStatus =
                        nativeCnmlObservePrintableStatusGetPrintableStatus(
                                observePrintableStatus);
                result = nativeCnmlObservePrintableStatusGetLastResult();
                if (result != 0) {
                    break;
                }

                // Closing before the callback keeps the native handle from staying open while the
                // receiver runs. Clearing the reference keeps the finally block from closing it a
                // second time.
                if (observePrintableStatus != null) {
                    nativeCnmlObservePrintableStatusClose(observePrintableStatus);
                    observePrintableStatus = null;
                }

                synchronized (this) {
                    if (mReceiver != null) {
                        mReceiver.observePrintableStatusNotify(this, (int) printableStatus, result);
                    }
                }

                // Without repeat, run makes at most one complete round.
                if (!mRepeatFlag) {
                    break;
                }
                try {
                    Thread.sleep(mPollingInterval);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep becomes cancellation, which the loop condition
                    // checks before the next round.
                    super.setCancelFlagTrue();
                }
            }
        } finally {
            if (observePrintableStatus != null) {
                nativeCnmlObservePrintableStatusClose(observePrintableStatus);
            }

            // Runs on every path out of run, after any open handle has been closed.
            synchronized (this) {
                if (mReceiver != null) {
                    mReceiver.observePrintableStatusFinishNotify(this, (int) printableStatus, result);
                }
            }
        }
    }
}
