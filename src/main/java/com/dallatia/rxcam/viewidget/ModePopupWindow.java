/*
 * Builds a popup row with one button for each entry of MODES. A tap posts
 * ACTION_SELECTED_SHOWVIEWS_MODE to the given handler, with the chosen count in arg1, and then
 * closes the popup. showWindow measures the content itself and places the row directly above its
 * anchor.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Chooser of the number of windows per page. A choice is sent as handler message
 * ACTION_SELECTED_SHOWVIEWS_MODE with arg1 = 4, 6, 8, 9 or 16.
 */
public class ModePopupWindow {
	private static final int[] MODES = { 4, 6, 8, 9, 16 };
	private final PopupWindow popupWindow;

	public ModePopupWindow(Context context, final Handler handler) {
		LinearLayout modeLayout = new LinearLayout(context);
		for (final int mode : MODES) {
			Button button = new Button(context);
			button.setText(String.valueOf(mode));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.obtainMessage(Intents.ACTION_SELECTED_SHOWVIEWS_MODE, mode, 0).sendToTarget();
					// popupWindow is read inside the listener, but it is assigned before the
					// constructor returns, so it is set before any button can be tapped.
					popupWindow.dismiss();
				}
			});
			modeLayout.addView(button);
		}
		popupWindow = new PopupWindow(modeLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
	}

	/**
	 * Shows the chooser above anchor.
	 */
	public void showWindow(View anchor) {
		View content = popupWindow.getContentView();
		// The content has not been laid out before its first showing, so it is measured with no
		// size limit to learn its height.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		content.measure(spec, spec);
		// showAsDropDown places the popup below the anchor. Shifting it up by the anchor's height
		// plus the popup's height puts the popup's bottom on the anchor's top. For example, an
		// anchor of 48 px and a popup of 60 px give a y offset of -108.
		popupWindow.showAsDropDown(anchor, 0, -(anchor.getHeight() + content.getMeasuredHeight()));
	}
}
