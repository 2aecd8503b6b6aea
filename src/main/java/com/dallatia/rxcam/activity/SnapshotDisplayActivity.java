/*
 * Shows the snapshots saved for one device as a Gallery strip, with the selected image enlarged in
 * an ImageSwitcher and its name and channel in labels. The adapter's constructor loads that
 * device's rows from the images table into the shared imageList. deviceName must therefore be read
 * from the intent extras before the adapter is built. Swipes, the slideshow timer and deletion all
 * work by changing the Gallery selection, and onItemSelected then updates the switcher and labels.
 * The send, play/pause and delete buttons share one click listener, and a delete that empties the
 * list finishes the activity.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.util.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SnapshotDisplayActivity extends Activity implements
		AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

	private ImageSwitcher mSwitcher = null;
	private SnapshotImageAdapter snapshotAdapter = null;
	private Gallery imageGrid = null;
	private String imageDIR = "";
	/**
	 * Each entry is a two-element row: index 0 is the image file name, joined to imageDIR to form
	 * its path, and index 1 is the channel. The adapter constructor fills it and deleteImage
	 * removes entries, so the Gallery count always equals its size.
	 */
	private ArrayList<ArrayList<String>> imageList = new ArrayList<ArrayList<String>>();
	private String deviceName = "";
	private String imageName = "";
	/**
	 * Start position from the "position" extra; onCreate applies it only when it falls inside the
	 * loaded list.
	 */
	private int imagePosition = 0;
	/**
	 * Copied from MainActivity.width and used as both the width and height of the switcher's image
	 * views.
	 */
	private int imageSize = 0;
	private ImageButton image_send_btn, image_play_btn, image_del_btn;
	private TextView image_name, image_channel, image_devicename;
	/**
	 * Compared against the clicked view's id in imageBtnListener: index 0 is send, 1 is play/pause
	 * and 2 is delete.
	 */
	private int[] imageButtons = new int[] { R.id.image_send_btn,
			R.id.image_play_btn, R.id.image_delete_btn };
	private boolean isImagePlaying;
	private Timer playTimer;
	/**
	 * X coordinates of the last press and release on the switcher; a horizontal move of more than
	 * 100 pixels counts as a swipe.
	 */
	private int downX, upX;
	/**
	 * Created by initHandler at the end of onCreate; each message it receives advances the
	 * slideshow by one image.
	 */
	private Handler mHandler;

	View.OnClickListener imageBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == imageButtons[0]) {
				sendImage();
			} else if (v.getId() == imageButtons[1]) {
				if (isImagePlaying) {
					isImagePlaying = false;
					if (playTimer != null) {
						playTimer.cancel();
						playTimer = null;
					}
					v.setBackgroundResource(R.drawable.image_play_1);
				} else {
					// TimerTask runs on the timer thread, so it only posts to mHandler and the
					// selection changes on the UI thread.
					isImagePlaying = true;
					v.setBackgroundResource(R.drawable.play_pause);
					final TimerTask task = new TimerTask() {
						@Override
						public void run() {
							mHandler.sendEmptyMessage(0);
						}
					};
					// A cancelled Timer cannot be scheduled again, so the stop branch nulls the
					// field and a fresh Timer is created here.
					if (playTimer == null) {
						playTimer = new Timer();
					}
					// The first advance comes after 500 ms, then one every 2500 ms until the
					// button is pressed again or the activity pauses.
					playTimer.schedule(task, 500, 2500);
				}
			}

			if (v.getId() == imageButtons[2]) {
				// Deletion happens only on the positive button; the negative button does nothing
				// except close the dialog.
				new AlertDialog.Builder(SnapshotDisplayActivity.this)
						.setTitle(getString(R.string.delete_file))
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										deleteImage();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
		}
	};

	/**
	 * The Gallery's selected position indexes imageList. The database row is removed first, then
	 * the file, then the list entry, and the adapter is notified so the Gallery shrinks.
	 * nextImageAfterDelete runs even when nothing valid was selected.
	 */
	private void deleteImage() {
		int imageCurrentPos = imageGrid.getSelectedItemPosition();
		if (imageCurrentPos != -1 && imageCurrentPos < imageList.size()) {
			String filepath = imageDIR + imageList.get(imageCurrentPos).get(0);
			File file = new File(filepath);
			deleteImageDB(deviceName, imageList.get(imageCurrentPos).get(0));
			if (file.exists()) {
				file.delete();
			}
			imageList.remove(imageCurrentPos);
			snapshotAdapter.notifyDataSetChanged();
		}
		nextImageAfterDelete();
	}

	private void deleteImageDB(String devicename, String imagename) {
		DBhelper dbHelper = DBhelper.getInstance(SnapshotDisplayActivity.this);
		SQLiteDatabase db = dbHelper.getSqlDB();
		if (db != null) {
			// devicename is escaped with AppUtil.sqliteEscape and placed inside the quoted
			// literal, while imagename is passed as a bind argument.
			db.execSQL("delete from images where devicename='"
					+ AppUtil.sqliteEscape(devicename) + "' AND imagename=?",
					new Object[] { imagename });
		}
		// Called whether or not a database was obtained.
		dbHelper.close();
	}

	private void initButtons() {

		image_send_btn = (ImageButton) this.findViewById(R.id.image_send_btn);
		image_play_btn = (ImageButton) this.findViewById(R.id.image_play_btn);
		image_del_btn = (ImageButton) this.findViewById(R.id.image_delete_btn);

		image_send_btn.setOnClickListener(imageBtnListener);
		image_play_btn.setOnClickListener(imageBtnListener);
		image_del_btn.setOnClickListener(imageBtnListener);

	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				nextImage();
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Advances one place and wraps from the last item to the first. With 5 items, selection 2
	 * becomes 3 and selection 4 becomes 0.
	 */
	private void nextImage() {
		int imageCurrentPos = 0;
		if (imageGrid.getSelectedItemPosition() == imageGrid.getCount() - 1) {
		} else {
			imageCurrentPos = imageGrid.getSelectedItemPosition() + 1;
		}
		imageGrid.setSelection(imageCurrentPos, true);
	}

	/**
	 * After a removal, the entry that slid into the old index is shown by calling onItemSelected
	 * directly, because the selected index itself may not change. For example, deleting b from [a,
	 * b, c] at index 1 leaves c at index 1 and shows it. If the index is out of range and the list
	 * is empty, the activity finishes.
	 */
	private void nextImageAfterDelete() {
		int imageCurrentPos = imageGrid.getSelectedItemPosition();
		if (imageCurrentPos != -1 && imageCurrentPos < imageList.size()) {
			onItemSelected(imageGrid, null, imageCurrentPos, imageCurrentPos);
		} else {
			if (imageList.size() == 0) {
				finish();
			}
		}
		imageGrid.setSelection(imageCurrentPos, true);
	}

	private void sendImage() {
		int position = imageGrid.getSelectedItemPosition();
		if (position != -1 && position < imageList.size()) {
			// The body text names the device and the image's channel, and the image is attached as
			// a file URI through EXTRA_STREAM.
			String filepath = imageDIR + imageList.get(position).get(0);

			File file = new File(filepath);

			Intent intent = new Intent(Intent.ACTION_SEND);

			String message = getString(R.string.subject);
			String mail = "\n";
			mail += (getString(R.string.device) + " : " + deviceName + "\n\n");
			mail += (getString(R.string.channel) + " : "
					+ imageList.get(position).get(1));
			intent.putExtra(Intent.EXTRA_SUBJECT, message);
			intent.putExtra(Intent.EXTRA_TEXT, mail);
			if (file != null) {
				Uri uri = Uri.fromFile(file);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("application/octet-stream");
				// The chooser lets the user pick any app that accepts ACTION_SEND with this
				// octet-stream type.
				startActivity(Intent.createChooser(intent,
						getString(R.string.choose_email_sender)));
			}
		}

	}

	private void setHeadListener() {
		// The header's back element finishes the activity, returning to the previous screen.
		HeadLayout head = (HeadLayout) this
				.findViewById(R.id.remoteplayback_head);
		head.setTitle(R.string.undo, R.string.menu_images_title,
				0);
		head.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();// 按下返回键
			}
		});
	}

	/**
	 * ImageSwitcher calls this through setFactory to build its two child views. onCreate sets
	 * imageSize before setFactory, so the views get a square of that size with a black background
	 * and a stretched image.
	 */
	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(0xff000000);
		i.setScaleType(ImageView.ScaleType.FIT_XY);
		i.setLayoutParams(new FrameLayout.LayoutParams(imageSize, imageSize));
		return i;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.snapshotdisplay);
		image_name = (TextView) findViewById(R.id.image_name_text);
		image_channel = (TextView) findViewById(R.id.image_channel_text);
		image_devicename = (TextView) findViewById(R.id.image_device_text);

		initButtons();
		setHeadListener();

		// The extras must be read before the adapter is created below, because its constructor
		// queries by deviceName.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			deviceName = bundle.getString("devicename");
			imageName = bundle.getString("imagename");
			imagePosition = bundle.getInt("position");
			image_devicename.setText(deviceName);
		}

		imageSize = MainActivity.width;

		mSwitcher = (ImageSwitcher) findViewById(R.id.image_switcher);
		mSwitcher.setFactory(this);
		mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));

		imageGrid = (Gallery) findViewById(R.id.gallery);

		snapshotAdapter = new SnapshotImageAdapter(this);
		imageGrid.setAdapter(snapshotAdapter);
		imageGrid.setOnItemSelectedListener(this);

		// Paths are built as imageDIR plus the file name, so the configured directory must end
		// with a separator.
		imageDIR = ApplicationAttr.getSnapshotImageDir();

		// An out-of-range start position is ignored and the Gallery keeps its default selection.
		if (imageList.size() > imagePosition) {
			imageGrid.setSelection(imagePosition, true);
		}

		mSwitcher.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				// A rightward swipe goes to the previous image, wrapping from the first to the
				// last. A leftward swipe goes to the next image, wrapping from the last to the
				// first. For example, a press at x 300 and release at x 150 is a 150-pixel
				// leftward move, so it goes to the next image. Moves of 100 pixels or less are
				// consumed without changing the selection.
				int position = 0;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = (int) event.getX();
					handled = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					upX = (int) event.getX();
					if (upX - downX > 100) {
						if (imageGrid.getSelectedItemPosition() == 0) {
							position = imageGrid.getCount() - 1;
						} else {
							position = imageGrid.getSelectedItemPosition() - 1;
						}
					} else if (downX - upX > 100) {
						if (imageGrid.getSelectedItemPosition() == imageGrid
								.getCount() - 1) {
							position = 0;
						} else {
							position = imageGrid.getSelectedItemPosition() + 1;
						}
					} else {
						return true;
					}
					imageGrid.setSelection(position, true);
					handled = true;
				} else {
					handled = false;
				}
				return handled;
			}
		});

		initHandler();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// The range check is needed because nextImageAfterDelete calls this directly with
		// positions that may be past the end.
		if (position >= 0 && position < imageList.size()) {
			mSwitcher
					.setImageURI(Uri.parse(imageDIR
							+ imageList.get(position).get(0)));
			image_name.setText(imageList.get(position).get(0));
			image_channel.setText(getString(R.string.channel)
					+ imageList.get(position).get(1));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	protected void onPause() {
		// Stops the slideshow so the timer stops posting while the screen is hidden; the play
		// button image is reset only when a timer was running.
		if (isImagePlaying) {
			isImagePlaying = false;
			if (playTimer != null) {
				playTimer.cancel();
				playTimer = null;
				image_play_btn.setBackgroundResource(R.drawable.image_play_1);
			}
		}
		super.onPause();
	}

	/**
	 * Each Gallery item maps to the imageList row at the same index.
	 */
	public class SnapshotImageAdapter extends BaseAdapter {
		private Context mContext;

		public SnapshotImageAdapter(Context c) {
			mContext = c;
			getImagesFromDB();
		}

		/**
		 * Appends one row per matching record, in whatever order SQLite returns them because the
		 * query has no ORDER BY. It runs only from the constructor, so the list is loaded once per
		 * adapter. The returned value is always null.
		 */
		private List<String> getImagesFromDB() {
			DBhelper dbHelper = DBhelper.getInstance(mContext);
			String queryString = "select imagename,channel from images where devicename='"
					+ AppUtil.sqliteEscape(deviceName) + "'";
			SQLiteDatabase db = dbHelper.getSqlDB();
			Cursor imageCur = db.rawQuery(queryString, null);
			while (imageCur.moveToNext()) {
				ArrayList<String> row = new ArrayList<String>();
				row.add(imageCur.getString(0));
				row.add(imageCur.getString(1));
				imageList.add(row);
			}
			imageCur.close();
			dbHelper.close();
			notifyDataSetChanged();
			return null;
		}

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object getItem(int position) {
			// The item is the position itself, boxed as an Integer; callers index imageList
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Builds a new view on every call and returns null when the list is empty. The name and
		 * channel labels follow the selection, in onItemSelected.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = null;
			if (imageList.size() > 0) {
				i = new ImageView(mContext);
				i.setImageBitmap(BitmapFactory.decodeFile(imageDIR
						+ imageList.get(position).get(0)));
				i.setAdjustViewBounds(true);
				i.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			return i;
		}
	}
}
