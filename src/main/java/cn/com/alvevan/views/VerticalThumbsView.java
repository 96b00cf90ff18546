/*
 * A vertical scroll view that lays thumbnails out four to a row inside one inner LinearLayout and
 * hands fetching, refreshing and offline marking to ThumbsViewHelper. loadThumbs has to run first:
 * it records parentId, and a successful fetch creates the container. The other public methods pass
 * on that container and that parentId, and both are unset until then.
 */
package cn.com.alvevan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerticalThumbsView extends ScrollView {
	private LinearLayout thumbsContainer;
	/**
	 * Holds the thumbs from the last build, so their loading can be cancelled when the grid is
	 * rebuilt.
	 */
	private List<ThumbView> thumbs = new ArrayList<ThumbView>();
	/**
	 * Id from the last loadThumbs call; it is stored even when that fetch returned null.
	 */
	private String parentId;

	public VerticalThumbsView(Context context) {
		super(context);
	}

	public VerticalThumbsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalThumbsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Creates the container once, then removes the old rows and cancels the old thumbs before
	 * building new ones. Each JSON object becomes a ThumbView tagged with that object. Loading
	 * starts only after every cell is laid out, so a JSONException partway through leaves a
	 * partial grid in which no thumb loads.
	 */
	private void loadThumbsStub(JSONArray result) {
		if (thumbsContainer == null) {
			thumbsContainer = new LinearLayout(getContext());
			thumbsContainer.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			thumbsContainer.setOrientation(LinearLayout.VERTICAL);
			addView(thumbsContainer);
		}

		thumbsContainer.removeAllViews();
		for (ThumbView thumb : thumbs)
			 thumb.cancelLoading();
		thumbs.clear();
		LinearLayout group = null;
		try {
			// four thumbs per row
			for (int i = 0; i < result.length(); i++) {
				JSONObject obj = result.getJSONObject(i);
				// A new row starts at indices 0, 4, 8 and so on; each row is 200 pixels high with
				// 20 pixels of padding.
				if (i % 4 == 0) {
					group = new LinearLayout(getContext());
					group.setOrientation(LinearLayout.HORIZONTAL);
					thumbsContainer.addView(group, new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							200));

					group.setPadding(20,20,20,20);
				}

				ThumbView view = new ThumbView(getContext());
				group.addView(view, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 1));
				thumbs.add(view);
				view.setTag(obj);
			}

			// fill the last row with empty views to keep widths equal
			if (result.length() % 4 != 0) {
				// Adds 4 - n % 4 empty weighted cells; for example, 6 items leave 2 in the last
				// row, so 2 fillers are added.
				for (int i = 0; i < 4 - result.length() % 4; i++)
					group.addView(new LinearLayout(getContext()),
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}

			for (ThumbView view : thumbs)
				view.loadThumb();
		} catch (JSONException e) {
		}
	}

	/**
	 * When the fetch returns null, an alert has already been shown and the existing grid is left
	 * unchanged.
	 */
	public void loadThumbs(String parentId) {
		this.parentId = parentId;
		JSONArray result = ThumbsViewHelper.loadThumbs(getContext(), parentId);
		if (result != null)
			loadThumbsStub(result);
	}

	public void refreshThumb(String id) {
		ThumbsViewHelper.refreshThumb(getContext(), thumbsContainer, id);
	}

	public void setOffline() {
		ThumbsViewHelper.setOffline(thumbsContainer, parentId);
	}

	public void clearOffline() {
		ThumbsViewHelper.clearOffline(thumbsContainer);
	}

	public void downloadOfflines() {
		ThumbsViewHelper.downloadOfflines(thumbsContainer);
	}
}
