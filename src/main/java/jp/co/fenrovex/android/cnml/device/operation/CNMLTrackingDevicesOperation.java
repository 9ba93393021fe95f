/*
 * Checks whether a list of known devices can still be found on the network, and updates a device's
 * stored addresses when discovery reports it under a new IP. The constructor keeps only the
 * non-null devices that are not manually registered and that fit the current find mode. When just
 * one device is listed, run first tries a direct native probe. Otherwise it submits a find task
 * whose per-device reports arrive in findOperationNotify, which removes each matched device from
 * the shared list. run waits on this object's monitor until the list is empty or a four-second
 * timer or find completion sets the wake flag, then its finally block stops the timer and the find
 * and passes the devices still listed to the receiver.
 */
package jp.co.fenrovex.android.cnml.device.operation;

import app.cache.task.CancelableTask;
import app.cache.task.TaskExecutor;
import app.core.AppLifecycle;
import app.device.discovery.DeviceInfo;
import app.device.discovery.DeviceSettings;
import app.image.ImageUtils;
import app.log.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

import jp.co.fenrovex.android.cnml.common.CNMLNetwork;

public class CNMLTrackingDevicesOperation extends CancelableTask implements CNMLFindOperation.FindOperationListener {
    /**
     * How long the timer lets run wait before waking it, even if devices are still unfound.
     */
    private static final long FINISH_INTERVAL = 4 * 1000; // ms

    /**
     * The find this run started; its finally block cancels it.
     */
    private Future<?> findFuture = null;
    
    /**
     * Since this field is the operation itself, synchronized blocks on it share one monitor with
     * the synchronized callback and with this.wait() in run.
     */
    private final CNMLTrackingDevicesOperation mTrackingOperation = this;
    /**
     * Devices not yet found; matched entries are removed, and what is left at the end is reported.
     * Access is guarded by this operation's monitor.
     */
    private final List<DeviceInfo> mList;
    private final DeviceSettings mSnmpSettingInfo;
    private TrackingReceiver mReceiver;
    private Timer mStopTimer;
    /**
     * Set by notifyOperation and never cleared, so once the timer fires or the find completes, the
     * wait loop in run stays exited.
     */
    private boolean mWakeRequested = false;

