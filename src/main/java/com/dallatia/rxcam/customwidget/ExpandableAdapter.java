/*
 * Feeds an ExpandableListView with one text row per device and one per channel. The rows are plain
 * TextViews built in code, and any TextView handed back for reuse is used again. Group rows look
 * up their device by name in DevicesManager each time they are drawn, so a redraw is what updates
 * the login text. Request code 4 forces every child count to 0, which hides the channels without
 * touching the lists.
 */
package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.activity.ChannelSetActivity;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups are the saved devices, each shown with its login state as it is when the list is drawn.
 * Children are the channel rows; a row the caller already shows (isStop) is greyed and checked.
 * The lists are the caller's own objects, so a refill in place shows once notified.
 */
public class ExpandableAdapter extends BaseExpandableListAdapter {
	private Context context;

	/**
	 * Device names; index i here matches index i of childList.
	 */
	private List<String> groupList;

	private ArrayList<List<ChannelSetActivity.PlayVideoInfo>> childList;

	/**
	 * -1 until setRequestCode is called; any value but 4 lists channels.
	 */
	private int requestCode = -1;

	public ExpandableAdapter(Context context, List<String> groupList,
			ArrayList<List<ChannelSetActivity.PlayVideoInfo>> childList) {
		this.context = context;
		this.groupList = groupList;
		this.childList = childList;
	}

	/**
	 * With request code 4 a device is picked as a whole, so no group lists channels.
	 */
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	public int getGroupCount() {
		return groupList == null ? 0 : groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group without a matching child list shows no channels instead of throwing; for
		// example, group 3 when childList holds 3 entries.
		if (requestCode == 4 || childList == null || groupPosition >= childList.size()) {
			return 0;
		}
		return childList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions and hasStableIds is false, so rows are not tracked across a refill.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Group rows are indented 48 and child rows 72, so channels sit under their device; a
		// reused row keeps the padding it was built with.
		TextView text = convertView instanceof TextView ? (TextView) convertView : newRow(48);
		String name = groupList.get(groupPosition);
		EyeHomeDevice dev = DevicesManager.getInstance().getCertainDevice(-1, name);
		// A name with no device, or a device not logged in, reads as logged out.
		boolean logined = dev != null && dev.isLogined();
		text.setText(name + "  " + context.getString(logined ? R.string.logged_in : R.string.logged_out));
		return text;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		TextView text = convertView instanceof TextView ? (TextView) convertView : newRow(72);
		ChannelSetActivity.PlayVideoInfo info = childList.get(groupPosition).get(childPosition);
		text.setText(info.isStop ? info.name + "  \u2713" : info.name);
		// The colour is set on every bind because a reused row may come from a checked channel.
		text.setTextColor(info.isStop ? Color.GRAY : Color.BLACK);
		return text;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private TextView newRow(int paddingLeft) {
		TextView text = new TextView(context);
		float density = context.getResources().getDisplayMetrics().density;
		// Sizes are in dp: on a density-2 screen the group indent of 48 becomes 96 px, and the top
		// and bottom padding of 12 become 24 px.
		text.setPadding((int) (paddingLeft * density), (int) (12 * density), 0, (int) (12 * density));
		text.setTextColor(Color.BLACK);
		return text;
	}
}
