/*
 * Lets the user enter or edit a video device's connection settings, checks them, writes them to
 * the dvr_usr and channelinfo tables, and then logs in to the device. onCreate builds the views
 * and the handler and registers with DataUpdater. When the intent carries a device name, it loads
 * that device from DevicesManager so the same screen edits instead of adds. The save button runs
 * saveDeviceInfo (which calls checkDataCorrect, then the SQL writes) and then loginDevice, which
 * starts a DeviceLoginThread. Login results return as Messages to handler, which updates the
 * status, may force a password change through UpdatePasswdActivity, or opens LiveActivity.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.decode.CaptureActivity;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewidget.DataUpdater;

/**
 * @name 设备添加界面
 */
public class DeviceAddActivity extends Activity implements DataObserver
{
	/***
	 * 设备名称
	 */
	private EditText deviceNameText;
	
	/**
	 * 设备IP或域名地址
	 */
	private EditText deviceIPText;
	
	/**
	 * 设备DDNS ID
	 */
    private EditText deviceDDNSidText;
	
	/**
	 * 设备端口号
	 */
	private EditText devicePortText;
	
	/**
	 * 用户名
	 */
	private EditText usrNameText;
	
	/**
	 * 用户密码
	 */
	private EditText usrPasswordText;
	
	/**
	 * 通道数量
	 */
	private EditText chnumText;
	
	/**
	 * 设备连接状态描述
	 */
	private TextView devConnStatusText;
	
	/**
	 * 设备登录方式选择
	 */
	private Spinner loginMode = null;
	/**
	 * Rows swapped by showDDNS and showDevIP to match the login mode chosen in the spinner.
	 */
	private TableRow ddnsId_row;
	private TableRow loginAddress_row;
	private TableRow loginPort_row;
	
	/**
	 * Opens CaptureActivity to scan a code; onActivityResult puts the scanned text into the DDNS
	 * ID field.
	 */
	private ImageButton openCameraBut;
	
	/**
	 * 设备登录方式Adapter
	 */
	private ArrayAdapter<String> loginModeSpinnerAdapter = null;

	
	
	/**
	 * 标识这次界面打开是不是由设备设置转过来的
	 */
	private boolean fromDevice = false;
	
    //当前要添加或是修改的设备
	EyeHomeDevice currDevice;
	
	/**
	 * Device id that ViewInfoUpdate compares with incoming login events; it comes from the edited
	 * device or, in IP mode, from scDevice.getDeviceId in loginDevice.
	 */
	private int currDvrId;
	
	/**
	 * Set by the spinner listener and by initDeviceInfo; it decides which address field
	 * checkDataCorrect reads and which columns saveDeviceInfo writes.
	 */
	private boolean isDDNSMode = false;
	
	/**
	 * 标识线程是否在处理事务
	 */
	boolean onProcessing = false;
	
	/**
	 * Set once a new password from UpdatePasswdActivity has been stored, so the handler does not
	 * prompt again for the default password.
	 */
	private boolean passwordChanged;
	
	/**
	 * True while the change-password dialog or UpdatePasswdActivity is open, which blocks a second
	 * prompt and the jump to live view.
	 */
	private boolean onPasswordChanging;
	
	//SCDevice instance
	private SCDevice scDevice;
	
	/*
	 * 从修改设备界面过来的情况下，原有的设备用户名和通道数量
	 */
	private InnerDeviceInfo innerDeviceInfo;
	
	/**
	 * 输入数据缓冲存储
	 */
	private String deviceName = "";
	
	/**
	 * Stays null until checkDataCorrect reads the field in DDNS mode.
	 */
	private String deviceDDNSID = null;
	
	private String deviceIP = "";
	
	private int devicePort = 0;
	
	private String usrName = "";
	
	private String usrPassword = "";
	
