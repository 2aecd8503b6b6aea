/*
 * Runs DevicesManager.deviceLogin for the activity's current device on a background thread. It
 * sets onProcessing around the call and, when the login returns -1, posts message 1 with
 * NetMsgLoginFail to the activity's handler.
 */
package com.dallatia.rxcam.activity;

import android.os.Message;

import com.dallatia.rxcam.network.PlayInfo;

/**
 * 登录当前设备，登录失败时通知界面Handler
 */
class DeviceLoginThread extends Thread
{
	final DeviceAddActivity activity;
	
	DeviceLoginThread(DeviceAddActivity activityIn)
	{
		activity = activityIn;
	}
	
	public void run(){
	 	activity.onProcessing = true;
		if (activity.devManager.deviceLogin(activity.currDevice) == -1){
			Message msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = PlayInfo.NetMsgLoginFail.getValue();
			if (activity.handler != null) {
				activity.handler.sendMessage(msg);
			}
	   }//Login failed
	 	activity.onProcessing = false;
	}
}
