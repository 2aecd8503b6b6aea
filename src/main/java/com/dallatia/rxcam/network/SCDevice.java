/*
 * Wraps the single MobileAPI instance in a process-wide singleton that every device, live,
 * playback, record and snapshot call passes through. Most methods forward their arguments
 * unchanged and return the native result. This class adds its own logic in three places. It gives
 * each address-plus-port pair a local session id and remembers it in a static SparseArray. It
 * stops audio before live or playback stops. It checks some arguments before calling native code.
 * State is static: the id counter, the id map and mobileApi persist across getInstance calls and
 * after destroyAll.
 */
package com.dallatia.rxcam.network;

import android.util.SparseArray;

import com.dallatia.rxcam.MobileAPI;

public class SCDevice
{
	private static SCDevice		scDevice			= null;

	/**
	 * Next session id to hand out. It starts at 1 and only ever increases, so an id freed by
	 * logoutDevice or destroyAll is never reused.
	 */
	private static int			AUTO_DVRID			= 1;														// 动态DVRID

	/**
	 * Maps session id to an interned address-plus-port string, with at most one entry per key and
	 * one per value.
	 */
	private static SparseArray<String> sessionId_deviceIdMap	= new SparseArray<String>();				// session_id



	/**
	 * Keeps the first non-null receiver passed to setDataUpdater.
	 */
	private DataReceiverInterface updater = null;															// 数据接收

	public static MobileAPI		mobileApi			= null;													// 总接口

	public static synchronized SCDevice getInstance()
	{
		if (scDevice == null)
			scDevice = new SCDevice();
		return scDevice;
	}

	private SCDevice()
	{
		if (mobileApi == null)
			mobileApi = MobileAPI.getInstance();
	}

	/**
	 * Skips blank ids and any pair whose session id or device string is already mapped, so neither
	 * an existing key nor an existing value is overwritten.
	 */
	private void insertDeviceId(int sessionId, String deviceId)
	{
		if (deviceId == null || "".equals(deviceId.trim()))
		{
			return;
		}
		// SparseArray.indexOfValue compares with ==, so strings are interned to make equal strings
		// the same reference.
		String deviceIdTemp = deviceId.intern();
		if (sessionId_deviceIdMap.indexOfKey(sessionId) < 0 && sessionId_deviceIdMap.indexOfValue(deviceIdTemp) < 0)
		{
			sessionId_deviceIdMap.put(sessionId, deviceIdTemp);
		}
	}

	/**
	 * 初始化接口
	 * 
	 * @return
	 */
	public int init()
	{
		return mobileApi.init();
	}
	/**
	 * P2P初始化
	 * @param clientID
	 * @return
	 */
	public int initP2P(String clientID){
		return mobileApi.initP2P(clientID);
	}

	/**
	 * 直接获取deviceID 获取sessionid成功后可以调用
	 * 
	 * @param address
	 * @param port
	 * @return
	 */
	public int getDeviceId(String address, String port)
	{
		int sessionId = -1;
		if (address == null || "".equals(address.trim()))
			return sessionId;
		// The key is the address and port joined with no separator; for example, "host" and "80"
		// give "host80".
		String deviceId = (address + port).trim().intern();
		int index = sessionId_deviceIdMap.indexOfValue(deviceId);
		// For an unknown pair, takes the next counter value. For example, the first call with
		// "host","80" returns 1 and moves the counter to 2; a repeat call finds "host80" and
		// returns 1 again.
		if (index < 0)
		{
			sessionId = AUTO_DVRID++;
			insertDeviceId(sessionId, deviceId);
		}
		else
		{
			sessionId = sessionId_deviceIdMap.keyAt(index);
		}

		return sessionId;
	}

	/**
	 * 登录/重新登陆
	 * 
	 * @param address 域名/IP地址(必填)
	 * @param port 端口(必填)
	 * @param username 用户名(必填)
	 * @param password 密码(必填)
	 * @param p2pDeviceId P2P设备名(可空)
	 * @param loginType 登录类型
	 * @return
	 */
	public int loginDevice(String address, String port, String username, String password, String p2pDeviceId, int loginType)
	{
		String[] loginData = { address, port, username, password };
		int sessionId = -1;
		// If any of the four required fields is null, returns -1 without calling native login.
		if (loginData[0] == null || loginData[1] == null || loginData[2] == null || loginData[3] == null)
		{
			return sessionId;
		}
		// Only the non-P2P path allocates a local id. When a P2P device name is given, -1 is
		// passed to the native login instead.
		if (p2pDeviceId == null || "".equals(p2pDeviceId.trim()))
		{
			// 内网或正常模式下的登陆
			sessionId = getDeviceId(loginData[0], port);
		}
		// The value returned to the caller is whatever native login returns, not the local id.
		sessionId = mobileApi.login(loginData, sessionId, loginType);
		return sessionId;
	}

