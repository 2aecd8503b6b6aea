/*
 * Logs in every device saved in the database when created, then shows a text list of device names,
 * addresses and login states. While the screen is in front, that list is refreshed once a second.
 * The buttons open the other screens: some directly, some after a saved device is picked in a
 * dialog, and one through the list of rows in table videos. Playback runs as a chain:
 * ChannelSetActivity picks the channel, a date picker picks the day, then RemoteVideoPlayActivity
 * plays it. refreshTask is posted in onResume and removed in onPause, so the timer never runs in
 * the background.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;

import java.util.Calendar;

/**
 * The main screen: it logs in the saved devices, shows their state and opens the other screens.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * The screen width in pixels, 0 until this screen has been created.
	 */
	public static int width = 0;

	/**
	 * The shared device list, set in onCreate before anything reads it.
	 */
	private DevicesManager devManager = null;

	private TextView devicesText = null;

	/**
	 * Created on the UI thread, so refreshTask runs there and may touch views.
	 */
	private final Handler handler = new Handler();

	/** Request and result code of ChannelSetActivity picking the channel to play back. */
	private static final int PICK_PLAYBACK_CHANNEL = 5;

	/**
	 * Reposts itself every 1000 ms, so a login state change shows within about a second; the loop
	 * ends only when onPause removes it.
	 */
	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			showDevices();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Kept in the static width for other classes to read.
		width = metrics.widthPixels;
		devicesText = (TextView) findViewById(R.id.main_devices);
		findViewById(R.id.main_snapshots).setOnClickListener(this);
		findViewById(R.id.main_videos).setOnClickListener(this);
		findViewById(R.id.main_live).setOnClickListener(this);
		findViewById(R.id.main_about).setOnClickListener(this);
		findViewById(R.id.main_add_device).setOnClickListener(this);
		findViewById(R.id.main_edit_device).setOnClickListener(this);
		findViewById(R.id.main_playback).setOnClickListener(this);
		findViewById(R.id.main_channel_settings).setOnClickListener(this);
		devManager = DevicesManager.getInstance();
		// null means no saved rows or a database that could not be opened; then no login is tried.
		EyeHomeDevice[] devices = DBhelper.getInstance(this).getAllDevices();
		if (devices != null) {
			for (EyeHomeDevice device : devices) {
				devManager.deviceLogin(device);
			}
		}
		showDevices();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// post rather than postDelayed, so the list is refreshed at once on return from another
		// screen.
		handler.post(refreshTask);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(refreshTask);
		super.onPause();
	}

	/**
	 * One line per saved device with its address and whether it is logged in.
	 */
	private void showDevices() {
		// Reads devManager, not the database, so login states are the ones held in memory.
		EyeHomeDevice[] devices = devManager.getAllDevices();
		if (devices == null) {
			devicesText.setText(R.string.no_device);
			return;
		}
		StringBuilder text = new StringBuilder();
		for (EyeHomeDevice device : devices) {
			text.append(device.getDeviceName()).append("  ").append(device.getDevIP()).append(':')
					.append(device.getDevicePort()).append("  ")
					.append(getString(device.isLogined() ? R.string.logged_in : R.string.logged_out))
					.append('\n');
		}
		// trim drops the newline after the last device.
		devicesText.setText(text.toString().trim());
	}

	/**
	 * Lists the saved devices; the one picked opens the screen with extra devicename.
	 */
	private void pickDevice(final Class<?> screen) {
		// final so the dialog listener indexes the same array the names were built from, keeping
		// which in step with it.
		final EyeHomeDevice[] devices = devManager.getAllDevices();
		if (devices == null) {
			devicesText.setText(R.string.no_device);
			return;
		}
		String[] names = new String[devices.length];
		for (int i = 0; i < devices.length; i++) {
			names[i] = devices[i].getDeviceName();
		}
		new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(MainActivity.this, screen).putExtra("devicename",
						devices[which].getDeviceName()));
			}
		}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_snapshots:
			pickDevice(AsyncSnapShotGridActivity.class);
			break;
		case R.id.main_videos:
			showVideos();
			break;
		case R.id.main_live:
			startActivity(new Intent(this, LiveActivity.class));
			break;
		case R.id.main_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.main_add_device:
			startActivity(new Intent(this, DeviceAddActivity.class));
			break;
		case R.id.main_edit_device:
			pickDevice(DeviceAddActivity.class);
			break;
		case R.id.main_playback:
			Intent pick = new Intent(this, ChannelSetActivity.class);
			pick.putExtra("fetchDevice", 1);
			pick.putExtra("requestCode", PICK_PLAYBACK_CHANNEL);
			startActivityForResult(pick, PICK_PLAYBACK_CHANNEL);
			break;
		case R.id.main_channel_settings:
			startActivity(new Intent(this, ChannelSetActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * ChannelSetActivity returns the request code as its result code. After the channel, a date
	 * is picked and the recordings of that day are played.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code, not the request code, is tested: any answer of 5 that carries data
		// starts the date step, and an answer without data does nothing.
		if (resultCode == PICK_PLAYBACK_CHANNEL && data != null) {
			final String deviceName = data.getStringExtra("devicename");
			final int channel = data.getIntExtra("channel", 0);
			// The picker opens on today's date.
			Calendar today = Calendar.getInstance();
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					Intent play = new Intent(MainActivity.this, RemoteVideoPlayActivity.class);
					play.putExtra("isremote", true);
					play.putExtra("devicename", deviceName);
					play.putExtra("channel", channel);
					play.putExtra("year", year);
					// DatePicker months are zero-based, so month + 1 sends 1 to 12; March arrives
					// as 2 and is sent as 3.
					play.putExtra("month", month + 1);
					play.putExtra("day", day);
					startActivity(play);
				}
			}, today.get(Calendar.YEAR), today.get(Calendar.MONTH),
					today.get(Calendar.DAY_OF_MONTH)).show();
		}
	}

	/**
	 * Lists the rows of table videos; the one picked plays in VideoPlayActivity.
	 */
	private void showVideos() {
		// No WHERE clause, so every saved video is listed, in id order.
		Cursor cursor = DBhelper.getInstance(this).getSqlDB()
				.rawQuery("select devicename, channel, videoname from videos order by id", null);
		// Both arrays are sized by the row count, so the loop index i stays within them.
		final String[][] rows = new String[cursor.getCount()][];
		String[] items = new String[rows.length];
		for (int i = 0; cursor.moveToNext(); i++) {
			rows[i] = new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2) };
			// For device cam1, channel 2 and file a.mp4 the label is cam1-, then R.string.channel,
			// then 2, two spaces and a.mp4.
			items[i] = rows[i][0] + "-" + getString(R.string.channel) + rows[i][1] + "  " + rows[i][2];
		}
		// Closed before the dialog shows; rows already holds the strings, so the listener never
		// needs the cursor.
		cursor.close();
		new AlertDialog.Builder(this).setTitle(R.string.main_videos)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MainActivity.this, VideoPlayActivity.class);
						intent.putExtra("videopath", rows[which][2]);
						intent.putExtra("devicename", rows[which][0]);
						// channel goes out as the String read from the cursor, not as an int.
						intent.putExtra("channel", rows[which][1]);
						startActivity(intent);
					}
				}).show();
	}
}
