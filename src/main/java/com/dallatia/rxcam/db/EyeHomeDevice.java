/*
 * A device record holding the connection settings, the login state, and the rights for one stored
 * device. DevicesManager keys devices by devDBid and matches SDK callbacks by dvrId; most
 * accessors are synchronized on the instance. clone uses Object.clone, so the copy shares the same
 * usrRight object.
 */
package com.dallatia.rxcam.db;

import com.dallatia.rxcam.network.UserRightParam;

public class EyeHomeDevice implements Cloneable{

	/**
	 * -1 marks a device without a database row, and DevicesManager uses this value as the map key.
	 */
	private int devDBid = -1;

	/**
	 * The SDK-side id; a login result is matched against it through param3.
	 */
	private int dvrId = 0;

	private String deviceName = "";

	private String deviceIP = "";

	private int devicePort = 0;

	private String usrName = "";

	private String usrPassword = "";

	private int channelNum = 0;

	private String ddnsid = "";

	/**
	 * When true, DevicesManager.deviceLogin skips looking up dvrId from the IP and port.
	 */
	private boolean isUseDDNSid = false;

	// 是否登录成功
	private boolean logined = false;

	// 记录登录方式（是直接登录还是预览登录进来的）
	private int loginType = 0;

	/**
	 * Stays -1 until a login attempt that is not a success stores its message code here.
	 */
	private int connectStatus = -1;

	// 当前登录账号的权限集合
	private UserRightParam usrRight = null;

	@Override
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	
	public synchronized int getChannelNum() {
		return channelNum;
	}

	public int getConnectStatus() {
		return connectStatus;
	}

	public synchronized String getDdnsid() {
		return ddnsid;
	}

	public synchronized int getDevDBid() {
		return devDBid;
	}

	public synchronized String getDevIP() {
		return deviceIP;
	}

	public synchronized String getDeviceName() {
		return deviceName;
	}

	public synchronized int getDevicePort() {
		return devicePort;
	}

	public int getDvrId() {
		return dvrId;
	}

	public int getLoginType() {
		return loginType;
	}

	public synchronized String getUsrName() {
		return usrName;
	}

	public synchronized String getUsrPassword() {
		return usrPassword;
	}

	public UserRightParam getUsrRight() {
		return usrRight;
	}

	public synchronized boolean isLogined() {
		return logined;
	}

	public synchronized boolean isUseDDNSid() {
		return isUseDDNSid;
	}

	public void setChannelNum(int channelNum) {
		this.channelNum = channelNum;
	}

	public void setConnectStatus(int connectStatus) {
		this.connectStatus = connectStatus;
	}

	public synchronized void setDdnsid(String ddnsid) {
		this.ddnsid = ddnsid;
	}

	public synchronized void setDevDBid(int devDBid) {
		this.devDBid = devDBid;
	}

	public synchronized void setDeviceIP(String deviceIP) {
		this.deviceIP = deviceIP;
	}

	public synchronized void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public synchronized void setDevicePort(int devicePort) {
		this.devicePort = devicePort;
	}

	public void setDvrId(int dvrId) {
		this.dvrId = dvrId;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public synchronized void setLogined(boolean logined) {
		this.logined = logined;
	}

	public synchronized void setUseDDNSid(boolean isUseDDNSid) {
		this.isUseDDNSid = isUseDDNSid;
	}

	public synchronized void setUsrName(String usrName) {
		this.usrName = usrName;
	}

	public synchronized void setUsrPassword(String usrPassword) {
		this.usrPassword = usrPassword;
	}

	public void setUsrRight(UserRightParam usrRight) {
		this.usrRight = usrRight;
	}
}
