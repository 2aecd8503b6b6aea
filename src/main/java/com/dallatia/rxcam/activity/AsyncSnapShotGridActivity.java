/*
 * Lists the snapshot images stored for one device, named by the "devicename" extra, as a grid of
 * thumbnails built from the images table and files under the snapshot directory. imagesList holds
 * the names by grid position, imageSelectMap marks the positions selected in edit mode, and
 * selectedItemCounts counts them. After any change to the list, initMap must run so all three
 * agree before getView reads them. Thumbnails are decoded on background threads into a
 * soft-reference cache. Deletion removes both the database row and the file, and the grid is
 * redrawn through ProcessHandler's UPDATE_GRID_MESSAGE, which calls dataStateChanged.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.CrashHandler;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class AsyncSnapShotGridActivity extends Activity {

	/**
	 * Image names are appended to this directly to form file paths, both in deletion and in
	 * getView.
	 */
	private final String IMAGE_DIR = ApplicationAttr.getSnapshotImageDir();

	/**
	 * Image names in grid order; grid positions, selection-map keys and the position passed to the
	 * display activity all index this list.
	 */
	private Vector<String> imagesList = new Vector<String>();

	private GridView snapshots = null;

	private SnapShotImagesAdapter snapshotAdapter = null;

	private LinearLayout imageDeleteBar = null;

	private Button delImageBtn;

	private Button clearImageBtn;

	private String deviceName = "";

	private TextView textView = null;

	public static final int UPDATE_GRID_MESSAGE = 0x000;

	/**
	 * Number of true entries in imageSelectMap; it is shown on the delete button and must be above
	 * zero before a partial delete is offered.
	 */
	private int selectedItemCounts = 0;

	/**
	 * Edit mode: taps select items instead of opening them, and the delete bar is visible.
	 */
	private boolean isDelete = false;

	/**
	 * Selection by grid position. Whenever edit mode is off, every entry is false, because leaving
	 * edit mode, reloading and deleting all run initMap.
	 */
	private HashMap<Integer, Boolean> imageSelectMap = new HashMap<Integer, Boolean>();

	/**
	 * Cell width and height in pixels; stays 128 unless onCreate derives a value from
	 * MainActivity.width.
	 */
	private int itemWidth = 128;

	private Handler mHandler = null;

	/**
	 * Relabels the delete button with the count, e.g. the delete label followed by "(3)" for three
	 * selected items, then redraws the grid. Does nothing before the adapter exists.
	 */
	private void dataStateChanged() {
		if (snapshotAdapter != null) {
			delImageBtn.setText(getResources().getString(R.string.delete)
					+ "(" + selectedItemCounts + ")");
			snapshotAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Resets the selection to positions 0 to size-1, all unselected, and zeroes the count.
	 * getView reads an entry for every position, so the map must cover the whole list.
	 */
	private void initMap(int size) {
		selectedItemCounts = 0;
		imageSelectMap.clear();
		for (int i = 0; i < size; i++) {
			imageSelectMap.put(i, false);
		}
	}

	private void setHeadListener() {
		HeadLayout headLayout = (HeadLayout) findViewById(R.id.remoteplayback_head);
		headLayout.setTitle(R.string.undo, R.string.menu_images_title,
				R.string.edit);
		textView = headLayout.next_tv;

		headLayout.undo_layout
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						AsyncSnapShotGridActivity.this.finish();
					}
				});
		headLayout.next_layout
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// Toggles edit mode; leaving it clears the whole selection and redraws, so
						// no highlight carries into normal mode.
						isDelete = !isDelete;
						if (isDelete) {
							textView.setText(getString(R.string.cancel));
							imageDeleteBar.setVisibility(View.VISIBLE);
						} else {
							textView.setText(getString(R.string.edit));
							imageDeleteBar.setVisibility(View.GONE);
							initMap(imagesList.size());
							dataStateChanged();
						}
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.snapshotgrid);

		snapshots = (GridView) findViewById(R.id.snapshot_gridview);
		// A quarter of the screen width, capped at 192: width 1080 gives 270, then 192; width 480
		// gives 120. A width of zero or less keeps 128.
		if (MainActivity.width > 0) {
			itemWidth = MainActivity.width / 4;
			if (itemWidth > 192) {
				itemWidth = 192;
			}
		}
		snapshots.setColumnWidth(itemWidth);
		snapshots.setSmoothScrollbarEnabled(true);
		imageDeleteBar = (LinearLayout) findViewById(R.id.snapshot_del_bar);
		delImageBtn = (Button) findViewById(R.id.image_del_btn);

		delImageBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Confirmation is asked only when something is selected. After a partial delete
				// edit mode stays on, unlike after clear-all.
				if (selectedItemCounts > 0) {
					new AlertDialog.Builder(AsyncSnapShotGridActivity.this)
							.setTitle(getString(R.string.delete_file))
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (snapshotAdapter != null) {
												snapshotAdapter
														.deleteImageFile("PART");
											}
										}

									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		});

		clearImageBtn = (Button) findViewById(R.id.image_clear_btn);

		clearImageBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Offered only when images exist; on confirm it also leaves edit mode.
				if (imagesList.size() != 0) {
					new AlertDialog.Builder(AsyncSnapShotGridActivity.this)
							.setTitle(getString(R.string.delete_file))
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											if (snapshotAdapter != null) {
												snapshotAdapter
														.deleteImageFile("ALL");
											}
											isDelete = false;
											textView.setText(getString(R.string.edit));
											imageDeleteBar
													.setVisibility(View.GONE);
										}

									})
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}

			}
		});
		
		Bundle bundle = this.getIntent().getExtras();
		// Without extras deviceName stays empty, so loadImageSources finds no images.
		if (bundle != null)
			this.deviceName = bundle.getString("devicename");
		
		// Created on the main thread, so messages sent from the delete worker thread are handled
		// there.
		mHandler = new ProcessHandler(this);
		snapshotAdapter = new SnapShotImagesAdapter(AsyncSnapShotGridActivity.this,snapshots);
		snapshots.setAdapter(snapshotAdapter);
		snapshots.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Outside edit mode, a tap opens SnapshotDisplayActivity with the device name, the
				// image name and the position.
				if (!isDelete) {
					Intent snapdisplay = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("devicename", deviceName);
					bundle.putString("imagename", imagesList.get(position));
					bundle.putInt("position", position);
					snapdisplay.putExtras(bundle);
					snapdisplay.setClass(AsyncSnapShotGridActivity.this,
							SnapshotDisplayActivity.class);
					startActivity(snapdisplay);

				} else {
					// In edit mode a tap flips the selection and keeps the count in step: an
					// unselected position 2 becomes true and the count rises by one. A missing key
					// counts as unselected.
					if (imageSelectMap.containsKey(position)) {
						Boolean isCheck = imageSelectMap.get(position);
						if (isCheck) {
							--selectedItemCounts;
						} else {
							++selectedItemCounts;
						}
						imageSelectMap.put(position, !isCheck);
					} else {
						imageSelectMap.put(position, true);
						++selectedItemCounts;
					}
					dataStateChanged();

				}

			}
		});

		snapshots
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// A long press outside edit mode enters it with the pressed item already
						// selected. The map is all false at that point, so the increment cannot
						// double count. Returning true consumes the press, so no ordinary click
						// follows.
						if (!isDelete) {
							isDelete = !isDelete;
							textView.setText(getString(R.string.cancel));
							imageDeleteBar.setVisibility(View.VISIBLE);
							++selectedItemCounts;
							imageSelectMap.put(position, true);
							dataStateChanged();
						}

						return true;
					}
				});

		setHeadListener();

	}

	@Override
	protected void onResume() {
		// Reloads the names from the database each time the activity comes to the front, which
		// also clears any selection.
		if (snapshotAdapter != null)
			snapshotAdapter.loadImageSources();
		super.onResume();
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	class AsyncImageLoader {
		/**
		 * Maps each path to its thumbnail. Soft references let the garbage collector reclaim
		 * thumbnails, after which the next request decodes the file again.
		 */
		private Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(
				new HashMap<String, SoftReference<Drawable>>(64));

		/**
		 * Returns the cached thumbnail at once if its soft reference still holds one; otherwise
		 * returns null and decodes on a new thread. The Handler is created in this call, so it
		 * binds to the calling thread's Looper; from getView that is the main thread, where the
		 * callback then runs. A file that fails to decode sends nothing, so the placeholder stays.
		 */
		public Drawable loadDrawable(final String imageUrl,
				final ImageCallback imageCallback) {
			if (imageCache.containsKey(imageUrl)) {
				SoftReference<Drawable> softReference = imageCache
						.get(imageUrl);
				Drawable drawable = softReference.get();
				if (drawable != null) {

					return drawable;
				}
			}

			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					imageCallback
							.imageLoaded((Drawable) message.obj, imageUrl);
				}
			};

			new Thread() {
				public void run() {

					Drawable drawable = loadImageFromUrl(imageUrl);

					if (drawable != null) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(
								drawable));
						Message message = handler.obtainMessage(0, drawable);
						handler.sendMessage(message);
					}
				}
			}.start();

			return null;
		}

		/**
		 * Decodes the whole file and returns a 128 by 128 thumbnail that ThumbnailUtils scales and
		 * center-crops, recycling the full bitmap. Returns null when the file is missing or cannot
		 * be decoded.
		 */
		public Drawable loadImageFromUrl(String imagePath) {

			Drawable d = null;

			Bitmap bm = BitmapFactory.decodeFile(imagePath);

			if (null != bm) {

				d = new BitmapDrawable(ThumbnailUtils.extractThumbnail(bm,
						this.ITEM_IMAGE_SIZE, this.ITEM_IMAGE_SIZE,
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT));
			}

			return d;

		}

		private final int ITEM_IMAGE_SIZE = 128;

	}

	class SnapShotImagesAdapter extends BaseAdapter {

		Context mContext;

		private SQLiteDatabase db = null;

		private DBhelper helper = null;

		public String imageDIR = IMAGE_DIR;

		private AsyncImageLoader asyncImageLoader;

		private GridView grid;

		SnapShotImagesAdapter(Context con, GridView gridView) {
			mContext = con;
			this.grid = gridView;
			helper = DBhelper.getInstance(mContext);
			db = helper.getSqlDB();
			asyncImageLoader = new AsyncImageLoader();
			loadImageSources();
			helper.close();
		}

		private void deleteImageFile(String deleteType) {
			AsyncSnapShotGridActivity.this.selectedItemCounts = 0;
			String imagePath = IMAGE_DIR;
			if ("PART".equals(deleteType)) {
				Set<Map.Entry<Integer, Boolean>> selectedItems = AsyncSnapShotGridActivity.this.imageSelectMap
						.entrySet();
				Iterator<Map.Entry<Integer, Boolean>> iterator = selectedItems
						.iterator();
				// dels has one slot per map entry, all set to -1. Selected positions are copied to
				// the front, and leftover -1 slots are skipped by the check below. For a map of 5
				// with positions 1 and 3 selected, it starts as {1, 3, -1, -1, -1}.
				int[] dels = new int[AsyncSnapShotGridActivity.this.imageSelectMap
						.size()];
				for (int i = 0; i < AsyncSnapShotGridActivity.this.imageSelectMap
						.size(); i++) {
					dels[i] = -1;
				}
				int count = 0;
				while (iterator.hasNext()) {
					Map.Entry<Integer, Boolean> entry = iterator.next();
					if (entry.getValue().booleanValue()) {
						dels[count] = entry.getKey().intValue();
						count++;
					}
				}

				// remove from the highest index down so earlier indices stay valid
				AppUtil.BubbleSort(dels);
				for (int j = AsyncSnapShotGridActivity.this.imageSelectMap
						.size() - 1; j >= 0; j--) {
					if (dels[j] >= 0) {
						String imageName = imagesList.get(dels[j]);
						deleteImageDB(deviceName, imageName);
						// imagePath grows with +=, so it is reset to IMAGE_DIR after each file;
						// otherwise the next name would be appended to the previous path.
						imagePath += imageName;
						File imgFile = new File(imagePath);
						if (imgFile.exists()) {
							imgFile.delete();
						}
						imagesList.remove(dels[j]);
						imagePath = IMAGE_DIR;
					}
				}

				// Positions shift after removals, so the selection is rebuilt for the new size
				// before the grid is redrawn through the handler.
				initMap(imagesList.size());
				mHandler.sendEmptyMessage(UPDATE_GRID_MESSAGE);
			} else if ("ALL".equals(deleteType)) {
				// Files and rows are deleted on a worker thread. The list and selection are emptied
				// and the grid refreshed through mHandler, which was created in onCreate, so they
				// change on the main thread that getView reads them on.
				new Thread() {
					public void run() {
						Iterator<String> iterator = imagesList.iterator();
						while (iterator.hasNext()) {
							String imageName = iterator.next();
							deleteImageDB(deviceName, imageName);
							String filePath = IMAGE_DIR + imageName;
							File imgFile = new File(filePath);
							if (imgFile.exists()) {
								imgFile.delete();
							}
						}
						// The post and the message go to the same handler with no delay, so they
						// run in order and the list is emptied before dataStateChanged redraws the
						// grid.
						mHandler.post(new Runnable() {
							public void run() {
								imagesList.clear();
								initMap(imagesList.size());
							}
						});
						mHandler.sendEmptyMessage(UPDATE_GRID_MESSAGE);
					}
				}.start();
			}
		}

		/**
		 * Removes every row with this device name and image name. The device name is escaped into
		 * the SQL text, and the image name is bound as a parameter. Does nothing when no database
		 * was obtained.
		 */
		private void deleteImageDB(String deviceName, String imageName) {
			if (db != null) {
				String sql = "delete from images where devicename='"
						+ AppUtil.sqliteEscape(deviceName) + "'";
				sql += " AND imagename=?";
				db.execSQL(sql, new Object[] { imageName });
			}

		}

		private void loadImageSources() {

			String sql = "";
			imagesList.clear();
			// Names return in query order and become grid positions; with no database or an empty
			// device name the list stays empty. In every case the selection is then reset to
			// match.
			if (db != null && !deviceName.equals("")) {
				sql = "select imagename from images where devicename='"
						+ AppUtil.sqliteEscape(deviceName) + "'";
				Cursor cursor = db.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					imagesList.add(cursor.getString(0));
				}
				cursor.close();
			}
			initMap(imagesList.size());
			SnapShotImagesAdapter.this.notifyDataSetChanged();
		}

		public int getCount() {
			return imagesList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView;
			String imagePath = imageDIR + imagesList.get(position);

			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						AsyncSnapShotGridActivity.this.itemWidth,
						AsyncSnapShotGridActivity.this.itemWidth));
				imageView.setAdjustViewBounds(false);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView) convertView;
			}

			// the tag lets the async callback find the view still showing this image
			imageView.setTag(imagePath);
			Drawable cachedImage = asyncImageLoader.loadDrawable(imagePath,
					new ImageCallback() {

						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							// If the cell was reused for another image before decoding finished,
							// its tag no longer matches, so the thumbnail is not applied to it.
							ImageView imageViewByTag = (ImageView) SnapShotImagesAdapter.this.grid
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}

						}
					});

			// The placeholder shows until the background load finishes and the callback sets the
			// thumbnail.
			if (cachedImage == null) {

				imageView.setImageResource(R.drawable.defaultimage);
			} else {
				imageView.setImageDrawable(cachedImage);
			}

			// Unboxing throws if the map lacks this position, so initMap must already cover the
			// current list size.
			if (imageSelectMap.get(position)) {
				imageView.setBackgroundColor(getResources().getColor(
						R.color.begonia_red));
			} else {
				imageView.setBackgroundColor(getResources().getColor(R.color.bg));
			}

			return imageView;

		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

	}

	/**
	 * Holding the activity weakly lets it be collected while messages are still queued; after
	 * that, each message is dropped once a crash note is saved.
	 */
	static class ProcessHandler extends Handler {
		WeakReference<AsyncSnapShotGridActivity> mWeakReference;

		public ProcessHandler(AsyncSnapShotGridActivity ac) {
			mWeakReference = new WeakReference<AsyncSnapShotGridActivity>(ac);
		}

		@Override
		public void handleMessage(Message msg) {
			if (null != mWeakReference) {
				AsyncSnapShotGridActivity activity = mWeakReference.get();
				if (null == activity) {
					CrashHandler
							.saveCrashInfo2File("AsyncSnapShotGridActivity-888");
					return;
				}
				switch (msg.what) {
				case UPDATE_GRID_MESSAGE:
					activity.dataStateChanged();
					break;
				}
			} else {
				CrashHandler
						.saveCrashInfo2File("AsyncSnapShotGridActivity-889");
			}
		}

	}

}
