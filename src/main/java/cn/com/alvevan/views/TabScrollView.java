/*
 * Horizontally scrolling row of text tabs built from a JSON array of pages, with a thin white line
 * between neighbouring tabs. Clicking a tab highlights it and hands its page JSON to the hosting
 * WebViewActivity's openPortalPage. Each loadTabs call clears and rebuilds the row and highlights
 * the first tab without opening it.
 */
package cn.com.alvevan.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alvevan.BaseActivity;
import cn.com.alvevan.R;
import cn.com.alvevan.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabScrollView extends HorizontalScrollView implements
		View.OnClickListener {
	public TabScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public TabScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public TabScrollView(Context context) {
		super(context);

	}

	/**
	 * Created by the first loadTabs and reused as the scroll view's single child.
	 */
	private LinearLayout tabContainer;
	/**
	 * Reset to null on every load, which lets the first new tab take the highlight.
	 */
	private View selectedTextView;

	/**
	 * Only the text tabs have this listener, so v's tag is a page JSON. The hosting Context must
	 * be a WebViewActivity for the cast to succeed.
	 */
	public void onClick(View v) {
		if (v != null) {
			if (selectedTextView != null) {
				selectedTextView.setBackgroundColor(getResources().getColor(
						R.color.transparent));
			}
			v.setBackgroundColor(getResources().getColor(R.color.selectedLabel));
			selectedTextView = v;
			JSONObject page = (JSONObject) v.getTag();
			((WebViewActivity) getContext()).openPortalPage(page);
		}
	}

	/**
	 * An array of n pages yields n tabs 150 px wide and n-1 separators 2 px wide, so 3 pages give
	 * a row 454 px wide. A missing alias stops the loop with an alert, keeping the tabs already
	 * added, including that entry's empty tab.
	 */
	public void loadTabs(JSONArray tabInfos) {
		if (tabContainer == null) {
			tabContainer = new LinearLayout(getContext());
			tabContainer.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			tabContainer.setOrientation(LinearLayout.HORIZONTAL);
			addView(tabContainer);
		}

		tabContainer.removeAllViews();
		selectedTextView = null;

		try {
			for (int i = 0; i < tabInfos.length(); i++) {
				JSONObject page = tabInfos.getJSONObject(i);

				TextView textview = new TextView(getContext());
				tabContainer.addView(textview, new FrameLayout.LayoutParams(150,
						LayoutParams.FILL_PARENT));
				textview.setTextSize(16);
				textview.setSingleLine();
				textview.setEllipsize(TextUtils.TruncateAt.END);
				textview.setGravity(Gravity.CENTER);
				textview.setClickable(true);
				textview.setTag(page);
				textview.setOnClickListener(this);
				textview.setText(page.getString("alias"));
				// The first tab of each load is selected by default.
				if (selectedTextView == null) {
					selectedTextView = textview;
				}
				if (i < tabInfos.length() - 1) {
					// Separator line between tabs
					LinearLayout line = new LinearLayout(getContext());
					line.setBackgroundColor(getResources().getColor(
							R.color.white));
					tabContainer.addView(line, new FrameLayout.LayoutParams(2,
							LayoutParams.FILL_PARENT));
				}
			}
			if (selectedTextView != null) {
				selectedTextView.setBackgroundColor(getResources().getColor(
						R.color.selectedLabel));
			}
		} catch (JSONException e) {
			((BaseActivity) getContext()).showAlert(e);
		}
	}
}
