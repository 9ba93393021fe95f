/*
 * Singleton that runs one network device search as a background task and collects the devices it
 * finds, keeping IPv4 and IPv6 results in separate lists. startSearch clears every list, stores
 * the factory and key provider, and submits a find operation that reports back to this instance.
 * Each reported map goes through findOperationNotify, which builds a DeviceInfo, skips it if it is
 * already listed or pending in its family's lists, marks it pending and asks it to update itself.
 * onDeviceUpdateFinished then moves a successfully updated, filter-accepted device into devices or
 * foundDevicesV6 and wakes threads waiting on INSTANCE. stopSearch cancels the task and clears the
 * lists and collaborators.
 */
package app.device.discovery;

import app.cache.task.TaskExecutor;
import app.core.AppLifecycle;
import app.log.AppLog;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import jp.co.fenrovex.android.cnml.device.operation.CNMLFindOperation;
import net.evdelin.IpFamily;

/**
 * デバイス検索処理
 *
 */
public class DeviceFinder extends SearchOperationBase implements CNMLFindOperation.FindOperationListener, DeviceInfo.DeviceUpdateListener {

    /**
     * 自身のインスタンス
     */
    public static final DeviceFinder INSTANCE = new DeviceFinder();

    /** IPv6で見つかったデバイスリスト */
    public final List<DeviceInfo> foundDevicesV6 = new ArrayList<DeviceInfo>();
    /** 情報更新を依頼しているデバイスリスト */
    public final List<DeviceInfo> processingDevices = new ArrayList<DeviceInfo>();
    /** IPv6で見つかり情報更新を依頼しているデバイスリスト */
    public final List<DeviceInfo> processingDevicesV6 = new ArrayList<DeviceInfo>();

    /** 検索モード */
    public IpFamily searchMode = IpFamily.ALL;

    /**
     * Handle of the submitted find task: startSearch sets it, and stopSearch cancels it with
     * interruption and resets it to null.
     */
    private Future<?> findFuture;

    /**
     * 指定したパラメータで検索処理を開始する
     * @param factory デバイス情報作成クラス
     * @param provider 更新依頼キー提供クラス
     */
    public static void startSearch(DeviceFactory factory, KeyListProvider provider) {
    	DeviceFinder proc = INSTANCE;
    	proc.factory = factory;
    	proc.listener = provider;
		// Each list is cleared under its own monitor, the same one the callbacks lock, so a
		// callback never sees a list halfway through clearing.
		synchronized (proc.devices) {
			proc.devices.clear();
		}
		synchronized (proc.processingDevices) {
			proc.processingDevices.clear();
		}
		synchronized (proc.foundDevicesV6) {
			proc.foundDevicesV6.clear();
		}
		synchronized (proc.processingDevicesV6) {
			proc.processingDevicesV6.clear();
		}
		proc.filter = null;
		CNMLFindOperation operation = new CNMLFindOperation(null, AppLifecycle.buildSnmpSettings());
		operation.setReceiver(proc);
		// The callbacks arrive on the executor's thread, so they read factory, listener and filter
		// as shared state.
		proc.findFuture = TaskExecutor.submit("FindManager", operation);
    }

    /**
     * 検索処理を中断する
     */
    public static void stopSearch() {
    	DeviceFinder proc = INSTANCE;
		// The find ends only by interrupt.
		if (proc.findFuture != null) {
			proc.findFuture.cancel(true);
			proc.findFuture = null;
		}
		synchronized (proc.devices) {
			proc.devices.clear();
		}
		synchronized (proc.processingDevices) {
			proc.processingDevices.clear();
		}
		synchronized (proc.foundDevicesV6) {
			proc.foundDevicesV6.clear();
		}
		synchronized (proc.processingDevicesV6) {
			proc.processingDevicesV6.clear();
		}
    	// With factory and listener null, any late findOperationNotify returns at its null check
    	// instead of creating devices.
    	proc.factory = null;
    	proc.listener = null;
    	proc.filter = null;
    }

    /**
     * 探索完了通知
     */
	@Override
    public void findOperationFinishNotify(CNMLFindOperation operation, int errorCode) {
		AppLog.logAt(3, this,"findOperationFinishNotify", "■デバイス探索完了");
		synchronized (INSTANCE) {
		}
	}

