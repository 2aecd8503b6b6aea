/*
 * Loads the current name of one recorder channel into an edit field when the screen opens, and
 * sends the edited text back when Save is tapped. The device is found by its devicename extra in
 * DevicesManager. Its dvrId, together with chnum, is what both SCDevice calls receive, so the read
 * and the write address the same channel.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.ChannelParam;
import com.dallatia.rxcam.network.SCDevice;

/**
 * Shows the name of one channel of a logged-in device, read from the recorder, and writes an
 * edited name back. chnum is the zero-based channel.
 */
public class ChannelInfoSetActivity extends Activity {
	private EditText nameText;
	/**
	 * Stays -1 when DevicesManager knows no device of that name, and is still passed to SCDevice
	 * unchanged.
	 */
	private int dvrId = -1;
	private int chnum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.channelinfoset);
		Bundle extras = getIntent().getExtras();
		String deviceip = extras.getString("deviceip");
		String devicename = extras.getString("devicename");
		// The label shows chnum + 1, so channel 0 reads as channel 1.
		chnum = extras.getInt("chnum");
		EyeHomeDevice dev = DevicesManager.getInstance().getCertainDevice(-1, devicename);
		if (dev != null) {
			dvrId = dev.getDvrId();
		}
		HeadLayout head = (HeadLayout) findViewById(R.id.channelinfo_head);
		head.setTitle(R.string.undo, R.string.menu_channel_title, R.string.save);
		head.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		head.next_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveChannelName();
			}
		});
		((TextView) findViewById(R.id.channelinfo_device_text)).setText(devicename + " (" + deviceip + ")  "
				+ getString(R.string.channel) + " " + (chnum + 1));
		nameText = (EditText) findViewById(R.id.channelinfo_name_text);
		ChannelParam param = new ChannelParam();
		// A negative return means the read failed, and the field then stays empty, as it also does
		// when the recorder gives no name.
		if (SCDevice.getInstance().getParam(dvrId, chnum, param) >= 0 && param.name != null) {
			nameText.setText(param.name);
		}
	}

	private void saveChannelName() {
		// Only name is set on this fresh ChannelParam; no other field of the one read in onCreate
		// is carried over.
		ChannelParam param = new ChannelParam();
		param.name = nameText.getText().toString();
		// Any return of 0 or more counts as saved. The screen stays open either way, so the name
		// can be edited and saved again.
		boolean saved = SCDevice.getInstance().setParam(dvrId, chnum, param) >= 0;
		Toast.makeText(this, saved ? R.string.channel_name_saved : R.string.channel_name_save_fail,
				Toast.LENGTH_SHORT).show();
	}
}
