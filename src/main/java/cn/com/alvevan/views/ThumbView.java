/*
 * Shows one page thumbnail: an image area with overlay icons above a caption, built from the
 * JSONObject tag (with "id" and "alias") that must be set before loadThumb. loadThumb shows the
 * cached image through Config and, when connected, starts a background conditional download of a
 * newer screenshot. The touch and long-click handlers implement dragging: onTouch records the
 * press point, onLongClick puts a translucent copy on the root view, and later moves and the
 * release are reported to thumbDragOver and thumbDrop. The offline mode field decides what a tap
 * does. setOffline, clearOffline and downloadOffline add, swap and remove the selection, download
 * and offline-copy icons inside layout.
 */
package cn.com.alvevan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alvevan.BaseActivity;
import cn.com.alvevan.R;
import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.InteractionHandler;
import cn.com.alvevan.core.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbView extends LinearLayout implements OnClickListener, OnLongClickListener, OnTouchListener {

	private ImageView imageView;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, used to place the drag copy when the long
	 * press fires.
	 */
	private float x;
	private float y;
	/**
	 * Non-null only while a drag is in progress; onTouch checks it to tell dragging from ordinary
	 * touches.
	 */
	private RelativeLayout movingLayout;
	private ImageView offlineImageView;
	/**
	 * Mode compared against Constants.OFFLINE_NO, OFFLINE_SELECTING and OFFLINE_DOWNLOADING.
	 */
	private int offline;
	private boolean selected;
	private ImageView selectedImageView;
	private ImageView downloadingImageView;
	/**
	 * Pending background screenshot check, cancelled by cancelLoading when the thumbs are rebuilt.
	 */
	private Future<Boolean> future;
	private RelativeLayout layout;
	private ImageView downloadingBgImageView;
	private ImageView movingView;

	public ThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbView(Context context) {
		super(context);
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void loadThumb() throws JSONException {
		JSONObject item = (JSONObject) getTag();
		final String id=item.getString("id");
		String alias=item.getString("alias");
		setOrientation(VERTICAL);
		if (imageView != null) {
			removeView(imageView);
		}
		layout = new RelativeLayout(getContext());
		// Image gets weight 1 and caption weight 2, both FILL_PARENT, so the overflow is shared by
		// weight: for a height H, the image gets 2H/3 and the caption H/3.
		addView(layout, new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT,1));
		imageView = new ImageView(getContext());
		imageView.setTag(item);
		layout.addView(imageView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		// check offlines
		File file = new File(Utility.getFilesDir(), "offline/" + id
				+ "/index.html");
		// An existing offline/<id>/index.html means an offline copy is present, shown as a 30x30
		// check icon at the top right.
		if (file.exists()) {
			offlineImageView = new ImageView(getContext());
			offlineImageView.setImageResource(R.drawable.check_icon);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					30, 30);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.addView(offlineImageView,
					layoutParams);
		}
		imageView.setClickable(true);
		imageView.setLongClickable(true);
		// onTouch returns false on press, so click and long-click detection still run on the same
		// image.
		imageView.setOnTouchListener(this);
		imageView.setOnClickListener(this);
		imageView.setOnLongClickListener(this);

        TextView textView = new TextView(getContext());
		addView(textView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT,2));
		textView.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        textView.setTypeface(((BaseActivity)getContext()).getMSYHFontTypeface());
        textView.setTextSize(16);
		textView.setText(alias);

		Config.getInstance().loadImageView(imageView, id);
		// The cached image is shown first; the network check runs only when connected and off the
		// calling thread.
		if (Connector.getInstance().isConnected()) {
			future = Utility.parallelExecute(new Callable<Boolean>() {
				
				public Boolean call() throws Exception {
					retrieveImageWhenNeed(id);
					return true;
				}
			});
		}
	}
	
	private void retrieveImageWhenNeed(String id) {
		// check modify date
		String url = Connector.getInstance().getUrl() + "/vision/ScreenShotServlet?type=download&pageId=" + id;
		File file = new File(getContext().getFilesDir(), "screenshot/" + id);
		// File.lastModified gives 0 for a missing file, so the header becomes the epoch date and
		// the server sends the image.
		long lastMod = 0;
		if (file!= null) {
			lastMod = file.lastModified();
		}
		HttpPost post = new HttpPost(url);
		SimpleDateFormat format = new SimpleDateFormat(
				"EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.ENGLISH);
		// The date must be in GMT for HTTP, so the format prints and parses GMT time.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Makes the request conditional: a not-modified reply is any non-200 status and returns
		// without touching the file.
		post.setHeader("If-Modified-Since", format.format(new Date(lastMod)));
		try {
			HttpResponse response = Connector.getInstance().execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode!=HttpStatus.SC_OK) {
				// A 404 means the server has no screenshot, so a stale local copy is deleted and
				// the thumb reloaded.
				if (statusCode==HttpStatus.SC_NOT_FOUND && file.exists()) {
					file.delete();
					InteractionHandler.getInstance().refreshThumb(id);
				}
				return;
			}
			File f = new File(getContext().getFilesDir(),"screenshot/" + id);
			// The screenshot folder may not exist yet on first download.
			f.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(f);
			try {
				response.getEntity().writeTo(fos);
			} finally {
				fos.close();
			}
			// Stamping the server's Last-Modified on the file makes the next If-Modified-Since
			// match server time; a parse failure is only logged and the file keeps its write time.
			Header[] headers = response.getHeaders("Last-Modified");
			if (headers!= null && headers.length>0) {
				try {
					Date date = format.parse(headers[0].getValue());
					file.setLastModified(date.getTime());
				} catch (ParseException e) {
					Log.e("Smartbi",""+e.getMessage(),e);
				}
			}
			InteractionHandler.getInstance().refreshThumb(id);
		} catch (IOException e) {
			Log.e("Smartbi",""+e.getClass()+":"+e.getMessage(),e);
		}
	}

	public void onClick(View v) {
		// Taps are ignored while downloading; in selecting mode they toggle selection, which needs
		// the selectedImageView created by setOffline.
		if (v != null && offline != Constants.OFFLINE_DOWNLOADING) {
			if (offline == Constants.OFFLINE_SELECTING) {
				selected = !selected;
				selectedImageView.setImageResource(selected?R.drawable.button_add_icon:R.drawable.button_add_icon_gray);
			} else {
				JSONObject obj = (JSONObject) v.getTag();
				if (obj != null) {
					try {
						InteractionHandler.getInstance().openPortal(
								obj.getString("id"), obj.getString("alias"));
					} catch (JSONException e) {
						((BaseActivity) getContext()).showAlert(e);
					}
				}
			}
		}
	}

	public void cancelLoading() {
		if (future!=null)
			future.cancel(true);
	}

	public boolean onLongClick(View v) {
		// Dragging is allowed only in normal mode, not while selecting or downloading offline
		// copies.
		if (offline == Constants.OFFLINE_NO) {
			// dragging mode
			ImageView thumbView = (ImageView) v;
			ViewGroup root = (ViewGroup) v.getRootView();
			movingLayout = new RelativeLayout(getContext());
			movingLayout.setOnTouchListener(this);
			root.addView(movingLayout, new LinearLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT,1));
			root.bringChildToFront(movingLayout);
			movingView = new ImageView(getContext());
			movingView.setImageDrawable(thumbView.getDrawable().getConstantState().newDrawable());
			// ImageView alpha runs from 0 to 255, so 128 makes the copy about half transparent.
			movingView.setAlpha(128);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(250, 210);
			// Centres the 250x210 copy on the press point: a press at (400,300) gives left margin
			// 275 and top margin 195.
			layoutParams.setMargins((int)x-250/2, (int)y-210/2, 0, 0);
			movingLayout.addView(movingView,layoutParams);
			Log.e("Smartbi","Disal");
			// Stops the scrolling parent from taking over the following move events as a scroll.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return false;
	}
	
	public void refreshThumb() throws JSONException {
		String pageId = ((JSONObject) getTag()).getString("id");
		Config.getInstance().loadImageView(imageView, pageId);
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x = event.getRawX();
			y = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (movingLayout != null) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)movingView.getLayoutParams();
				int rawX = (int)event.getRawX();
				int rawY = (int)event.getRawY();
				// Same centring as the long press, now following the finger.
				layoutParams.setMargins(rawX-250/2, rawY-210/2, 0, 0);
				movingView.setLayoutParams(layoutParams);
				movingLayout.invalidate();
				InteractionHandler.getInstance().thumbDragOver((int)event.getRawX(),(int)event.getRawY(),v);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (movingLayout != null) {	
				// Gives scroll interception back to the parent once the drag ends.
				getParent().requestDisallowInterceptTouchEvent(false);
				ViewGroup parent = (ViewGroup)movingLayout.getParent();
				parent.removeView(movingLayout);
				InteractionHandler.getInstance().thumbDrop((int)event.getRawX(),(int)event.getRawY(),v);
				movingLayout=null;
				// Consuming the release stops the normal click from firing after a drop, since
				// onLongClick returned false.
				result = true;
			}
			break;
		}
		return result;
	}

	public void setOffline(int offline) {
		this.offline = offline;
		// Selection mode adds a gray 54x49 toggle in the centre, and an existing check icon
		// becomes a remove icon that deletes the offline copy.
		if (this.offline==Constants.OFFLINE_SELECTING) {
			// selection mode
			selectedImageView = new ImageView(getContext());
			selectedImageView.setImageResource(R.drawable.button_add_icon_gray);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(54,49);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(selectedImageView, layoutParams);
			if (offlineImageView!= null) {
				offlineImageView.setImageResource(R.drawable.removeicon);
				offlineImageView.setClickable(true);
				offlineImageView.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						try {
							final String id = ((JSONObject)getTag()).getString("id");
							File file = new File(Utility.getFilesDir(), "offline/" + id);
							if (file.exists()) {
								boolean result = deleteDir(file);
								if (!result) 
								{
									String text1 = Config.getInstance().getCurrentContext().getString(R.string.DELETE_FAIL_TEXT);
									Toast.makeText(ThumbView.this.getContext(), text1, Toast.LENGTH_LONG).show();
								}
								
							}
							layout.removeView(offlineImageView);
							offlineImageView = null;
						} catch (JSONException e) {
							((BaseActivity)getContext()).showAlert(e);
						}
					}

					// Deletes the contents recursively; a failed nested delete leaves its folder
					// non-empty, so that folder's own delete fails and is counted, while the top
					// folder itself is not removed.
					private boolean deleteDir(File file) {
						boolean allsuccess=true;
						File[] listFiles = file.listFiles();
						for (File f:listFiles) {
							if (f.isDirectory()) {
								deleteDir(f);
							}
							boolean result = f.delete();
							if (!result) allsuccess=false;
						}
						return allsuccess;
					}
				});
			}
		} else {
			if (offlineImageView!= null) {
				offlineImageView.setImageResource(R.drawable.check_icon);
				offlineImageView.setClickable(false);
			}
			// When leaving selection mode, selected thumbs show an hourglass while waiting for
			// download, and unselected ones lose the toggle.
			if (selected) {
				selectedImageView.setImageResource(R.drawable.hourglass_icon);
			} else {
				layout.removeView(selectedImageView);
				selectedImageView=null;
			}
		}
	}

	public void clearOffline() {
		selected = false;
		if (offlineImageView!= null) {
			offlineImageView.setImageResource(R.drawable.check_icon);
			offlineImageView.setClickable(false);
		}
		if (selectedImageView!=null) {
			layout.removeView(selectedImageView);
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public void downloadOffline() throws JSONException {
		final String id = ((JSONObject)getTag()).getString("id");
		// View changes go through Utility.post, while downloadPage below runs on the calling
		// thread.
		Utility.post(new Runnable() {
			public void run() {
				// Only thumbs still showing the selection toggle get the spinner: a background
				// plus an animated 36x36 foreground.
				if (selectedImageView!= null) {
					layout.removeView(selectedImageView);
					selectedImageView = null;
					downloadingBgImageView = new ImageView(getContext());
					downloadingBgImageView.setImageResource(R.drawable.select_bg);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(54,49);
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					layout.addView(downloadingBgImageView, layoutParams);
					
					downloadingImageView = new ImageView(getContext());
					downloadingImageView.setImageResource(R.drawable.downloading_fg);
					Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
					downloadingImageView.startAnimation(anim);
					RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(36,36);
					layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
					layout.addView(downloadingImageView, layoutParams2);
				}
			}
		});
		try {
			Utility.downloadPage(getContext(), id);
			Utility.post(new Runnable() {
				public void run() {
					// After a successful download the check icon is added unless one already
					// exists.
					if (offlineImageView == null) {
						offlineImageView = new ImageView(getContext());
						offlineImageView.setImageResource(R.drawable.check_icon);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								30, 30);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layout.addView(offlineImageView,
								layoutParams);
					}
				}
			});
		} catch (Exception e) {
			Log.e("Smartbi",""+e.getClass()+":"+e.getMessage());
		} finally {
			// Runs on success or failure, so spinner and selection overlays are always removed and
			// selected reset; errors are only logged.
			Utility.post(new Runnable() {

				public void run() {
					if (selectedImageView!=null) {
						layout.removeView(selectedImageView);
						selectedImageView=null;
					}
					if (downloadingBgImageView!=null) {
						layout.removeView(downloadingBgImageView);
						downloadingBgImageView=null;
					}
					if (downloadingImageView!=null) {
						downloadingImageView.clearAnimation();
						layout.removeView(downloadingImageView);
						downloadingImageView=null;
					}
					selected = false;
				}
			});
		}
	}

}