	/**
	 * 見つかったデバイス情報を処理中リストに追加し、詳細情報の取得を開始
	 */
	@Override
    public void findOperationNotify(CNMLFindOperation operation, HashMap<String, String> deviceInfoMap, int errorCode) {
		// 失敗の場合は何もしない
		if(errorCode != 0){
			return;
		}
		// 必要な情報がそろってない場合は何もしない
		DeviceFactory factory = this.factory;
		KeyListProvider provider = this.listener;
		if (deviceInfoMap == null || factory == null || provider == null) {
			return;
		}
		List<String> keys = provider.getKeys();
        if (keys == null) {
        	return;
        }

        // デバイス情報を作成
		DeviceInfo device = factory.createDevice(deviceInfoMap);
		if (device == null) {
			return;
		}

		// The family depends only on whether the raw map has an "IPv6Address" entry, so such a map
		// goes to the V6 lists even if it has other address keys.
		boolean isIPv6 = (deviceInfoMap.get("IPv6Address") != null);

		if (isIPv6) {
			// 既に一覧に登録済みなら終了
			synchronized (foundDevicesV6) {
				// indexOf uses DeviceInfo.equals, so a fresh object describing an already listed
				// device counts as a duplicate.
				int index = foundDevicesV6.indexOf(device);
		        AppLog.logMessage(2,this,"findOperationNotify","foundDevicesV6に登録済み - " + (index >= 0));
				if (index >= 0) {
					return;
				}
			}
		}
		else {
			// 既に一覧に登録済みなら終了
			synchronized (devices) {
				int index = devices.indexOf(device);
		        AppLog.logMessage(2,this,"findOperationNotify","foundDevicesに登録済み - " + (index >= 0));
				if (index >= 0) {
					return;
				}
			}
		}

		if (isIPv6) {
			// 既に情報更新を依頼している場合
			synchronized (processingDevicesV6) {
				// Checking and adding under one lock means that if two notifications arrive for an
				// equal device, only the first one is added and updated.
				int index = processingDevicesV6.indexOf(device);
		        AppLog.logMessage(2,this,"findOperationNotify","processingDevicesV6に登録済み - " + (index >= 0));
				if (index >= 0) {
					return;
				}
				processingDevicesV6.add(device);
			}
		}
		else {
			// 既に情報更新を依頼している場合
			synchronized (processingDevices) {
				int index = processingDevices.indexOf(device);
		        AppLog.logMessage(2,this,"findOperationNotify","processingDevicesに登録済み - " + (index >= 0));
				if (index >= 0) {
					return;
				}
				processingDevices.add(device);
			}
		}

        // 一覧に未登録の場合
		// 情報更新を依頼
		List<String> keysCopy = new ArrayList<String>(keys);
		// The receiver is set before update so that the finish notification reaches
		// onDeviceUpdateFinished.
		device.setUpdateReceiver(this);
		device.update(keysCopy);
	}

	/**
	 * 情報更新後のデバイスの処理
	 */
	@Override
	public void onDeviceUpdateFinished(DeviceInfo device, int errorCode) {

		AppLog.logAt(3, this, "updateFinishNotify", StringUtil.newBuilder("デバイス更新完了 - ").append(device.getDeviceName()).append("（").append(device.getAddress()).append("） - ").append(errorCode).toString());

		// The list is the one findOperationNotify put this device object in, even when the update
		// added or dropped its IPv6 address.
		boolean isIPv6;
		synchronized (processingDevicesV6) {
			int v6Index = processingDevicesV6.indexOf(device);
			// Besides equality, the stored element must be this exact object; an IPv4-pending
			// device that merely equals a V6-pending one falls through to the IPv4 branch.
			isIPv6 = v6Index >= 0 && processingDevicesV6.get(v6Index) == device;
		}
		if (isIPv6) {
			// IPv6アドレスの場合
			synchronized (processingDevicesV6) {
				// 処理中リストに無ければ何もしない
				int index = processingDevicesV6.indexOf(device);
				if (index < 0) {
					return;
				}
				// エラー等で取得してない場合はリストに追加しない
				if (errorCode != 0) {
					// Dropping a failed device from the pending list lets a later notification for
					// it start a new update.
					processingDevicesV6.remove(index);
					return;
				}
				// フィルタで除外された場合は処理中リストに残したまま終了
				DeviceFilter filter = this.filter;
				if (filter != null && !filter.accept(device)) {
					return;
				}
				// リストに登録
				AppLog.logAt(3, this, "updateFinishNotify", "デバイス一覧に追加 - " + device.getDeviceName() + "（" + device.getAddress() + "）");
				synchronized (foundDevicesV6) {
					int foundIndex = foundDevicesV6.indexOf(device);
					if (foundIndex < 0) {
						foundDevicesV6.add(device);		// 新規追加
					} else {
						// set replaces an equal entry with the newly updated object.
						foundDevicesV6.set(foundIndex, device);	// 既存情報を差し替え
					}
				}
				// notifyAll needs the INSTANCE monitor held; waiters are woken only when
				// searchMode.value has the IPv6 bit set.
				synchronized (INSTANCE) {
					int mode = searchMode.value;
					// Waiters on INSTANCE learn of the found device.
					if ((mode & IpFamily.IPV6.value) != 0) {
						INSTANCE.notifyAll();
					}
				}
				// 処理中リストから削除
				processingDevicesV6.remove(index);
			}
		}
		else {
			// IPv4アドレスの場合
			synchronized (processingDevices) {
				// 処理中リストに無ければ何もしない
				int index = processingDevices.indexOf(device);
				if (index < 0) {
					return;
				}
				// エラー等で取得してない場合はリストに追加しない
				if (errorCode != 0) {
					processingDevices.remove(index);
					return;
				}
				// フィルタで除外された場合は処理中リストに残したまま終了
				DeviceFilter filter = this.filter;
				if (filter != null && !filter.accept(device)) {
					return;
				}
				// リストに登録
				AppLog.logAt(3, this, "updateFinishNotify", "デバイス一覧に追加 - " + device.getDeviceName() + "（" + device.getAddress() + "）");
				// The lock order is processingDevices, then devices, as in the IPv6 branch.
				synchronized (devices) {
					int foundIndex = devices.indexOf(device);
					if (foundIndex < 0) {
						devices.add(device);		// 新規追加
					} else {
						devices.set(foundIndex, device);	// 既存情報を差し替え
					}
				}
				synchronized (INSTANCE) {
					int mode = searchMode.value;
					// Waiters on INSTANCE learn of the found device.
					if ((mode & IpFamily.IPV4.value) != 0) {
						INSTANCE.notifyAll();
					}
				}
				// 処理中リストから削除
				processingDevices.remove(index);
			}
		}
	}
}
