/*
 * Shows the help-en user guide page from the app's assets in a WebView, with the window title bar
 * hidden.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.dallatia.rxcam.R;

public class AboutActivity extends Activity {
	WebView aboutDescView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, or Android throws AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		aboutDescView = (WebView)findViewById(R.id.aboutdesc);
		aboutDescView.loadUrl("file:///android_asset/help-en/userguide.html");
	}
}