	/**
	 * 登出
	 * 
	 * @param sessionId
	 * @return
	 */
	public int logoutDevice(int sessionId)
	{
		// Returns 1 whatever the native logout does. Removing the mapping means a later
		// getDeviceId for the same address allocates a new, higher id.
		mobileApi.loginOut(sessionId);
		sessionId_deviceIdMap.remove(sessionId);
		return 1;
	}

	/**
	 * 开始刷新
	 */
	public void opengl2Init()
	{
		mobileApi.opengl2Init();
	}

	/**
	 * 获取设备信息(不要删除，用于获取设备属性信息)
	 * 
	 * @param sessionId
	 * @param deviceType
	 * @return
	 */
	public int getDeviceInfo(int sessionId, DeviceProperty deviceType)
	{
		return mobileApi.getDeviceProperty(sessionId, deviceType);
	}

	/**
	 * 获取通道总数
	 * 
	 * @param sessionId
	 * @return
	 */
	public int getChannelNum(int sessionId)
	{
		return mobileApi.getChannelNum(sessionId);
	}

	/**
	 * 获取通道名称
	 * 
	 * @param sessionId
	 * @return
	 */
	public byte[] getChannelName(int sessionId)
	{
		return mobileApi.getChannelName(sessionId);
	}

	/**
	 * 获取用户权限
	 * 
	 * @param sessionId
	 * @return
	 */
	public int getUserRight(int sessionId, UserRightParam userRightType)
	{
		return mobileApi.getUserRight(sessionId, userRightType);
	}

	/**
	 * 获取当前回放进度
	 * 
	 * @param sessionId
	 * @param channelId
	 * @return
	 */
	public long getPlayTime(int sessionId, int channelId)
	{
		return mobileApi.getPlayTime(sessionId, channelId);
	}

	/**
	 * 获取通道参数
	 * 
	 * @param sessionId
	 * @param channelId
	 * @param param
	 * @return
	 */
	public int getParam(int sessionId, int channelId, ChannelParam param)
	{
		return mobileApi.getParam(sessionId, channelId, param);
	}

	/**
	 * 获取设备是否为Administrator
	 * 
	 * @param sessionId
	 * @return
	 */
	public int isAdmin(int sessionId)
	{
		return mobileApi.isAdmin(sessionId);
	}

	/**
	 * 重置密码
	 * 
	 * @param sessionId
	 * @param pwd
	 * @return
	 */
	public int resetUserPassword(int sessionId, String pwd)
	{
		return mobileApi.resetUserPassword(sessionId, pwd);
	}

	/**
	 * 设置回调
	 */
	public void setDataUpdater(DataReceiverInterface updater)
	{
		// Only the first non-null updater is stored. Later calls register that stored one again
		// rather than the argument.
		if (this.updater == null)
			this.updater = updater;
		if (this.updater != null)
		{
			mobileApi.setDataUpdater(this.updater);
		}
		else
			System.err.println("DataReceiverInterface is null");
	}

	/**
	 * 开始直播
	 * 
	 * @param sessionId
	 * @param channelId
	 * @return
	 */
	public int liveStart(int sessionId, int channelId)
	{
		return mobileApi.liveStart(sessionId, channelId);
	}

	/**
	 * 停止直播
	 * 
	 * @param sessionId
	 * @param channelId
	 * @return
	 */
	public int liveStop(int sessionId, int channelId)
	{
		// Audio is stopped before the live stream so nothing keeps playing after the stream ends;
		// playStop does the same.
		mobileApi.audioStop();
		return mobileApi.liveStop(sessionId, channelId);
	}

	/**
	 * 开启直播静音
	 * 
	 * @param sessionId
	 * @param channelId
	 * @param audioFlag
	 * @return
	 */
	public int liveMute(int sessionId, int channelId, int audioFlag)
	{
		return mobileApi.liveMute(sessionId, channelId, audioFlag);
	}

	/**
	 * 直播视频录像开启
	 * 
	 * @param sessionId
	 * @param channelId
	 * @return
	 */
	public int liveStartRecord(int sessionId, int channelId, String saveFilePath)
	{
		return mobileApi.liveStartRecord(sessionId, channelId, saveFilePath);
	}

	/**
	 * 直播视频录像关闭
	 * 
	 * @param sessionId
	 * @param channelId
	 * @return
	 */
	public int liveStopRecord(int sessionId, int channelId)
	{
		return mobileApi.liveStopRecord(sessionId, channelId);
	}

	/**
	 * 在指定视频通道起始点开始播放
	 * 
	 * @param sessionId
	 * @param channelId
	 * @return
	 */
	public int playStart(int sessionId, int channelId, int year, int month, int day, int hour, int minute, int second, int endHour, int endMinute, int endSecond)
	{
		return mobileApi.playStart(sessionId, channelId, year, month, day, hour, minute, second, endHour, endMinute, endSecond);
	}

