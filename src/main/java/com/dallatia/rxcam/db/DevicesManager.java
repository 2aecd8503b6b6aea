/*
 * A process-wide singleton that keeps the known devices in a SparseArray keyed by each device's
 * database id and passes login and logout requests to SCDevice. Because it registers itself with
 * DataUpdater when created, login results come back through ViewInfoUpdate. There, the device is
 * found by its dvrId (passed in param3) and its login state and channel count are updated. For
 * that lookup to work, deviceLogin must store the dvrId before calling loginDevice.
 */
package com.dallatia.rxcam.db;

import android.util.SparseArray;

import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.Intents;

public class DevicesManager implements DataObserver {

	public SCDevice scDevice = null;

	private static DevicesManager devicesManager = null;

	// 存储设备信息
	private SparseArray<EyeHomeDevice> devicesMap = new SparseArray<EyeHomeDevice>();

	/**
	 * Building the singleton initialises SCDevice and registers for updates, so no callbacks
	 * arrive before the first getInstance call.
	 */
	private DevicesManager() {
		scDevice = SCDevice.getInstance();
		scDevice.init();

		DataUpdater.getInstance().registerObserver(this);
	}

	public static synchronized DevicesManager getInstance() {
		if (devicesManager == null) {
			devicesManager = new DevicesManager();
		}

		return devicesManager;
	}

	/**
	 * The first device stored under a key wins; a later device with the same keyId is ignored
	 * rather than replacing it.
	 */
	public void addDeviceToMap(int keyId, EyeHomeDevice device) {

		if (devicesMap.indexOfKey(keyId) >= 0) {
			return;
		}

		devicesMap.put(keyId, device);
	}

	public void deleteAllDevices() {
		System.out.println("deleteAllDevices");
		devicesMap.clear();
	}

	public int deviceLogin(EyeHomeDevice device) {
		if (device == null) {
			return -1;
		}

		int keyId = device.getDevDBid();
		String ddnsid = device.getDdnsid();
		String devIP = device.getDevIP();
		int devPort = device.getDevicePort();
		int attachType = 0;
		// Only an IP/port login asks SCDevice for the id; a DDNS login keeps whatever dvrId the
		// device already holds.
		if (!device.isUseDDNSid()) {
			int devId = scDevice.getDeviceId(devIP, String.valueOf(devPort));
			device.setDvrId(devId);
		}

		String[] login = new String[4];
		login[0] = devIP;
		login[1] = String.valueOf(devPort);
		login[2] = device.getUsrName();
		login[3] = device.getUsrPassword();

		// A null password is sent as a single space instead.
		if (login[3] == null) {
			login[3] = " ";	
		}

		int returnValue = scDevice.loginDevice(login[0], login[1],
				login[2], login[3], ddnsid, attachType);

		// The device is stored whatever returnValue is, so a failed login still leaves it in the
		// map.
		if (devicesMap.indexOfKey(keyId) < 0) {
			devicesMap.put(keyId, device);
		}

		return returnValue;

	}

	/**
	 * Devices that are not in the map are not logged out; the SDK call uses the dvrId, not the
	 * database id.
	 */
	public void deviceLogout(EyeHomeDevice device) {
		if (scDevice == null) {
			return;
		}

		int devId = device.getDevDBid();

		if (devicesMap.indexOfKey(devId) < 0) {
			return;
		}

		scDevice.logoutDevice(device.getDvrId());
	}

	/**
	 * Logs the device out and then removes it from the map, so later lookups by key or dvrId no
	 * longer find it.
	 */
	public void deviceLogout(EyeHomeDevice device, int flag) {
		deviceLogout(device);
		int id = device.getDevDBid();
		devicesMap.remove(id);
	}

	/**
	 * Returns null, not an empty array, when no devices are stored; SparseArray.valueAt returns
	 * values in ascending key order.
	 */
	public EyeHomeDevice[] getAllDevices() {
		EyeHomeDevice[] devices = null;
		int count = devicesMap.size();
		if (count > 0) {
			devices = new EyeHomeDevice[count];
			for (int i = 0; i < count; i++) {
				devices[i] = devicesMap.valueAt(i);
			}
		}

		return devices;
	}

	/**
	 * A linear scan that returns the first device, in key order, whose dvrId matches.
	 */
	public EyeHomeDevice getCertainDevice(int dvrId) {
		EyeHomeDevice device = null;
		int count = devicesMap.size();
		for (int i = 0; i < count; i++) {
			device = devicesMap.valueAt(i);
			if (device.getDvrId() == dvrId) {
				return device;
			}
		}
		return null;
	}

	// keyId与name可能是同时传入，也可能只传入一个。keyId可能是-1，name可能是null
	public EyeHomeDevice getCertainDevice(int keyId, String name) {
		EyeHomeDevice device = null;
		// A non-negative keyId takes priority, and name is then ignored even if given. The name
		// match is exact and case-sensitive.
		if (keyId >= 0) {
			device = devicesMap.get(keyId);
		} else {
			if (name != null) {
				int count = devicesMap.size();
				for (int i = 0; i < count; i++) {
					device = devicesMap.valueAt(i);
					String deviceName = device.getDeviceName();
					if (deviceName.equals(name)) {
						return device;
					}
				}
			}
			// Reset because device still holds the last value scanned in the loop.
			device = null;
		}
		return device;
	}

	public void insertDevice(EyeHomeDevice deviceInfo) {
		if (deviceInfo == null) {
			return;
		}

		int keyId = deviceInfo.getDevDBid();

		if (devicesMap.indexOfKey(keyId) < 0) {
			devicesMap.put(keyId, deviceInfo);
		}
	}

	public void insertDevices(EyeHomeDevice[] devices) {
		if (devices == null) {
			return;
		}

		for (int i = 0; i < devices.length; i++) {
			int keyId = devices[i].getDevDBid();
			if (devicesMap.indexOfKey(keyId) < 0) {
				devicesMap.put(keyId, devices[i]);
			}
		}
	}

	/**
	 * Unknown keys report false instead of failing.
	 */
	public boolean isDeviceLogined(int keyId) {
		EyeHomeDevice device = devicesMap.get(keyId);
		if (device != null) {
			return device.isLogined();
		} else {
			return false;
		}
	}

	@Override
	public void ViewInfoUpdate(int type, int msgType, int param1, int param2,
			int param3) {
		// 0: 设备信息消息
		if (type == Intents.PROCESS_LOGIN_RESULT) {
			EyeHomeDevice device = null;
			int deviceId = param3;
			// The flag is needed because device still holds the last scanned entry when no dvrId
			// matches.
			boolean deviceFound = false;
			int count = devicesMap.size();
			for (int i = 0; i < count; i++) {
				device = devicesMap.valueAt(i);
				if (device != null && device.getDvrId() == deviceId) {
					deviceFound = true;
					break;
				}
			}

			if (deviceFound) {
				if (msgType == PlayInfo.NetMsgLoginSuccess.getValue()) {
					device.setLogined(true);

					// The channel count is asked from the SDK only when none is known, and a
					// result of 0 or less leaves it at 0.
					if (device.getChannelNum() == 0) {
						int channelNum = scDevice.getChannelNum(deviceId);
						if (channelNum > 0) {
							device.setChannelNum(channelNum);
						}
					}

				} else {

					// Any message other than login success marks the device logged out and keeps
					// the message code as its connect status.
					device.setLogined(false);
					device.setConnectStatus(msgType);
				}
			}
		}
	}

	@Override
	public void viewUpdate(int intMsg, int intValue) {

	}
}
