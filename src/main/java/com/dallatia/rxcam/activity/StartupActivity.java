/*
 * Acts as a splash screen: it shows the welcome layout and, 2.5 s after each onStart, does its
 * setup work on a timer thread. That work reads program.properties, records the database and media
 * paths in ApplicationAttr, creates the media directories and copies the bundled equipment
 * database when it is absent. It then posts message 1 to mainHandler on the UI thread, which opens
 * MainActivity and finishes this activity. onStop cancels the timer, so leaving before the delay
 * skips both the setup and the navigation. The asset-tree helpers copy a directory from the app's
 * assets to private storage.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.viewidget.DataUpdater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class StartupActivity extends Activity {

	private Handler mainHandler = null;
	private Timer completedTimer = null;
	private final String dbName = "equipment.db";

	private static final String TAG = StartupActivity.class.getSimpleName();

	/**
	 * check database file，return true or false
	 * 
	 * @return true or false
	 */
	private boolean checkDatabase() {
		// The directory and file name are joined without a separator, so the configured dbpath
		// must end with one.
		String databaseName = ApplicationAttr.getEyehomedbdir() + dbName;
		File f = new File(databaseName);
		return f.exists();
	}

	/**
	 * copy database file from resources folder to EyeHomeDb path
	 */
	private void copyDatabase() {
		String dbDir = ApplicationAttr.getEyehomedbdir();
		String databaseName = dbDir + dbName;
		File f = new File(dbDir);
		File createDbF = new File(databaseName);
		// Copying happens only when the database file is absent. mkdir creates just the last
		// directory level, so its parent must already exist.
		if (!createDbF.exists()) {
			f.mkdir();
			if (!createDbF.exists()) {
				try {
					createDbF.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// 创建FileOutputStream对象
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(createDbF);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// If the output file cannot be opened, the copy is abandoned and no database is
				// written.
				return;
			}
			// 创建输入流读取刚才的数据库文件
			InputStream is = this.getResources().openRawResource(
					R.raw.equipment);
			byte[] buffer = new byte[8192];
			int count = 0;
			// 开始复制
			try {
				// The raw resource is copied in 8192-byte chunks, with a flush after each write.
				while ((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
					fos.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Recurses through the asset tree: a path whose list is empty is treated as a file and copied,
	 * and anything else is descended into. For example, "install/bin/x" is copied to dest/bin/x.
	 * An IOException from listing is rethrown as IllegalArgumentException.
	 */
	private void copyDirContentsToLocation(AssetManager assetManager, String assets, File dest,
			boolean overwriteExisting) {
		try {
			String[] files = assetManager.list(assets);
			if (files.length == 0) {
				copyFromAssets(assetManager, assets, dest, overwriteExisting);
			} else {
				for (String file : files) {
					copyDirContentsToLocation(assetManager, assets + "/" + file, new File(dest
							+ "/" + file), overwriteExisting);
				}
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Could not get assets from directory " + assets, e);
		}

	}

	private void copyFromAssets(AssetManager assetManager, String filename, File dest,
			boolean overwriteExisting) {
		// An existing destination is kept unless overwriteExisting is set; missing parent
		// directories are created first.
		if (!dest.exists() || overwriteExisting) {
			dest.getParentFile().mkdirs();
			Log.d(TAG, "Writing asset file: " + filename + " to " + dest.getAbsolutePath());
			try {
				// output stream
				OutputStream output;
				// input stream
				InputStream input = new BufferedInputStream(assetManager.open(filename,
						AssetManager.ACCESS_STREAMING));
				output = new BufferedOutputStream(new FileOutputStream(dest));
				byte b[] = new byte[10240];
				int j = 0;
				while ((j = input.read(b)) >= 0) {

					output.write(b, 0, j);
				}
				output.close();
				input.close();
			} catch (IOException e) {
				throw new IllegalArgumentException("Could not write file to " + dest, e);
			}
		}
	}

	private void copyP2PAssets() {
		// The app-private directory from getDir is recorded in ApplicationAttr as the startup
		// directory.
		File P2PDir = getDir("", MODE_PRIVATE);
		System.out.println("Try get current  dir: " + P2PDir.getAbsolutePath());
		ApplicationAttr.setP2PStartupDir(P2PDir.getAbsolutePath());
		File check;
		try {
			check = getFileStreamPath(P2PDir.getAbsolutePath() + File.separator
					+ "configuration");
		} catch (Exception e) {
			check = null;
			e.printStackTrace();
		}

		// Any exception while locating "configuration" counts as missing, so the whole "install"
		// asset tree is copied over with overwriting.
		if (check == null || !check.exists()) {
			AssetManager assetManager = getAssets();

			copyDirContentsToLocation(assetManager, "install", P2PDir, true);
			Log.d(TAG, "list HomeDirectory  dir after copy from install: " + P2PDir.getAbsolutePath());

		}
	}

	private void initProgramName() {
		Properties pro = new Properties();
		// If the file cannot be read, the error is only printed and the lookups below return null,
		// which is then passed on to ApplicationAttr.
		try (InputStream in = getAssets().open("program.properties")) {
			pro.load(in);
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		String mediapath = pro.getProperty("datapath");
		String dbpath = pro.getProperty("dbpath");

		ApplicationAttr.setEyehomedbdir(dbpath);

		ApplicationAttr.setP2PStartupDir(this.getDir("",
				MODE_PRIVATE).getAbsolutePath());

		makeDirOfVideoData(mediapath);
		pro.clear();
	}

	private void makeDirOfVideoData(String mediapath) {
		// Directories are set and created only when external storage is mounted. All three
		// directories are configured from the same datapath value, then read back from
		// ApplicationAttr and created with mkdirs if missing.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			ApplicationAttr.setRecordVideoDir(mediapath);
			ApplicationAttr.setSnapshotImageDir(mediapath);
			ApplicationAttr.setCrashLogSaveDir(mediapath);
			String videodir = ApplicationAttr.getRecordVideoDir();
			String imagedir = ApplicationAttr.getSnapshotImageDir();
			String crashLogdir = ApplicationAttr.getCrashLogSaveDir();

			File videoDir = new File(videodir);
			if (!videoDir.exists()) {
				videoDir.mkdirs();
			}

			File imageDir = new File(imagedir);
			if (!imageDir.exists()) {
				imageDir.mkdirs();
			}

			File crashLogDir = new File(crashLogdir);
			if (!crashLogDir.exists()) {
				crashLogDir.mkdirs();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		this.setContentView(R.layout.welcome);
		// Connects the device singleton to the shared DataUpdater before anything else uses it.
		SCDevice.getInstance().setDataUpdater(DataUpdater.getInstance() );

		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Only message 1, sent by the startup task, is acted on; it replaces this screen
				// with MainActivity.
				switch (msg.what) {
				case 1:
					Intent intent = new Intent();
					intent.setClass(StartupActivity.this, MainActivity.class);
					startActivity(intent);
					StartupActivity.this.finish();
					break;
				default:
					break;
				}
			};
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		completedTimer = new Timer();
		// Runs off the UI thread so file work does not block it; the result reaches the UI through
		// mainHandler. It is scheduled on every start, because onStop cancels it.
		completedTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				initProgramName();
				if (!checkDatabase()) {
					copyDatabase();
				}
				Message message = new Message();
				// This value must match the case in mainHandler for the navigation to happen.
				message.what = 1;
				StartupActivity.this.mainHandler.sendMessage(message);
			}
		}, 2500);
	}

	@Override
	protected void onStop() {
		// A cancelled Timer cannot be reused, so the field is cleared and onStart creates a new
		// one.
		if (completedTimer != null) {
			completedTimer.cancel();
			completedTimer = null;
		}
		super.onStop();
	}
}
