/*
 * Validation runs in a fixed order and stops at the first rule that fails, so exactly one message
 * shows. The network call is made only after every rule passes. The session for that call is
 * looked up from the stored extras at save time, not in onCreate.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;

/**
 * Changes the password of a recorder account. The new password is typed twice. The session is the
 * one SCDevice.getDeviceId gives for the ddnsid and appendStr extras, so for an IP device it is the
 * one its login used. On success the result code is pwdReqCode (200) with passwd, devicename and
 * channel; leaving any other way returns RESULT_CANCELED.
 */
public class UpdatePasswdActivity extends Activity {
	private EditText newPasswdText;
	private EditText confirmPasswdText;
	private String ddnsid;
	private String appendStr;
	/**
	 * The caller can choose its own result code through the pwdReqCode extra; without extras every
	 * field keeps the default shown here.
	 */
	private int pwdReqCode = 200;
	private String devicename;
	/**
	 * -1 when the caller sends no channel; it is handed back unchanged.
	 */
	private int channel = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.updatepasswd);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			ddnsid = extras.getString("ddnsid");
			appendStr = extras.getString("appendStr");
			pwdReqCode = extras.getInt("pwdReqCode", 200);
			devicename = extras.getString("devicename");
			channel = extras.getInt("channel", -1);
		}
		newPasswdText = (EditText) findViewById(R.id.updatepasswd_new_text);
		confirmPasswdText = (EditText) findViewById(R.id.updatepasswd_confirm_text);
		HeadLayout head = (HeadLayout) findViewById(R.id.updatepasswd_head);
		head.setTitle(R.string.undo, R.string.reset_password, R.string.save);
		head.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		head.next_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updatePasswd();
			}
		});
	}

	/**
	 * Empty, differing or non-printable entries, and the default password itself while
	 * CHANGE_DEFAULT_PASSWORD is set, are refused with a message and nothing is sent.
	 */
	private void updatePasswd() {
		String passwd = newPasswdText.getText().toString();
		String confirm = confirmPasswdText.getText().toString();
		// 0 means no rule failed, since a resource id is never 0.
		int msg = 0;
		// Emptiness is checked before equality, so two empty fields show password_empty rather
		// than passing as equal.
		if (passwd.length() == 0 || confirm.length() == 0) {
			msg = R.string.password_empty;
		} else if (!passwd.equals(confirm)) {
			msg = R.string.password_differ;
		} else if (!AppUtil.checkStrIsNumCharSymbol(passwd)) {
			msg = R.string.password_incorrect;
		} else if (ApplicationAttr.CHANGE_DEFAULT_PASSWORD && ApplicationAttr.DefaultPassword.equals(passwd)) {
			msg = R.string.password_is_default;
		}
		if (msg != 0) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return;
		}
		SCDevice scDevice = SCDevice.getInstance();
		int sessionId = scDevice.getDeviceId(ddnsid, appendStr);
		// A negative return means the reset did not happen; the screen stays open so the user can
		// try again.
		if (scDevice.resetUserPassword(sessionId, passwd) < 0) {
			Toast.makeText(this, R.string.password_change_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("passwd", passwd);
		bundle.putString("devicename", devicename);
		bundle.putInt("channel", channel);
		// The result is set before finish so the caller receives it in onActivityResult.
		setResult(pwdReqCode, new Intent().putExtras(bundle));
		finish();
	}
}
