/*
 * Shows each known device as an expandable group whose children are its channels, and lets the
 * caller pick a channel or open a channel's settings. The caller passes which channels already
 * play in a ';'-separated dataList, which marks those channels and blocks picking them again.
 * Picking a channel either returns the device name and zero-based channel straight away as this
 * activity's result, or first forces a password change through UpdatePasswdActivity. A Timer posts
 * to a main-thread Handler every two seconds so the adapter redraws. onResume rebuilds the groups,
 * and channel children are filled only when a group expands.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.ExpandableAdapter;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewdata.LiveMiniView;
import com.dallatia.rxcam.viewidget.DataUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChannelSetActivity extends Activity {
    private static final String TAG = ChannelSetActivity.class.getSimpleName();
    
    /**
     * One child row: its display name, and isStop, which is set true when the caller's dataList
     * already lists this channel.
     */
    public class PlayVideoInfo {
        public String name;
        public boolean isStop=false;
    }
    /**
     * Parallel lists: groupList index i is a device name, and childList index i is that device's
     * channel rows.
     */
    private List<String> groupList = new ArrayList<String>();
    private ArrayList<List<PlayVideoInfo>> childList = new ArrayList<List<PlayVideoInfo>>();

    private ExpandableListView exListView = null;
    private ExpandableAdapter exAdapter = null;
    /**
     * Read from extras and handed to the adapter. Value 4 changes what group expansion does, and
     * values 2 or 5 allow channel picking. It is also the result code passed to setResult.
     */
    private int requestCode = -1;
    /**
     * Value 1 means channel-selection mode. Any other value makes a child click open
     * ChannelInfoSetActivity.
     */
    private int isFetch = -1;
    private Timer refreshConnStatusTimer;
    private DevicesManager devManager = null;
    private DataUpdater mDataUpdater;
    public SCDevice scDevice; 
    private EyeHomeDevice[] devices = null;
    private Handler handler;
    private SQLiteDatabase db = null;
    private DBhelper dbhelper = null;
    private final int UPDATE_PASSWORD = 200;
    
    /**
     * Channels the caller reports as already playing, parsed from dataList in onCreate.
     */
    private List<LiveMiniView> mLiveMiniViewList =new ArrayList<LiveMiniView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.remoteplayback);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt yields 0 for a missing key, so absent extras turn off selection mode.
            isFetch = extras.getInt("fetchDevice");
            requestCode = extras.getInt("requestCode");
            String dataList=extras.getString("dataList");
            Log.i(TAG, "datalist============"+dataList);
            // Entries are "channel:deviceName:stopped", separated by ';'
            if(dataList!=null && !"".equals(dataList)){
                // For example, "0:Cam1:true;3:Cam2:false" gives two views, channels 0 and 3. Each
                // item needs three ':' fields, and channels are zero-based to match
                // checkChannelIsPlay.
                String[] items=dataList.split(";");
                if(items.length>0){
                    String[] values;
                    LiveMiniView view;
                    for(String item:items){
                        values=item.split(":");                       
                        view=new LiveMiniView();
                        view.setChannel(Integer.valueOf(values[0]));
                        view.setDeviceName(values[1]);
                        view.setStop(Boolean.valueOf(values[2]));
                        mLiveMiniViewList.add(view);
                        
                    }         
                }
            }
        }
        exListView = (ExpandableListView) findViewById(R.id.playbacklistview);
        initHeadListener();
        // Created on the main thread, so changeState runs on the UI thread even though the timer
        // fires on its own thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                changeState();
            }
        };
        refreshConnStatusTimer = new Timer();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                // handler is set to null in onDestroy, so a tick that races with cancel posts
                // nothing.
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        };
        // First tick after 500 ms, then every 2000 ms.
        refreshConnStatusTimer.scheduleAtFixedRate(refreshTask, 500, 2 * 1000);
    }

    private void changeState() {
        if (exAdapter != null) {
            exAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before the timer is cancelled so a tick already running cannot post again.
        handler = null;
        refreshConnStatusTimer.cancel();
        refreshConnStatusTimer = null;
        if(dbhelper!=null){
        	dbhelper.close();  
        }
        if (groupList != null) {
            groupList.clear();
            groupList = null;
        }
        if (childList != null) {
            childList.clear();
            childList = null;
        }

        exAdapter = null;
        exListView = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Sets up the database path before DevicesManager and DBhelper are used.
        if(ApplicationAttr.getEyehomedbdir()==null || ApplicationAttr.getEyehomedbdir().equalsIgnoreCase("")){
            AppUtil.initDBPath(this);
        }
        // initDevice fills devices only on the first resume. getDeviceFromManager then resets
        // every group to an empty child list, so expanded channels are rebuilt after each resume.
        // The adapter is built once and keeps the same list objects.
        initDevice();
        getDeviceFromManager();
        selectChildEvent();
        if (exAdapter == null) {
            exAdapter = new ExpandableAdapter(this, groupList, childList);
            exListView.setAdapter(exAdapter);
        }
        exAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Takes the singletons once. The devices array is cached, so devices added later appear only
     * when the activity is recreated.
     */
    private void initDevice() {
        if (devManager == null) {
            devManager = DevicesManager.getInstance();
        }
        if (scDevice == null) {
            scDevice = SCDevice.getInstance();
            scDevice.init();
        }
        if (mDataUpdater == null) {
            mDataUpdater =DataUpdater.getInstance();
            scDevice.setDataUpdater(mDataUpdater);
        }
        if(dbhelper==null){
        	dbhelper=DBhelper.getInstance(this);
        }
        
        if (devices == null) {
            devices = devManager.getAllDevices();
        }
    }

    private void initHeadListener() {
        HeadLayout head = (HeadLayout) findViewById(R.id.remoteplayback_head);
        head.setTitle(R.string.undo, R.string.menu_channel_title, 0);
        head.undo_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Each device gets an empty placeholder child list at the same index.
     * loadChannelInfoFromManager replaces it when the group expands.
     */
    private void getDeviceFromManager() { 
        groupList.clear();
        childList.clear();
        if (devices != null) {
            int len = devices.length;
            int i;
            String deviceName;
            for (i = 0; i < len; i++) {
                deviceName = devices[i].getDeviceName().trim();
                groupList.add(deviceName);
                ArrayList<ChannelSetActivity.PlayVideoInfo> infoList = new ArrayList<PlayVideoInfo>(1);
                childList.add(infoList);
            }
        }
    }

    /**
     * Looks the device up by name only.
     */
    private EyeHomeDevice fetchDeviceInfo(String deviceName) {
        return  devManager.getCertainDevice(-1,deviceName);
    }

    private void selectChildEvent() {
        if (exListView != null) {
            exListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                public void onGroupExpand(int groupPosition) {
                    
                    String deviceName=groupList.get(groupPosition);
                    EyeHomeDevice dev = fetchDeviceInfo(deviceName);
                    // A device that is missing or not logged in keeps an empty channel list.
                    if (dev == null || !dev.isLogined()) {
                        return;
                    }
                    exAdapter.setRequestCode(requestCode);
                    // With requestCode 4, expanding a group selects the device at once as channel
                    // 0, with no channel rows shown.
                    if (requestCode == 4) {
                        childList.get(groupPosition).clear();
                        checkLoginStatus(deviceName,0);
                        
                    }else{
                        if (groupList.size() - 1 >= groupPosition) {
                            loadChannelInfo(dev);
                            exAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            exListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    boolean check=false;
                    if (groupList.size()>0) {
                        int  len =0;
                        // Channel picking works only for request codes 2 and 5 in selection mode.
                        // Other codes ignore the click.
                        if (isFetch == 1) {
                            if(requestCode == 2 || requestCode == 5){
                                String devicename=groupList.get(groupPosition);
                                String channel=childList.get(groupPosition).get(childPosition).name;
                                // Channel number is taken from the trailing digits of the item name
                                len=channel.length();
                                int chnum=-1;
                                // Names are padded to two digits by loadChannelInfoFromManager.
                                // For example, "Channel 03" gives "03", then 3, then chnum 2.
                                if(len>0 && len<=1){
                                    chnum=Integer.valueOf(channel.substring(len-1))-1;
                                }else if(len>=2){
                                    chnum=Integer.valueOf(channel.substring(len-2))-1;
                                }
                                // A channel that is already playing is ignored, and the list stays
                                // open.
                                check=checkChannelIsPlay(devicename,chnum);
                                if(!check){
                                    checkLoginStatus(devicename,chnum);
                                }
                                
                            }
                        } else {
                            String deviceName=groupList.get(groupPosition);
                            Intent info = new Intent();
                            Bundle bundleInfo = new Bundle();
                            EyeHomeDevice dev = fetchDeviceInfo(deviceName);
                            bundleInfo.putString("deviceip", dev.getDevIP());
                            bundleInfo.putString("devicename", deviceName);
                            // Here the child position itself is passed as the zero-based channel.
                            bundleInfo.putInt("chnum", childPosition);
                            info.putExtras(bundleInfo);
                            info.setClass(ChannelSetActivity.this, ChannelInfoSetActivity.class);
                            startActivity(info);
                        }
                    }
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }

    /**
     * Matches the trimmed device name, ignoring case, plus the exact zero-based channel index. The
     * result is false when the caller passed no channels.
     */
    private boolean checkChannelIsPlay(String deviceName,int channel) {
        boolean result=false;
        int i, len=mLiveMiniViewList.size();
        LiveMiniView view;
        if(len>0){
            for (i=0;i<len;i++) {
                view = mLiveMiniViewList.get(i);
                if(deviceName.trim().equalsIgnoreCase(view.getDeviceName().trim())
                        && channel==view.getChannel()){
                    result=true;
                    break;
                }
            }
        }
        return result;
    }
    private void checkLoginStatus(String deviceName,int chnum){
        final EyeHomeDevice dev = fetchDeviceInfo(deviceName);
        if (dev == null || !dev.isLogined()) {
            return;
        }
        // The stored password equals the default, ignoring case, and isAdmin returns 1: a dialog
        // requires a password change before any result. Otherwise the result is sent at once.
        if(ApplicationAttr.DefaultPassword.equalsIgnoreCase(dev.getUsrPassword()) && scDevice.isAdmin(dev.getDvrId())==1){
            final int tempChannel=chnum;
            
            String sessionId;
            String uniqueStr="";
            // The session is identified by the DDNS id alone, or by the IP address with the port
            // sent as appendStr.
            if(dev.isUseDDNSid()){      
                sessionId=dev.getDdnsid();
            }else{
                sessionId=dev.getDevIP();
                uniqueStr=String.valueOf(dev.getDevicePort());
            }
            final String tempSessionId=sessionId;
            final String tempUniqueStr=uniqueStr;

            AlertDialog alertdlg = new AlertDialog.Builder(ChannelSetActivity.this)
            .setTitle(R.string.reset_password)
            .setMessage(R.string.need_change_password)
            .setPositiveButton(R.string.confirm, 
            new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which){
                    Intent info = new Intent(ChannelSetActivity.this, UpdatePasswdActivity.class);
                    Bundle bundleInfo = new Bundle();
                    bundleInfo.putString("ddnsid", tempSessionId);
                    bundleInfo.putString("appendStr", tempUniqueStr);
                    bundleInfo.putInt("pwdReqCode", UPDATE_PASSWORD);
                    bundleInfo.putInt("playReqCode", requestCode);
                    bundleInfo.putString("devicename", dev.getDeviceName());
                    bundleInfo.putInt("channel", tempChannel);
                    info.putExtras(bundleInfo);
                    // The outcome returns in onActivityResult with resultCode UPDATE_PASSWORD,
                    // carrying the device name and channel sent here.
                    startActivityForResult(info,UPDATE_PASSWORD);
                    
                }
            })
           .setCancelable(false)
           .create();
            alertdlg.show();
            // With setCancelable(false) as well, the confirm button is the only way to dismiss the
            // dialog.
            alertdlg.setCanceledOnTouchOutside(false);
        }else{
            sendbackResult(deviceName,chnum);
        }
    }

    private void loadChannelInfo(EyeHomeDevice dev) {
        // The group index comes from matching the device name against groupList.
        loadChannelInfoFromManager(dev, groupList.indexOf(dev.getDeviceName()));
    }

    private void loadChannelInfoFromManager(EyeHomeDevice dev, int groupIndex) {
        PlayVideoInfo temp;
        ArrayList<PlayVideoInfo> chInfoList = new ArrayList<PlayVideoInfo>();
        // For example, chNum 12 gives "Channel 01" to "Channel 12". isStop checks j-1 because
        // played channels are zero-based.
        int chNum = dev.getChannelNum();
        for (int j = 1; j <= chNum; j++) {
            temp = new PlayVideoInfo();
            String num="";
            if (j < 10) {
                num="0"+j;
            }else{  
                num=String.valueOf(j);
            }
            temp.name = getResources().getString(R.string.channel) + " " + num;
            temp.isStop=checkChannelIsPlay(groupList.get(groupIndex).trim(),j-1);
            chInfoList.add(temp);
        }

        // Replacing the list at the same index keeps childList aligned with groupList.
        childList.remove(groupIndex);
        childList.add(groupIndex, chInfoList);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String passwd = "";
        String deviceName="";
        int channel=-1;
        Log.i(TAG, "resultCode=============="+resultCode);
        // Acts on the resultCode, not on the request code, so UpdatePasswdActivity must return 200
        // to have the new password applied.
        if (UPDATE_PASSWORD == resultCode) {
            Bundle bundle=data.getExtras(); 
            passwd =bundle.getString("passwd");
            deviceName=bundle.getString("devicename");
            channel=bundle.getInt("channel");
            String escapedPasswd = AppUtil.sqliteEscape(passwd);
            String escapedDeviceName = AppUtil.sqliteEscape(deviceName);
            EyeHomeDevice dev = fetchDeviceInfo(deviceName);
            if(dev!=null){
                // Both values go through AppUtil.sqliteEscape before being joined into the
                // statement. The stored row, the in-memory device and a new login are all updated
                // before the result is sent.
                String sql = "update dvr_usr set usrpwd='" + escapedPasswd + "' where devicename='"+escapedDeviceName+"'";
                dbhelper.getSqlDB().execSQL(sql);
                dev.setUsrPassword(passwd);
                devManager.deviceLogin(dev);
                sendbackResult(deviceName,channel);
            }
            
        }
    }
    /**
     * Returns the device name and zero-based channel to the caller, with this activity's incoming
     * requestCode as the result code, then closes.
     */
    private void sendbackResult(String deviceName,int channel){
        if (exAdapter != null) {
            exAdapter.notifyDataSetChanged();
        }
        Bundle bundleInfo = new Bundle();
        bundleInfo.putString("devicename", deviceName);
        bundleInfo.putInt("channel", channel);
        setResult(requestCode, new Intent().putExtras(bundleInfo));
        finish();
    }
}