	/**
	 * Channel count saved with the device; for a new device it is 0 until a successful login
	 * reports the real number to the handler.
	 */
	private int chnum = 0;
	
	
	/**
	 * DeviceLoginThread reads devManager, currDevice, handler and onProcessing directly, so these
	 * keep package access.
	 */
	DevicesManager devManager = DevicesManager.getInstance();
	
	//创建/开启 数据库
	private DBhelper dbhelper = DBhelper.getInstance(this); 
	
	/**
	 * Created in initHandler and set to null in onDestroy.
	 */
	Handler handler = null;
	
	/**
	 * Set only when the save button succeeds, so that the next login success opens LiveActivity;
	 * onActivityResult clears it on every return.
	 */
	private boolean toLivePlayPage;
	
	/**
	 * Serves as the request code for UpdatePasswdActivity and, in onActivityResult, as the result
	 * code that marks a returned new password.
	 */
	public final int UPDATE_PASSWORD = 200;
	
	
	View.OnClickListener openCameraButListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(DeviceAddActivity.this, CaptureActivity.class);
			// Request code 100; the RESULT_OK branch of onActivityResult handles the scanned text.
			DeviceAddActivity.this.startActivityForResult(intent,100);
		}
	};
	
	/**
	 * 检查数据是否正确
	 * @return: int -1：有错误；0：无错误
	 */
	private int checkDataCorrect()
	{
		// Each failed check returns -1, and most also show a toast; on success the trimmed values
		// stay in the buffer fields, where saveDeviceInfo and loginDevice read them.
		int ret = -1;
		
		//设备名称
		deviceName = deviceNameText.getText().toString();
		deviceName = deviceName.trim();
		// A name must be non-empty, must pass AppUtil.checkStrIsNumCharSymbol and must not be
		// ERROR in any letter case.
		if ("".equals(deviceName) || !AppUtil.checkStrIsNumCharSymbol(deviceName)
			|| "ERROR".equalsIgnoreCase(deviceName))
		{
			Toast.makeText(this, R.string.device_name_incorrect, Toast.LENGTH_SHORT).show();
			return ret;
		}
		
		
		//设备IP或者域名地址
		if (isDDNSMode) {// 如果选择了DDNSID登录模式
			deviceDDNSID = deviceDDNSidText.getText().toString();
			deviceDDNSID = deviceDDNSID.trim();
			// A DDNS ID must be non-empty and must pass AppUtil.checkStrIsNumChar.
			if (deviceDDNSID.length() == 0 || !AppUtil.checkStrIsNumChar(deviceDDNSID)) {
				Toast.makeText(this, R.string.device_ip_incorrect, Toast.LENGTH_SHORT).show();
				return ret;
			}
		} else {// 如果选择了IP地址登录模式
			deviceIP = deviceIPText.getText().toString();
			deviceIP = deviceIP.trim();
			// An empty address fails without a toast.
			if (deviceIP.length() == 0) {
				return ret;
			} else if(Character.isDigit(deviceIP.charAt(deviceIP.length() - 1))
					&& !checkIPAddress(deviceIP)) {
				Toast.makeText(this, R.string.device_ip_incorrect, Toast.LENGTH_SHORT).show();
				return ret;
			}
		}

		// Both login modes apply the same port rule, 1025 to 65535 inclusive: 1024 is rejected and
		// 8000 is accepted.
		String portStr = devicePortText.getText().toString().trim();
		if (isDDNSMode) {// 如果选择了DDNSID登录模式
			if ("".equals(portStr)) {
				Toast.makeText(this, R.string.device_port_incorrect, Toast.LENGTH_SHORT).show();
				return ret;
			}
			devicePort =  Integer.parseInt(portStr);
			if (devicePort <= 1024 || devicePort > 65535) {
				Toast.makeText(this, R.string.device_port_incorrect, Toast.LENGTH_SHORT).show();
				return ret;
			}
		}
		else{
			if ("".equals(portStr)){
				Toast.makeText(this, R.string.device_port_incorrect, Toast.LENGTH_SHORT).show();
				return ret;
			}
			
			devicePort =  Integer.parseInt(portStr);
			if (devicePort <= 1024 || devicePort > 65535) {
				Toast.makeText(this, R.string.device_port_incorrect, Toast.LENGTH_SHORT).show();
				return ret;
			}
		}
		
		usrName = usrNameText.getText().toString();
		usrName = usrName.trim();
		if ("".equals(usrName) || !AppUtil.checkStrIsNumCharSymbol(usrName))
		{
			Toast.makeText(this, R.string.device_username_incorrect, Toast.LENGTH_SHORT).show();
			return ret;
		}
		
		// An empty or disallowed password fails without a toast.
		usrPassword = usrPasswordText.getText().toString();
		usrPassword = usrPassword.trim();
		if (null == usrPassword || "".equals(usrPassword) || !AppUtil.checkStrIsNumCharSymbol(usrPassword))
		{
			return ret;
		}
		
		return 0;
	}
	
	private boolean checkIPAddress(String IP)
	{
		return AppUtil.IPisCorrect(IP);
	}
	
	/**
	 * Reads back the row id for a device name; it returns -1 when no row matches and the first row
	 * when several do.
	 */
	private int getDeviceDBid(String devname){
		devname = AppUtil.sqliteEscape(devname);
	    Cursor cursor = dbhelper.getSqlDB().rawQuery("select id from dvr_usr where devicename='" + devname + "'", null);
	    int id = -1;
	    if (cursor != null && cursor.getCount() >= 1){
	    	cursor.moveToFirst();
	    	id = cursor.getInt(0);
	    }
	    if (cursor != null){
	    	cursor.close();
	    }
	    return id;
	}
	
	/**
	 * 如果是从修改设备界面过来的，初始化界面上的信息
	 */
	private void initDeviceInfo(String devname)
	{
		// Fills the form from the stored device and records its name and channel count in
		// innerDeviceInfo, so saveDeviceInfo can tell whether the channel rows must be rebuilt.
		if (fromDevice == true)
		{
			// Loads the device by the name passed in the intent, with -1 as the first argument.
			currDevice = devManager.getCertainDevice(-1, devname);
			currDvrId = currDevice.getDvrId();
			deviceNameText.setText(currDevice.getDeviceName());
			if (currDevice.isUseDDNSid()) {// 如果选择了DDNSID登录模式
				isDDNSMode = true;
				showDDNS();
				// Position 1 is DDNS login, matching the spinner listener, where position 0 is IP.
				loginMode.setSelection(1);
				if (!"".equals(currDevice.getDdnsid())) {
				    deviceDDNSidText.setText(currDevice.getDdnsid());
				}
			} else {// 如果选择了IP地址登录模式
				isDDNSMode = false;
				showDevIP();
				loginMode.setSelection(0);
			    deviceIPText.setText(currDevice.getDevIP());
			}
			devicePortText.setText(String.valueOf(currDevice.getDevicePort()));
			usrNameText.setText(currDevice.getUsrName());
		    usrPasswordText.setText(currDevice.getUsrPassword());
			chnumText.setText(String.valueOf(currDevice.getChannelNum()));
			chnum = currDevice.getChannelNum();
			// Black marks a known channel count; loginDevice switches the text to R.color.mainbg
			// while a login is pending.
			chnumText.setTextColor(getResources().getColor(R.color.black));
			
			innerDeviceInfo.setPreDeviceName(devname);
			innerDeviceInfo.setPreChNum(currDevice.getChannelNum());
			
			if (currDevice.isLogined())
			{
			    devConnStatusText.setText(R.string.connect_success);
			}
			else
			{
			    devConnStatusText.setText(R.string.disconnect);	
			}
		}
	}
	
	/**
	 * 初始化Handler
	 * */
	private void initHandler()
	{
		// Built only once. Message what 0 is login success, 1 is login failure with the failure
		// code in arg1, and 2 is a duplicate name found by isDeviceNameDuplicate.
		if(null == handler)
		{
			handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch (msg.what)
					{
					case 0:
						//设备连接成功
						devConnStatusText.setText(R.string.connect_success);
						//设置设备通道数量
						int chnum = scDevice.getChannelNum(currDvrId);
						// Only a positive count from the SDK replaces the stored one; zero or less
						// keeps the old value and the field keeps its hint.
						if (chnum > 0)
						{
							currDevice.setChannelNum(chnum);
							DeviceAddActivity.this.chnum = chnum;
							if (fromDevice) {
								innerDeviceInfo.setPreChNum(chnum);							
							}
							chnumText.setText(String.valueOf(chnum));
							chnumText.setTextColor(getResources().getColor(R.color.black));
						}
						// Prompts only when the device still uses ApplicationAttr.DefaultPassword,
						// the SDK reports an admin login (isAdmin returns 1), and no change is
						// pending or done. Otherwise, if the save button started this login,
						// control goes to live view.
						if (!passwordChanged && !onPasswordChanging && ApplicationAttr.DefaultPassword.equalsIgnoreCase(currDevice.getUsrPassword()) 
						 && scDevice.isAdmin(currDevice.getDvrId()) == 1) {
							onPasswordChanging = true;
							String sessionId = null;
							String appendStr = "";
							// UpdatePasswdActivity identifies the device by its DDNS ID, or by its
							// IP with the port passed as appendStr.
							if (currDevice.isUseDDNSid()) {
								sessionId = currDevice.getDdnsid();
							} else {
								sessionId = currDevice.getDevIP();
								appendStr = String.valueOf(currDevice.getDevicePort());
							}
							final String tempSessionId = sessionId;
							final String tempUniqueStr = appendStr;
							AlertDialog dialog = new AlertDialog.Builder(DeviceAddActivity.this).setTitle(R.string.reset_password)
				    				.setMessage(R.string.need_change_password)
				    				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											Intent intent = new Intent(DeviceAddActivity.this, UpdatePasswdActivity.class);
							    			Bundle bundle = new Bundle();
							    			bundle.putString("ddnsid", tempSessionId);
							    			bundle.putString("appendStr", tempUniqueStr);
							    			bundle.putInt("pwdReqCode", UPDATE_PASSWORD);
											bundle.putInt("playReqCode", 0);
											bundle.putString("devicename", currDevice.getDeviceName());
											bundle.putInt("channel", 0);
											intent.putExtras(bundle);
							    			startActivityForResult(intent, UPDATE_PASSWORD);
										}
									}
				    		).setCancelable(false).show();
							// With setCancelable(false) and no outside touch, confirm is the only
							// way to close the dialog.
							dialog.setCanceledOnTouchOutside(false);
						}else if (!onPasswordChanging && toLivePlayPage){
							//发送设备登录广播
							Intent intent = new Intent();
							intent.setAction(ApplicationAttr.DEVICE_LOGIN_FINISH_ACTION);
							sendBroadcast(intent);

							Intent nextIntent = new Intent(DeviceAddActivity.this, LiveActivity.class);
							Bundle nextBundle = new Bundle();
							nextBundle.putString("name", currDevice.getDeviceName());
							nextBundle.putInt("count", currDevice.getChannelNum());
							nextIntent.putExtras(nextBundle);
							startActivity(nextIntent);

							//当前界面结束
							finish();
						}
						break;
								
					case 1:
						//设备未连接成功
						if(msg.arg1 == PlayInfo.NetMsgLoginPasswordError.getValue()){
							devConnStatusText.setText(R.string.connect_password_err);
						}else if(msg.arg1 == PlayInfo.NetMsgLoginNoUserName.getValue()){
							devConnStatusText.setText(R.string.connect_usrname_err);
						}
						else if(msg.arg1 == PlayInfo.NetMsgLoginFail.getValue()){
							devConnStatusText.setText(R.string.connect_fail);
						}
						break;
						
					case 2:
						//设备名称重复
						Toast.makeText(DeviceAddActivity.this, R.string.duplicate_name, Toast.LENGTH_LONG).show();
						break;
									
					default:
						break;
					}
				}
			};
		}
	}
	
	private void initView()
	{
		deviceNameText = (EditText)findViewById(R.id.dev_name_text);
		
		
		loginMode = (Spinner)findViewById(R.id.dev_login_mode_spinner);
		loginModeSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.loginModeArray));
		loginModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		loginMode.setAdapter(loginModeSpinnerAdapter);
		loginMode.setSelection(0);
		// Position 0 selects IP login; any other position selects DDNS login.
		loginMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int selposition, long row) {
				if (selposition == 0) {
					showDevIP();
					isDDNSMode = false;
				} else {
					showDDNS();
					isDDNSMode = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		ddnsId_row = (TableRow)findViewById(R.id.login_ddns_id_row);
		
		loginAddress_row = (TableRow)findViewById(R.id.dev_ip_text_row);
		loginPort_row = (TableRow)findViewById(R.id.dev_port_text_row);
		
		deviceDDNSidText = (EditText)findViewById(R.id.dev_ddns_id_text);
		
		deviceIPText = (EditText)findViewById(R.id.dev_ip_text);

		devicePortText = (EditText)findViewById(R.id.dev_port_text);
		
		devicePortText.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable arg0) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Warns on each keystroke once the typed port exceeds 65535; checkDataCorrect
				// still checks the full range on save.
				String textNum = arg0.toString();
				if (!textNum.equals("")){
					int num = Integer.parseInt(textNum);
					if( num > 65535){
						Toast.makeText(DeviceAddActivity.this, R.string.device_port_incorrect, Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		});
		
		usrNameText = (EditText)findViewById(R.id.dev_username_text);
		
		usrPasswordText = (EditText)findViewById(R.id.dev_passwd_text);
		
		chnumText = (EditText)findViewById(R.id.dev_chnum_text);
		
		//创建显示设备连接状态的textview
		devConnStatusText = (TextView)findViewById(R.id.dev_connect_status_text);
		
		openCameraBut = (ImageButton) findViewById(R.id.openCameraBut);
		openCameraBut.setOnClickListener(openCameraButListener);
	}
	
	/**
	 * 设备名称是否重复
	 * @return true : 设备名称有重复项，false : 无重复项
	 */
	private boolean isDeviceNameDuplicate(String name){
		// Besides returning true, it posts message 2 so the handler shows the duplicate-name
		// toast.
		String escape_devname = AppUtil.sqliteEscape(name);
		String sqlstr = "select count(*) from dvr_usr where devicename='" + escape_devname + "'";
		Cursor cursor = dbhelper.getSqlDB().rawQuery(sqlstr, null);
		if (cursor != null && cursor.getCount() >= 1){
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			if (count >= 1){
				cursor.close();
				handler.sendEmptyMessage(2);
				return true;
			}
		}
		if (cursor != null){
			cursor.close();
		}
		return false;
	}
	
	private void jumpToLivePlay(){
	}
	
	private void loginDevice(){
		//连接之前先清空连接状态
		chnumText.setHint(R.string.eight);
		chnumText.setText("");
		chnumText.setTextColor(getResources().getColor(R.color.mainbg));
		
		// In IP mode the device id is fetched from the SDK by IP and port; in DDNS mode currDvrId
		// keeps its previous value.
		if (isDDNSMode) {// 如果选择了DDNSID登录模式
		} else {// 如果选择了IP地址登录模式
            currDvrId = scDevice.getDeviceId(deviceIP, String.valueOf(devicePort));
		}
		
		// The login runs off the UI thread. Results come back through ViewInfoUpdate or through
		// the thread's failure message, and both reach the handler.
		new DeviceLoginThread(this).start();
		devConnStatusText.setText(R.string.connect_start);
	}
	
	/**
	 * 保存设备信息
	 */
	private int saveDeviceInfo()
	{
		// Returns -1 on invalid input or a duplicate name, otherwise 0. After a first successful
		// add, fromDevice becomes true, so a second save updates the same row instead of inserting
		// another.
		int ret = -1;
		
		ret = checkDataCorrect();
		if (ret == -1)
		{
			return ret;
		}
		
		//将设备名称和各个信息写入数据库
		String devicename_temp = AppUtil.sqliteEscape(deviceName);
		String usrname_temp = AppUtil.sqliteEscape(usrName);
		String usrpasswd_temp = AppUtil.sqliteEscape(usrPassword);
		// The IP is escaped by doubling single quotes here; the other text values go through
		// AppUtil.sqliteEscape.
		String deviceip_temp = deviceIP.replace("'", "''");

		if (fromDevice) {
			// 从设备设置界面进来的设备,首先查看是否修过设备名称 修改过则作重名检测
			if (!deviceName.equals(innerDeviceInfo.getPreDeviceName())) {
				if (isDeviceNameDuplicate(deviceName)) {
					return -1;
				}
			}

			String sqlstr = "update dvr_usr set devicename='" + devicename_temp
					+ "',deviceport=" + devicePort + ",usrname='" + usrname_temp
					+ "',usrpwd='" + usrpasswd_temp + "',chnum=" + chnum;
			// In DDNS mode the stored IP column is left as it was and useddnsid becomes 1; in IP
			// mode ddnsid is emptied and useddnsid becomes 0.
			if (isDDNSMode) {// 如果选择了DDNSID登录模式
				sqlstr = sqlstr + ",ddnsid='" + deviceDDNSID
						+ "',useddnsid=1 where id='"
						+ currDevice.getDevDBid() + "'";
				currDevice.setDdnsid(deviceDDNSID);
				currDevice.setUseDDNSid(true);
			} else {// 如果选择了IP地址登录模式
				sqlstr = sqlstr + ",deviceip='" + deviceip_temp
						+ "', ddnsid='',useddnsid=0 where id='"
						+ currDevice.getDevDBid() + "'";
				currDevice.setDeviceIP(deviceIP);
				currDevice.setUseDDNSid(false);
			}
			dbhelper.getSqlDB().execSQL(sqlstr);

			// 判断设备名称是否改变或者通道数是否改变，从而判断是否该刷新channelinfo数据
			// 如果设备名称改变或通道数改变，则将channelinfo对应的数据全部清空，再插入对应的数据
			if (!deviceName.equals(innerDeviceInfo.getPreDeviceName())
					|| chnum != innerDeviceInfo.getPreChNum()) {
				dbhelper.getSqlDB().execSQL(
						"delete from channelinfo where devicename='"
								+ AppUtil.sqliteEscape(innerDeviceInfo.getPreDeviceName()) + "';");
				for (int i = 1; i <= chnum; i++) {
					String elementData = "insert into channelinfo values(null,'"
							+ devicename_temp + "', '"+ String.valueOf(i)
							+ "', '" + String.valueOf(i) + "', '','','','','','');";
					dbhelper.getSqlDB().execSQL(elementData);
				}
			}

			// 更新currDevice对象的数据
			fromDevice = true;
			currDevice.setDeviceName(deviceName);
			currDevice.setDevicePort(devicePort);
			currDevice.setUsrName(usrName);
			currDevice.setUsrPassword(usrPassword);
			currDevice.setChannelNum(chnum);
            //重置InnerDeviceInfo对象
			innerDeviceInfo.setPreDeviceName(deviceName);
			innerDeviceInfo.setPreChNum(chnum);
		} else {// 从预览界面添加设备进来，则直接查看设备名称是否重名
			// 如果设备名称已经存在，作出提示，返回
			if (isDeviceNameDuplicate(deviceName)) {
				return -1;
			}
			String sqlstr = "";
			// A new DDNS device stores an empty IP and useddnsid 1; a new IP device stores an
			// empty ddnsid and useddnsid 0.
			if (isDDNSMode) {// 如果选择了DDNSID登录模式
				sqlstr = "insert into dvr_usr values(null,'" 
						+ devicename_temp + "','','" + devicePort + "','" + usrname_temp
						+ "','" + usrpasswd_temp + "','" + chnum + "','"
						+ deviceDDNSID + "','1'); ";
				currDevice.setDdnsid(deviceDDNSID);
				currDevice.setUseDDNSid(true);
			} else {// 如果选择了IP地址登录模式
				sqlstr = "insert into dvr_usr values(null,'" 
						+ devicename_temp + "','" + deviceip_temp + "','" + devicePort
						+ "','" + usrname_temp + "','" + usrpasswd_temp + "','" + chnum
						+ "','','0'); ";
				currDevice.setDeviceIP(deviceIP);
				currDevice.setUseDDNSid(false);
			}
			dbhelper.getSqlDB().execSQL(sqlstr);
			// Removes any channel rows already stored under this name before inserting chnum fresh
			// ones.
			dbhelper.getSqlDB().execSQL("delete from channelinfo where devicename='" + devicename_temp + "';");
			for (int i = 1; i <= chnum; i++) {
				String elementData = "insert into channelinfo values(null,'"+ devicename_temp + "', '"
						+ String.valueOf(i) + "', '" + String.valueOf(i) + "', '','','','','','');";
				dbhelper.getSqlDB().execSQL(elementData);
			}

			currDevice.setDeviceName(deviceName);
			currDevice.setDevicePort(devicePort);
			currDevice.setUsrName(usrName);
			currDevice.setUsrPassword(usrPassword);
			// currDevice keeps 0 channels until the handler sets the count reported by a
			// successful login.
			currDevice.setChannelNum(0);// 添加设备时，通道数量初始化为0，待后续连接成功后再修改
            //设置currDevice dbId
			int id = this.getDeviceDBid(deviceName);
			if (id != -1){
				currDevice.setDevDBid(id);
			}
			//添加设备到内存设备链表
			devManager.insertDevice(currDevice);
			fromDevice = true;
			//重置innerDeviceInfo对象
			innerDeviceInfo.setPreDeviceName(deviceName);
			// Recorded as 0 to match currDevice; the handler raises it when a login reports
			// channels, because fromDevice is now true.
			innerDeviceInfo.setPreChNum(0);
		}
		ret = 0;

		return ret;
	}
	
	private void setHeadListener()
	{
		HeadLayout deviceAddHeadLayout = (HeadLayout)findViewById(R.id.deviceadd_head);
		deviceAddHeadLayout.setTitle(R.string.undo, R.string.menu_device_title, R.string.save);
		deviceAddHeadLayout.undo_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				finish();
			}
		});
		// Save checks and stores the form, then starts a login that opens live view on success.
		deviceAddHeadLayout.next_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0)
			{
				//先检查设备信息是否有错，无错则保存数据库并进入实时预览，有错则返回提示信息并存在本界面
				int ret = saveDeviceInfo();
				if (ret != -1)
				{    
					 toLivePlayPage = true;
					 loginDevice();
				}
			}
		});
	}
	
	/**
	 * The port row stays visible in both modes; only the address row is swapped with the DDNS ID
	 * row.
	 */
	private void showDDNS(){
		ddnsId_row.setVisibility(View.VISIBLE);
		loginAddress_row.setVisibility(View.GONE);
	}
	
	private void showDevIP(){
		ddnsId_row.setVisibility(View.GONE);
		loginAddress_row.setVisibility(View.VISIBLE);
		loginPort_row.setVisibility(View.VISIBLE);
	}

	/*
	 * 从修改设备界面过来的情况下，原有的设备用户名和通道数量
	 */
	class InnerDeviceInfo{
		/**
		 * Name and channel count as last saved. saveDeviceInfo compares them with the form to
		 * decide on a duplicate check and a channel-row rebuild.
		 */
		String preDeviceName;
		int preChNum;
		
		public int getPreChNum() {
			return preChNum;
		}
		public String getPreDeviceName() {
			return preDeviceName;
		}
		public void setPreChNum(int preChNum) {
			this.preChNum = preChNum;
		}
		public void setPreDeviceName(String preDeviceName) {
			this.preDeviceName = preDeviceName;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceadd);
		
		initView();
		initHandler();
		
	    setHeadListener();
	    
	    //添加数据监听器，当连接时调用
	    DataUpdater.getInstance().registerObserver(this);
	    
	    // A devicename extra means an existing device is being edited; without extras, a new
	    // EyeHomeDevice is created after the SDK init.
	    Bundle bundle = this.getIntent().getExtras();
	    innerDeviceInfo = new InnerDeviceInfo();
	    if (bundle != null)
	    {
	    	fromDevice = true;
	    	deviceName = bundle.getString("devicename");
	    	initDeviceInfo(deviceName);
	    }
	    
	    //初始化SDK
	    scDevice = SCDevice.getInstance();
	    // Initialises the SDK singleton used by loginDevice and the handler for device ids,
	    // channel counts and admin checks.
	    scDevice.init();
	    if (!fromDevice) {
	    	currDevice = new EyeHomeDevice();
	    }
	}
	
	@Override
	protected void onDestroy() {
		
		//破坏监听器
		DataUpdater.getInstance().unRegisterObserver(this);
		
		// Closes the DBhelper obtained through getInstance when the screen is destroyed.
		if (dbhelper != null)
		{
			dbhelper.close();
		}
		
		handler = null;
		super.onDestroy();
	}

	@Override
	public void ViewInfoUpdate(int type, int id, int state, int value1,
			int value2) {
		// Handles only type 0 events for the device being logged in. Success maps to message 0 and
		// any other id to 1, with the id in arg1 so the handler can pick the failure text.
		if (type == 0 && currDvrId == value1) {
			Message msg = new Message();
			if (id == PlayInfo.NetMsgLoginSuccess.getValue()) {
				msg.what = 0;
			} else {
				msg.what = 1;
			}
			msg.arg1 = id;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void viewUpdate(int cmdid, int value) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK is treated as a scan result, whatever the request code.
		if (Activity.RESULT_OK == resultCode) {
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("decode_content");
			deviceDDNSidText.setText(scanResult);
		} else if (UPDATE_PASSWORD == resultCode){
			Bundle bundle = data.getExtras();
			final String password = bundle.getString("passwd");
			final String devname = bundle.getString("devicename");
			
			String pass = AppUtil.sqliteEscape(password);
			String dev = AppUtil.sqliteEscape(devname);
			
			// Stores the new password by device name, updates the form and currDevice, and logs in
			// again with it.
			dbhelper.getSqlDB().execSQL("update dvr_usr set usrpwd='" + pass + "'"
					+ " where devicename='" + dev + "'");
			usrPasswordText.setText(password);
			usrPassword = password;
			currDevice.setUsrPassword(password);
			passwordChanged = true;
			onPasswordChanging = false;
			loginDevice();
		}else{
			// Cancelling the password screen clears both flags, so a later login can prompt again.
			if (onPasswordChanging) {
				passwordChanged = false;
				onPasswordChanging = false;
			}
		}
		// Cleared on every return, so a login started from here only updates the status and does
		// not open live view.
		toLivePlayPage = false;
		super.onActivityResult(requestCode, resultCode, data);
	}
}
