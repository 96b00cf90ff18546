/*
 * Shows a horizontal bar of up to five favorite thumbnails, each in an equal-width slot, and lets
 * the user open, remove or replace them. loadFavorites builds the slots from Config's favorites
 * once the bar's width is known. A long click overlays remove icons, and the next click then
 * removes a favorite through InteractionHandler. While something is dragged, thumbDragOver puts a
 * translucent preview in the slot under the pointer, and thumbDrop passes that slot index to
 * InteractionHandler. Each slot is a RelativeLayout whose first child is the thumbnail, so the
 * click, remove, refresh and drag code read a favorite's JSON from child 0's tag.
 */
package cn.com.alvevan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.alvevan.BaseActivity;
import cn.com.alvevan.R;
import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.InteractionHandler;
import cn.com.alvevan.core.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesView extends LinearLayout implements
		View.OnClickListener, View.OnLongClickListener {
	/**
	 * Set by onLongClick once remove icons are added; while it is true, onClick treats any click
	 * as a remove request.
	 */
	private boolean removeButtonShowing;
	/**
	 * Width of one slot, a fifth of the bar. It stays 0 until a load has run, and 0 makes both
	 * drag methods reject every point.
	 */
	private int itemWidth;
	/**
	 * Guards the deferred build so that, if several loadFavorites calls left listeners pending,
	 * only the first one to fire builds the slots.
	 */
	private boolean favoritesViewsLoaded;

	public boolean isRemoveButtonShowing() {
		return removeButtonShowing;
	}

	public FavoritesView(Context context) {
		super(context);
		InteractionHandler.getInstance().setFavoritesView(this);
	}

	public FavoritesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InteractionHandler.getInstance().setFavoritesView(this);
	}

	/**
	 * Rebuilds only while Connector reports a connection; when offline, the existing slots are
	 * left exactly as they are.
	 */
	public void loadFavorites() {
		if (Connector.getInstance().isConnected()) {
			setOrientation(LinearLayout.HORIZONTAL);

			this.removeAllViews();
			try {
				favoritesViewsLoaded = false;
				int width = getWidth();
				if (width == 0) {
					// Not laid out yet: wait for the first draw pass to know the width
					getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						public boolean onPreDraw() {
							// The observer captured at registration may have been replaced after
							// attach, so every listener removes itself from the current one.
							getViewTreeObserver().removeOnPreDrawListener(this);
							if (!favoritesViewsLoaded) {
								int width = FavoritesView.this
										.getMeasuredWidth();
								try {
									// The slot width is a fifth of the measured width, so a 600 px
									// bar gives 120 px slots.
									loadFavorites(width / 5);
								} catch (JSONException e) {
									((BaseActivity) getContext())
											.showAlert(e);
								}
								favoritesViewsLoaded = true;
							}
							// Returning true lets the current frame go on to draw.
							return true;
						}
					});
				} else {
					// Integer division drops the remainder, so a 603 px bar gets five 120 px slots
					// and leaves 3 px unused.
					loadFavorites(width / 5);
					favoritesViewsLoaded = true;
				}
			} catch (JSONException e) {
				((BaseActivity) getContext()).showAlert(e);
			}
		}
	}

	/**
	 * Fills at most five slots from Config's favorites, in order. Further entries are ignored, and
	 * a JSON null entry yields an empty slot that keeps its position.
	 */
	private void loadFavorites(int width) throws JSONException {
		itemWidth = width;
		JSONArray favorites = Config.getInstance().getFavorites();
		for (int i = 0; i < Math.min(favorites.length(), 5); i++) {
			Object obj = favorites.get(i);
			RelativeLayout rl = new RelativeLayout(getContext());
			rl.setPadding(20, 20, 20, 20);
			// Each slot is added even when empty, so slot i is always child i; the drag code
			// relies on this when it maps a pointer x to an index.
			addView(rl, new LinearLayout.LayoutParams(width,
					LayoutParams.FILL_PARENT));

			if (obj != JSONObject.NULL) {
				JSONObject favorite = (JSONObject) obj;
				ImageView iv = new ImageView(getContext());
				Config.getInstance().loadImageView(iv,
						favorite.getString("id"));
				iv.setClickable(true);
				// The JSON tag is read back by onClick, onRemoveClick and refreshThumb. Because it
				// is a JSONObject, it also tells clearTmpImageView that this is a real thumbnail
				// and not a drag preview.
				iv.setTag(favorite);
				iv.setOnClickListener(this);
				iv.setLongClickable(true);
				iv.setOnLongClickListener(this);

				RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				llp.addRule(RelativeLayout.CENTER_VERTICAL);
				rl.addView(iv, llp);
			}
		}
	}

	/**
	 * Once remove icons are shown, any click, on an icon or a thumbnail, removes that slot's
	 * favorite and clears the flag. Otherwise a thumbnail click opens its portal by id and alias.
	 */
	public void onClick(View v) {
		if (isRemoveButtonShowing()) {
			onRemoveClick(v);
			removeButtonShowing = false;
		} else if (v != null) {
			JSONObject favorite = (JSONObject) v.getTag();
			if (favorite != null) {
				try {
					InteractionHandler.getInstance()
							.openPortal(favorite.getString("id"),
									favorite.getString("alias"));
				} catch (JSONException e) {
					((BaseActivity) getContext()).showAlert(e);
				}
			}
		}
	}

	/**
	 * Adds a 50x50 remove icon at the center of every non-empty slot. It does nothing again until
	 * the flag is cleared, and it returns true so the long press is consumed.
	 */
	public boolean onLongClick(View v) {
		if (!isRemoveButtonShowing()) {
			if (v != null) {
				for (int i = 0; i < getChildCount(); i++) {
					RelativeLayout rl = (RelativeLayout) getChildAt(i);
					if (rl.getChildCount() == 0) {
						continue;
					}
					ImageView IbRemove = new ImageView(getContext());
					IbRemove.setClickable(true);
					IbRemove.setOnClickListener(this);
					IbRemove.setImageResource(R.drawable.remove_icon);

					RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
							50, 50);
					llp.addRule(RelativeLayout.CENTER_IN_PARENT);
					// The icon is added after the thumbnail, so it is child 1 and
					// clearRemoveButton can remove it by index.
					rl.addView(IbRemove, llp);
				}
				removeButtonShowing = true;
			}
		}
		return true;
	}

	/**
	 * Handles a click on either the remove icon or the thumbnail, since both share the same slot
	 * parent and child 0 is the thumbnail that carries the favorite JSON.
	 */
	private boolean onRemoveClick(View v) {

		RelativeLayout rl = (RelativeLayout) v.getParent();
		ImageView imageView = (ImageView) rl.getChildAt(0);
		JSONObject favorite = (JSONObject) imageView.getTag();

		try {
			InteractionHandler.getInstance().removeFavorite(
					favorite.getString("id"));
		} catch (JSONException e) {
			((BaseActivity) getContext()).showAlert(e);
		}
		return true;
	}

	/**
	 * Removes child 1, the remove icon, from every slot that holds at least two children.
	 */
	public void clearRemoveButton() {
		for (int i = 0; i < getChildCount(); i++) {
			RelativeLayout rl = (RelativeLayout) getChildAt(i);
			if (rl.getChildCount() >= 2) {
				rl.removeViewAt(1);
			}
		}
		this.removeButtonShowing = false;
	}

	/**
	 * Reloads the image of each slot whose favorite id equals pageId. The reload runs through
	 * Utility.post rather than inline.
	 */
	public void refreshThumb(String pageId) {
		try {
			for (int i = 0; i < getChildCount(); i++) {
				RelativeLayout rl = (RelativeLayout) getChildAt(i);
				if (rl.getChildCount() == 0) {
					continue;
				}
				final ImageView imageView = (ImageView) rl.getChildAt(0);
				JSONObject favorite = (JSONObject) imageView.getTag();
				if (favorite != null
						&& favorite.getString("id").equals(pageId)) {
					final String id = pageId;
					Utility.post(new Runnable() {
						public void run() {
							Config.getInstance().loadImageView(imageView, id);
						}
					});
				}
			}
		} catch (JSONException e) {
			((BaseActivity) getContext()).showAlert(e);
		}
	}

	/**
	 * Returns whether (x, y) lies over the bar, and if so previews the dragged view's image in the
	 * slot under it. Any earlier preview is cleared first, so at most one slot shows a preview.
	 */
	public boolean thumbDragOver(int x, int y, View v) {
		View activityView = getRootView();
		int left = 0;
		int right = 0;
		int top = 0;
		View view = this;
		// Sums offsets up to the root to get the bar's left and top edges in root coordinates,
		// which x and y are expected to use; the right edge is where the five slots end.
		while (view != activityView) {
			left += view.getLeft();
			top += view.getTop();
			view = (View) view.getParent();
		}
		right = left + itemWidth * 5;
		clearTmpImageView();
		// With no slots loaded (offline) the bar is no drop target.
		if (itemWidth == 0 || x < left || x >= right || y < top || y > top + getHeight()) {
			return false;
		}
		// Example: with left 40, itemWidth 120 and x 300, the index is (300-40)/120 = 2, the third
		// slot. Because right is left plus five slot widths, the index is at most 4.
		int index = (x - left) / itemWidth;

		RelativeLayout rl;
		// Pads the bar with empty slots when it holds fewer than index+1, for example after
		// loading fewer than five favorites, so that getChildAt(index) returns a slot.
		for (int i = getChildCount(); i <= index; i++) {
			rl = new RelativeLayout(getContext());
			rl.setPadding(20, 20, 20, 20);
			addView(rl, new LinearLayout.LayoutParams(itemWidth,
					LayoutParams.FILL_PARENT));
		}
		rl = (RelativeLayout) getChildAt(index);
		View oldTmpViewOnly = null;
		if (rl.getChildCount() != 0) {
			oldTmpViewOnly = rl.getChildAt(0);
		}
		if (oldTmpViewOnly != null) {
			rl.removeView(oldTmpViewOnly);
		}
		// Translucent preview; the replaced view is kept in the tag so it can be restored
		ImageView tmpView = new ImageView(getContext());
		// ImageView.setAlpha takes a value from 0 to 255, so 128 is about half opacity.
		tmpView.setAlpha(128);
		// A null tag, meaning the slot was empty, still marks this view as a preview, because real
		// thumbnails carry JSON tags.
		tmpView.setTag(oldTmpViewOnly);
		tmpView.setImageDrawable(((ImageView) v).getDrawable().getConstantState().newDrawable());
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		llp.addRule(RelativeLayout.CENTER_VERTICAL);
		rl.addView(tmpView, llp);

		return true;
	}

	/**
	 * Maps the drop point to a slot exactly as thumbDragOver does, then asks InteractionHandler to
	 * store the dragged favorite there; v's tag must be JSON with id and alias. Returns false when
	 * the point is outside the bar or a key is missing.
	 */
	public boolean thumbDrop(int x, int y, View v) {
		// Restoring previews before the bounds check means a drop outside the bar still leaves the
		// slots as they were.
		clearTmpImageView();
		View activityView = getRootView();
		int left = 0;
		int right = 0;
		int top = 0;
		View view = this;
		while (view != activityView) {
			left += view.getLeft();
			top += view.getTop();
			view = (View) view.getParent();
		}
		right = left + itemWidth * 5;
		clearTmpImageView();
		if (itemWidth == 0 || x < left || x >= right || y < top || y > top + getHeight()) {
			return false;
		}
		int index = (x - left) / itemWidth;

		JSONObject favorite = (JSONObject) v.getTag();
		try {
			InteractionHandler.getInstance().setFavorite(index,
					favorite.getString("id"), favorite.getString("alias"));
		} catch (JSONException e) {
			((BaseActivity) getContext()).showAlert(e);
			return false;
		}
		return true;
	}

	/**
	 * Undoes thumbDragOver. A slot's first child whose tag is null or an ImageView is a preview
	 * and is removed, and an ImageView tag is put back as the original child. Children with JSON
	 * tags stay.
	 */
	private void clearTmpImageView() {
		for (int i = 0; i < getChildCount(); i++) {
			RelativeLayout rl = (RelativeLayout) getChildAt(i);
			if (rl.getChildCount() == 0) {
				continue;
			}
			ImageView imageView = (ImageView) rl.getChildAt(0);
			Object obj = imageView.getTag();
			if (obj == null || obj instanceof ImageView) {
				rl.removeView(imageView);
			}
			if (obj instanceof ImageView) {
				rl.addView((ImageView) obj);
			}
		}
	}
}