    /**
     * Filters by the global device filter's ordinal: 1 requires an IPv4 address, 2 requires an
     * IPv6 address, and any other value accepts the device.
     */
    private boolean isTrackingDeviceForFindMode(final DeviceInfo device) {
        switch (AppLifecycle.deviceFilter.ordinal()) {
            // 検索モードが「IPv4」の場合
            case 1: {
                return device.getIpAddress() != null;
            }
            // 検索モードが「IPv6」の場合
            case 2: {
                return device.getIpv6Address() != null;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Called by the find task for each discovered device. It is synchronized so its list changes
     * cannot interleave with run's wait loop. Reports that are null, have a nonzero result or
     * arrive after the list is empty are ignored.
     */
    @Override
    public synchronized void findOperationNotify(CNMLFindOperation find, HashMap<String, String> device, int result) {
        if (device != null && result == 0 && mList.size() != 0) {
            boolean changed = false;
            String macAddress = device.get("MACAddress");
            String deviceId = device.get("Address");
            String ipv4Address = device.get("IPAddress");
            String ipv6Address = device.get("IPv6Address");
            // A report must carry a MAC address, an Address and at least one IP address.
            if (macAddress != null && deviceId != null && (ipv4Address != null || ipv6Address != null)) {
                // The report is treated as IPv6 whenever it has an IPv6 address, even if it also
                // has an IPv4 one.
                boolean matchedIpv6 = ipv6Address != null;
                DeviceInfo foundDevice = null;
                int tableCount = mList.size();
                int foundIndex = 0;
                // Linear search by MAC address; the first matching entry is used.
                while (foundIndex < tableCount) {
                    DeviceInfo currentDevice = mList.get(foundIndex);
                    if (macAddress.equals(currentDevice.getMacAddress())) {
                        foundDevice = currentDevice;
                        break;
                    }
                    foundIndex++;
                }
                // The tracked device must hold an address of the report's family. For example, an
                // IPv6 report for a device known only by IPv4 is dropped, and the device stays
                // listed as missing.
                boolean matchesTracking = foundDevice != null &&
                        (matchedIpv6 ? foundDevice.getIpv6Address() != null : foundDevice.getIpAddress() != null);
                if (!matchesTracking) {
                    return;
                }
                // The device counts as found from here, even when the address update below is
                // skipped.
                mList.remove(foundIndex);
                // Updates are skipped only for an IPv6 report with a link-local address when the
                // device's stored address is not an IP address.
                boolean matchIpIfEmpty = !matchedIpv6 || CNMLNetwork.isIPAddress(foundDevice.getAddress()) || !CNMLNetwork.isLinkLocalAddress(ipv6Address);
                if (matchIpIfEmpty) {
                    String existingAddress = foundDevice.getAddress();
                    String currentIp = matchedIpv6 ? foundDevice.getIpv6Address() : foundDevice.getIpAddress();
                    String resolvedIp = matchedIpv6 ? ipv6Address : ipv4Address;
                    // When the IP changed, a stored address that was itself an IP follows the new
                    // IP. Otherwise the stored address becomes the report's Address, but only if
                    // that Address is not an IP string.
                    if (!currentIp.equals(resolvedIp)) {
                        if (CNMLNetwork.isIPAddress(existingAddress)) {
                            foundDevice.setAddress(resolvedIp);
                        } else if (!CNMLNetwork.isIPAddress(deviceId)) {
                            foundDevice.setAddress(deviceId);
                        }
                        if (matchedIpv6) {
                            foundDevice.setIpv6Address(resolvedIp);
                        } else {
                            foundDevice.setIpAddress(resolvedIp);
                        }
                        changed = true;
                    }
                    // An empty stored address is filled from the report whether or not the IP
                    // changed.
                    if (existingAddress == null || existingAddress.length() == 0) {
                        foundDevice.setAddress(deviceId);
                        changed = true;
                    }
                }
                // Lock order here is this operation's monitor first, then the receiver's.
                if (changed) {
                    synchronized (mTrackingOperation) {
                        TrackingReceiver receiver = mReceiver;
                        if (receiver != null) {
                            // only acquires and releases the receiver's lock
                            synchronized (receiver) {
                            }
                        }
                    }
                }
                // The last device was found, so run is woken without waiting for the timer.
                if (mList.size() == 0) {
                    synchronized (mTrackingOperation) {
                        mTrackingOperation.notify();
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        // Becomes true only when the direct probe confirms the single device, which skips the find
        // entirely.
        boolean trackingHandledLocally = false;
        try {
            if (ImageUtils.allNull(mList)) {
                return;
            }
            // Fast path for one device: probe its address natively and accept the result only when
            // the last native result is 0 and the returned string equals the device's MAC address.
            if (mList.size() == 1) {
                final DeviceInfo singleDevice = mList.get(0);
                if (singleDevice != null) {
                    String deviceId = singleDevice.getAddress();
                    if (CNMLNetwork.canCheckDevice(deviceId)) {
                        String ssid = nativeCnmlTracking(deviceId, 100L, mSnmpSettingInfo.key,
                                singleDevice.getAddressFamily().value,
                                0L,
                                null,
                                2L,
                                1L,
                                null,
                                1L,
                                null);
                        if (nativeCnmlTrackingGetLastResult() == 0) {
                            trackingHandledLocally = ImageUtils.equalsNullable(ssid, singleDevice.getMacAddress());
                            if (trackingHandledLocally) {
                                mList.remove(0);
                            }
                        }
                    }
                }
            }
            // Early returns still run the finally block, so the receiver is always notified; here
            // it gets the list that is now empty.
            if (trackingHandledLocally) {
                return;
            }
            // A cancel before the find starts ends the run here; the finally block then reports
            // result 2.
            if (isCanceled()) {
                return;
            }
            CNMLFindOperation findOperation = new CNMLFindOperation(null, mSnmpSettingInfo);
            // Routes per-device reports and the completion callback back to this operation.
            findOperation.setReceiver(this);
            findFuture = TaskExecutor.submit("FindManager", findOperation);
            // The timer bounds the wait to FINISH_INTERVAL even if the find never reports
            // completion.
            mStopTimer = new Timer();
            mStopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    notifyOperation();
                }
            }, FINISH_INTERVAL);
            synchronized (mTrackingOperation) {
                try {
                    // Both conditions are checked under the monitor, so a wake-up or an empty list
                    // that happened before the wait began is not missed, and spurious wake-ups
                    // loop back.
                    while (!mWakeRequested && mList.size() != 0) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt is treated as a cancel, so the result becomes 2.
                    AppLog.logMessage(2, this, "run", "\u4e2d\u65ad\u8981\u6c42\u3092\u53d7\u4fe1");
                    super.setCancelFlagTrue();
                }
            }
        } finally {
            // The timer exists only if the find path ran, so only then can a find future need
            // cancelling.
            if (mStopTimer != null) {
                mStopTimer.cancel();
                if (findFuture != null && !findFuture.isCancelled() && !findFuture.isDone()) {
                    // cancel(true) interrupts the find task if it is still running.
                    findFuture.cancel(true);
                    findFuture = null;
                }
            }
            int trackingResult = isCanceled() ? 2 : 0;
            List<DeviceInfo> remaining;
            synchronized (mTrackingOperation) {
                // The copy is taken under the monitor, so later findOperationNotify calls cannot
                // change what the receiver gets.
                remaining = new ArrayList<>(mList);
            }
            TrackingReceiver receiver = mReceiver;
            if (receiver != null) {
                receiver.trackingDevicesNotify(this, trackingResult, remaining);
            }
        }
    }

    /**
     * Called from the timer thread and from find completion; it sets the flag before notifying so
     * the wait loop sees it.
     */
    private void notifyOperation() {
        synchronized (mTrackingOperation) {
            mWakeRequested = true;
            mTrackingOperation.notify();
        }
    }

    /**
     * Find completion ends the wait even if devices remain; the result code is ignored.
     */
    @Override
    public void findOperationFinishNotify(CNMLFindOperation op, final int result) {
        notifyOperation();
    }
    
    /**
     * Returns the status of the most recent nativeCnmlTracking call, so it is read right after
     * that call.
     */
    private static native int nativeCnmlTrackingGetLastResult();

    private static native String nativeCnmlTracking(String openCardId, long formatVersion, String characterSetCode, long ipVersion, long primaryDeviceIdLow, String primaryDeviceIdHigh, long modelCode, long tempMode, String extraData, long brightnessMode, String deviceUuid);

    static {
        // Loads the native library behind these native methods when the class is initialized.
        System.loadLibrary("mprint");
    }
    
    public interface TrackingReceiver {
        /** At the end of a run: the devices not found, with 0 (2 when cancelled). */
        void trackingDevicesNotify(CNMLTrackingDevicesOperation operation, int result, List<DeviceInfo> devices);
    }

    /**
     * Builds its own filtered list; a null input gives an empty list, and the caller's list is not
     * changed.
     */
    public CNMLTrackingDevicesOperation(List<DeviceInfo> targetDevices, DeviceSettings snmpInfo) {
        this.mList = new ArrayList<>();
        if (targetDevices != null) {
            for (DeviceInfo device : targetDevices) {
                if (device != null && !device.isManuallyRegister() && isTrackingDeviceForFindMode(device)) {
                    this.mList.add(device);
                }
            }
        }
        this.mSnmpSettingInfo = snmpInfo;
    }

    /**
     * Set under the monitor; run reads mReceiver once in its finally block.
     */
    public void setReceiver(TrackingReceiver receiver) {
        synchronized (mTrackingOperation) {
            this.mReceiver = receiver;
        }
    }
}
