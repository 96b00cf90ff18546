/*
 * Horizontally scrolling row of icon-and-label tabs built from the list Config.getBrother returns
 * for a page. Selecting a tab makes the hosting ThirdLayerActivity load thumbnails for that page.
 * loadTabs builds one tab per entry whose hasChild is true and highlights the tab whose id matches
 * the requested page. Clicking a tab moves the highlight and calls loadThumbs with the tab's page
 * id.
 */
package cn.com.alvevan.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alvevan.BaseActivity;
import cn.com.alvevan.R;
import cn.com.alvevan.ThirdLayerActivity;
import cn.com.alvevan.core.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageTabScrollView extends HorizontalScrollView implements
		View.OnClickListener {
	public ImageTabScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageTabScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageTabScrollView(Context context) {
		super(context);
	}

	/**
	 * Created by the first loadTabs and then reused; it is the scroll view's only child.
	 */
	private LinearLayout tabContainer;
	/**
	 * The tab layout, not its icon or label, whose background is currently highlighted; both
	 * onClick and loadTabs set it.
	 */
	private View selectedTab;

	public void onClick(View v) {
		if (v != null) {
			if (selectedTab != null) {
				selectedTab.setBackgroundColor(getResources().getColor(
						R.color.transparent));
			}

			// Clicks on the icon or the label come from that child view, so they are lifted to the
			// enclosing tab layout, which holds the page tag and the highlight.
			if (v instanceof ImageView || v instanceof TextView) {
				v = (View) v.getParent();
			}

			v.setBackgroundColor(getResources().getColor(
					R.color.thirdLayerTabSelectColor));
			selectedTab = v;
			JSONObject page = (JSONObject) v.getTag();
			// The hosting Context must be a ThirdLayerActivity, or this cast throws.
			try {
				((ThirdLayerActivity) getContext()).loadThumbs(page
						.getString("id"));
			} catch (JSONException e) {
				((BaseActivity) getContext()).showAlert(e);
			}
		}
	}

	public void loadTabs(String pageId) {
		JSONArray brothers = Config.getInstance().getBrother(pageId);
		loadTabs(pageId, brothers);

	}

	/**
	 * Each tab is a vertical column 120 px wide: a 5 px spacer, the page's customImage icon, and
	 * its alias on one ellipsized line. A missing key stops the loop with an alert and keeps the
	 * tabs already built.
	 */
	private void loadTabs(String pageId, JSONArray children) {
		if (tabContainer == null) {
			tabContainer = new LinearLayout(getContext());
			tabContainer.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			tabContainer.setOrientation(LinearLayout.HORIZONTAL);
			tabContainer.setGravity(Gravity.CENTER);
			addView(tabContainer);
		}

		tabContainer.removeAllViews();

		try {
			for (int i = 0; i < children.length(); i++) {
				JSONObject child = children.getJSONObject(i);
				if (!child.getBoolean("hasChild")) {
					continue;
				}
				LinearLayout tabLayout = new LinearLayout(getContext());
				tabLayout.setOrientation(LinearLayout.VERTICAL);
				tabLayout.setGravity(Gravity.CENTER);
				tabContainer.addView(tabLayout, new FrameLayout.LayoutParams(
						120, LayoutParams.FILL_PARENT));
				// This page JSON on the tab layout is what onClick reads to get the id.
				tabLayout.setTag(child);
				tabLayout.setOnClickListener(this);

				LinearLayout margin = new LinearLayout(getContext());
				tabLayout.addView(margin, new FrameLayout.LayoutParams(120, 5));

				ImageView imageView = new ImageView(getContext());
				Config.getInstance().loadIconView(imageView,
						child.getString("customImage"));
				imageView.setOnClickListener(this);
				tabLayout.addView(imageView, new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				TextView textview = new TextView(getContext());
				tabLayout.addView(textview, new FrameLayout.LayoutParams(120,
						LayoutParams.FILL_PARENT));
				textview.setTextSize(16);
				textview.setSingleLine();
				textview.setEllipsize(TextUtils.TruncateAt.END);
				textview.setGravity(Gravity.CENTER);
				textview.setClickable(true);
				textview.setText(child.getString("alias"));
				textview.setOnClickListener(this);

				// The highlight goes to the tab of the requested page; if none matches,
				// selectedTab keeps its earlier value.
				if (pageId.equals(child.getString("id"))) {
					selectedTab = tabLayout;
				}
			}
			if (selectedTab != null) {
				selectedTab.setBackgroundColor(getResources().getColor(
						R.color.thirdLayerTabSelectColor));
			}
		} catch (JSONException e) {
			((BaseActivity) getContext()).showAlert(e);
		}
	}
}
