/*
 * Holds fixed feature switches and shared constants, plus static storage paths that start out null
 * and are built by the setters. Most setters prefix SDCARDPATH or DataDir and add a fixed
 * subfolder, so they must run before any getter or any class that reads a path at load time, such
 * as DBOpenHelper.
 */
package com.dallatia.rxcam.db;

import android.os.Environment;

public class ApplicationAttr {
	
	public static final boolean USE_P2P_FEATURE = false;
	
	public static final boolean USE_DDNSID_FEATURE = false;
	
	public static final boolean AUTHORITY_LIMITE = true;
	
	public static final boolean PASSWORD_LENGTH_LIMITE = false;
	
	public static final boolean CHANGE_DEFAULT_PASSWORD = true;
	
	public static final String DEVICE_LOGIN_FINISH_ACTION = "DeviceLoginFinishAction";
	
	public static final String DefaultPassword = "000000";
	
	public static final String AppendUniqueString = "UNIQUESTRING";
	
	public static final boolean SUPPORT_MULTI_LANGUAGE = false;
	
	/**
	 * Evaluated once, when the class loads; later changes to external storage are not reflected.
	 */
	public static final String SDCARDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	public static final String DataDir = Environment.getDataDirectory().getAbsolutePath();
	
	
	public static final String HttpServerURL = "http://www.server.example";
	

	public static String P2PStartupDir;

	public static String EyeHomeDBDir;

	public static String SnapshotImageDir;

	public static String RecordVideoDir;
	
	public static String CrashLogDir;
	
	public static String getCrashLogSaveDir(){
		return CrashLogDir;
	}
	
	public static String getEyehomedbdir() {
		return EyeHomeDBDir;
	}
	
	public static String getP2PStartupDir() {
		return P2PStartupDir;
	}

	public static String getRecordVideoDir() {
		return RecordVideoDir;
	}

	public static String getSnapshotImageDir() {
		return SnapshotImageDir;
	}

	public static void setCrashLogSaveDir(String strPath){
		// No separator is inserted, so strPath should begin with "/": setCrashLogSaveDir("/rxcam")
		// gives SDCARDPATH + "/rxcam/crashlog/".
		CrashLogDir = SDCARDPATH + strPath + "/crashlog/";
	}
	
	public static void setEyehomedbdir(String edir) {
		// Plain concatenation with no added slash or subfolder; DBOpenHelper appends
		// "equipment.db" directly to this value.
		EyeHomeDBDir = DataDir + edir;
	}
	
	public static void setP2PStartupDir(String p2pdir) {
		// Unlike the other setters, the path is stored exactly as given, with no prefix.
		P2PStartupDir = p2pdir;
	}

	public static void setRecordVideoDir(String recdir) {
		RecordVideoDir = SDCARDPATH + recdir + "/record/";
	}

	public static void setSnapshotImageDir(String imgdir) {
		SnapshotImageDir = SDCARDPATH + imgdir + "/images/";
	}
	
}