	/**
	 * 跳转到指定时间播放
	 * 
	 * @param sessionId
	 * @param channelId
	 * @return
	 */
	public int playSeek(int sessionId, int channelId, int year, int month, int day, int hour, int minute, int second, int endHour, int endMinute, int endSecond)
	{
		return mobileApi.playSeek(sessionId, channelId, year, month, day, hour, minute, second, endHour, endMinute, endSecond);
	}

	// 回放录像
	public int playRecordStart(int sessionId, int channelId, String saveFilePath)
	{
		return mobileApi.playRecordStart(sessionId, channelId, saveFilePath);
	}

	/**
	 * 关闭录像
	 * 
	 * @param sessionId
	 * @param channelId
	 * @return
	 */
	public int playRecordStop(int sessionId, int channelId)
	{
		return mobileApi.playRecordStop(sessionId, channelId);
	}

	/**
	 * 暂停
	 * 
	 * @param sessionId
	 * @param channelId
	 * @return
	 */
	public int playPause(int sessionId, int channelId)
	{
		return mobileApi.playPause(sessionId, channelId);
	}

	/**
	 * resume播放
	 * 
	 * @param sessionId
	 * @param channelId
	 * @return
	 */
	public int playResume(int sessionId, int channelId)
	{
		return mobileApi.playResume(sessionId, channelId);
	}

	/**
	 * 快进
	 * 
	 * @param sessionId
	 * @param channelId
	 * @param rate
	 */
	public void playFF(int sessionId, int channelId, int rate)
	{
		mobileApi.playFF(sessionId, channelId, rate);
	}

	/**
	 * 录像回放静音
	 * 
	 * @param sessionId
	 * @param channelId
	 * @param audioFlag
	 */
	public void playMute(int sessionId, int channelId, int audioFlag)
	{
		mobileApi.playMute(sessionId, channelId, audioFlag);
	}

	/**
	 * 停止当前播放
	 */
	public int playStop(int sessionId, int channelId)
	{
		mobileApi.audioStop();
		return mobileApi.playStop(sessionId, channelId);
	}

	/**
	 * 按年月搜索回放时间
	 **/
	public int searchMonth(int sessionId, int year, int month)
	{
		return mobileApi.searchMonth(sessionId, year, month);
	}

	/**
	 * 按天搜索回放时间，主要用来判断哪些天有录像
	 **/
	public int searchDay(int sessionId, int channelId, int year, int month, int day, int deviceType)
	{
		// Rejects ids that cannot have come from getDeviceId, which starts at 1, and negative
		// channels, returning -1 without a native call.
		if (sessionId <= 0 || channelId < 0)
		{
			return -1;
		}
		return mobileApi.searchDay(sessionId, channelId, year, month, day, deviceType);
	}

	/**
	 * 按天具体搜索回放时间，具体哪个时间段有录像
	 **/
	public SearchChannelObject[] searchDayDetail(int serialId, int cameraId)
	{
		return mobileApi.searchDayDetail(serialId, cameraId);
	}

	/**
	 * 屏幕是否获得焦点
	 * @param sessionId
	 * @param channelId
	 */
	public void setFocusedView(int sessionId, int channelId)
	{
		mobileApi.setFocusedView(sessionId, channelId);
	}

	/**
	 * 本地设备还是远程设备
	 * @param isLocalOrRemote
	 */
	public void setMediaMode(boolean isLocalOrRemote)
	{
		// true maps to native mode 0 and false to 1.
		mobileApi.setNativeMediaMode(isLocalOrRemote ? 0 : 1);
	}

	public int setParam(int sessionId, int channelId, ChannelParam param)
	{
		return mobileApi.setParam(sessionId, channelId, param);
	}

	/**
	 * 直接抓图
	 * @param serialId
	 * @param channelId
	 * @param showPath
	 * @param fileType
	 * @return
	 */
	public static int snapshot(int serialId, int channelId, String showPath, int fileType)
	{
		// These static methods can run before any instance exists, so each one creates mobileApi
		// on demand.
		if(mobileApi == null)
			mobileApi = MobileAPI.getInstance();
		return mobileApi.snapshot(serialId, channelId, showPath, fileType);
	}

	/**
	 * 循环抓图的开启
	 */
	public static void snapshotCapture()
	{
		if(mobileApi == null)
			mobileApi = MobileAPI.getInstance();
		mobileApi.snapshotCapture();
	}

	/**
	 * 循环抓图的关闭
	 */
	public static void releaseSnapshotCapture()
	{
		if (mobileApi == null)
			mobileApi = MobileAPI.getInstance();
		mobileApi.releaseSnapshotCapture();
	}

	public static void destroyAll()
	{
		// Clears the id map, but AUTO_DVRID and the singleton itself are kept, so ids keep
		// increasing afterwards.
		if(sessionId_deviceIdMap != null)
			sessionId_deviceIdMap.clear();
		if (mobileApi != null)
			mobileApi.destroyAll();
	}
	
	/**
	 * 渲染当前图像
	 * @param sessionId
	 * @param channelId
	 */
	public void render(int sessionId, int channelId)
	{
		mobileApi.render(sessionId, channelId);
	}
}
