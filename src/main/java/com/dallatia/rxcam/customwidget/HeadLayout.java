/*
 * A custom title-bar view that inflates a header layout into itself and exposes its child views as
 * public fields for direct use by callers. The two setTitle overloads apply the same rules to
 * either string resource ids or plain strings: they set the title text and hide the "next" area
 * when there is nothing to show.
 */
package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallatia.rxcam.R;

public class HeadLayout extends RelativeLayout {
	public TextView title_tv;
	public TextView next_tv;
	public LinearLayout undo_layout;
	public LinearLayout next_layout;
	public ProgressBar progress;

	public HeadLayout(Context context) {
		this(context, null);
	}

	public HeadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot is true, so the inflated views become children of this RelativeLayout; the
		// findViewById lookups below only succeed because inflation runs first.
		LayoutInflater.from(context).inflate(R.layout.layout_head_title, this,
				true);
		undo_layout = (LinearLayout) findViewById(R.id.undo_layout);
		next_layout = (LinearLayout) findViewById(R.id.next_layout);
		next_tv = (TextView) findViewById(R.id.next_text);
		title_tv = (TextView) findViewById(R.id.title);
		progress = (ProgressBar) findViewById(R.id.load_progress);
	}

	/**
	 * A flag of 0 or a nextstring of 0 (no resource) hides next_layout, but neither overload ever
	 * makes it visible again, so once hidden it stays hidden across later calls; titlestring must
	 * be a real string resource id.
	 */
	public void setTitle(int flag, int titlestring, int nextstring) {
		if (flag == 0) {
			next_layout.setVisibility(View.GONE);
		}
		if (nextstring != 0) {
			next_tv.setText(nextstring);
		} else {
			next_layout.setVisibility(View.GONE);
		}
		title_tv.setText(titlestring);
	}
	
	/**
	 * Same rules as the int version: a null or empty flag or nextstring hides next_layout, and
	 * titlestring is set as the title.
	 */
	public void setTitle(String flag, String titlestring, String nextstring){
		if(flag == null || flag.equals("")){
			next_layout.setVisibility(View.GONE);
		}
		if(nextstring != null && !nextstring.equals("")){
			next_tv.setText(nextstring);
		}else{
			next_layout.setVisibility(View.GONE);
		}
		title_tv.setText(titlestring);
	}
}
