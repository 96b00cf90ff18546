/*
 * Shows a horizontally scrolling strip of ThumbView items stacked two per column and registers
 * itself with InteractionHandler on construction. loadThumbs and loadSearchThumbs get a JSON array
 * from ThumbsViewHelper and rebuild the strip through loadThumbsStub. Refresh and offline
 * operations hand thumbsContainer to ThumbsViewHelper; setOffline also passes parentId from the
 * last loadThumbs call.
 */
package cn.com.alvevan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cn.com.alvevan.core.InteractionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbsView extends HorizontalScrollView {	
	
	private List<ThumbView> thumbs=new ArrayList<ThumbView>();
	private LinearLayout thumbsContainer;
	/**
	 * Set only by loadThumbs, so after a search it still holds the last browsed parent.
	 */
	private String parentId;

	public ThumbsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InteractionHandler.getInstance().setThumbsView(this);
	}
	
	public ThumbsView(Context context, AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		InteractionHandler.getInstance().setThumbsView(this);
	}

	public ThumbsView(Context context) {
		super(context);
		InteractionHandler.getInstance().setThumbsView(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	/**
	 * Returns the number of results, or 0 when the helper returns null and the strip is left
	 * unchanged.
	 */
	public int loadSearchThumbs(String value) {
		int count = 0;
		JSONArray result = ThumbsViewHelper.loadSearchThumbs(getContext(),value);
		if (result!=null) {
			loadThumbsStub(result);
			count = result.length();
		}
		return count;
	}

	private void loadThumbsStub(JSONArray result) {
		if (thumbsContainer==null) {
			thumbsContainer = new LinearLayout(getContext());
			thumbsContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
			thumbsContainer.setOrientation(LinearLayout.HORIZONTAL);
			addView(thumbsContainer);
		}
		
		
		// Old thumbs have background fetches cancelled so they stop working for views no longer
		// shown.
		thumbsContainer.removeAllViews();
		for (ThumbView thumb : thumbs) {
			thumb.cancelLoading();
		}
		thumbs.clear();
		try {
			LinearLayout group=null;
			for (int i = 0; i < result.length(); i++) {
				JSONObject obj = result.getJSONObject(i);
				// Each even index starts a new 250-wide vertical column, so five entries form
				// columns {0,1}, {2,3} and {4}.
				if ((i&0x01)==0) {
					group = new LinearLayout(getContext());
					group.setOrientation(LinearLayout.VERTICAL);
					thumbsContainer.addView(group,new FrameLayout.LayoutParams(250, FrameLayout.LayoutParams.FILL_PARENT));
					group.setPadding(20, 0, 20, 0);
				}
				ThumbView view = new ThumbView(getContext());
				group.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT,1));
				thumbs.add(view);
				view.setTag(obj);
			}
			// An odd count gets an empty weight-1 filler so the last thumb keeps half the column
			// height instead of filling it.
			if ((result.length()&0x01)==1) {
				group.addView(new LinearLayout(getContext()),new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT,1));
			}
			// Every tag is set before loadThumb, which reads it; a JSONException silently ends the
			// rebuild, leaving later thumbs empty.
			for (ThumbView view : thumbs) {
				view.loadThumb();
			}
		} catch (JSONException e) {
		}
	}

	public void loadThumbs(String value) {
		parentId=value;
		JSONArray result = ThumbsViewHelper.loadThumbs(getContext(),value);
		if (result!=null) {
			loadThumbsStub(result);
		}
	}

	public void refreshThumb(String pageId) {
		ThumbsViewHelper.refreshThumb(getContext(),thumbsContainer,pageId);
	}
	
	public void setOffline() {
		ThumbsViewHelper.setOffline(thumbsContainer,parentId);
	}

	public void clearOffline() {
		ThumbsViewHelper.clearOffline(thumbsContainer);
	}
	
	public void downloadOfflines() {
		ThumbsViewHelper.downloadOfflines(thumbsContainer);
	}


}
