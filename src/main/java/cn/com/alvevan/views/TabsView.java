/*
 * Shows a horizontally scrolling strip of tab labels and registers itself with the
 * InteractionHandler singleton on construction. loadTabs rebuilds the strip from the remote
 * "getSubPages" call when connected, or from Config when not, then selects the first tab.
 * showSearchResult replaces the tabs with a single label showing the search count and a remove
 * icon that calls clearSearch. Both methods share the lazily created container and clear whatever
 * tabs and remove icon the other left behind. onClick restyles the chosen tab and reports its id
 * and alias to tabSelected.
 */
package cn.com.alvevan.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alvevan.BaseActivity;
import cn.com.alvevan.R;
import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.InteractionHandler;
import cn.com.alvevan.core.InvokeResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabsView extends HorizontalScrollView implements OnClickListener {

	/**
	 * Single child of the scroll view, created by whichever of loadTabs or showSearchResult runs
	 * first.
	 */
	private LinearLayout tabContainer;
	private TextView selectedTextView;
	/**
	 * Labels currently in tabContainer, kept so the next rebuild removes exactly these and not the
	 * container itself.
	 */
	private List<TextView> tabs=new ArrayList<TextView>();
	private ImageView removeButton;

	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InteractionHandler.getInstance().setTabsView(this);
	}

	public TabsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InteractionHandler.getInstance().setTabsView(this);
	}

	public TabsView(Context context) {
		super(context);
		InteractionHandler.getInstance().setTabsView(this);
	}

	public void loadTabs() {
		if (tabContainer == null) {
			tabContainer = new LinearLayout(getContext());
			tabContainer.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
			tabContainer.setOrientation(LinearLayout.HORIZONTAL);
			addView(tabContainer);
		}
		// Clear the previous state (tabs, selection and any search remove icon) before rebuilding,
		// so the old selection is never restyled later.
		for (TextView textView : tabs) {
			tabContainer.removeView(textView);
		}
		tabs.clear();
		selectedTextView = null;
		if (removeButton != null) {
			tabContainer.removeView(removeButton);
			removeButton = null;
		}
		try {
			InvokeResult ret = null;
			JSONArray result = null;
			// Exactly one source is used: when connected, result stays null and ret decides; when
			// offline, ret stays null and Config supplies result.
			if (Connector.getInstance().isConnected()) {
				ret = Connector.getInstance().remoteInvoke(
						"IPadPortalModule",
						"getSubPages",
						new Object[] { "" });
			} else {
				result = Config.getInstance().getTabs(null);
			}
			// Build only if the offline list is non-null or the remote call succeeded; otherwise
			// the strip is left empty.
			if (result != null || ret != null && ret.isSucceed()) {
				if (result==null)
					result = (JSONArray) ret.getResult();
				TextView selected = null;
				// Each entry needs an "alias" here and an "id" at click time; a missing key raises
				// JSONException, which shows an alert and leaves the tabs added so far in place.
				for (int i = 0; i < result.length(); i++) {
					JSONObject obj = result.getJSONObject(i);
					TextView tab = new TextView(getContext());
					// Every tab has a fixed width of 200 pixels, and longer aliases are cut with
					// an ellipsis.
					tabContainer.addView(tab, new FrameLayout.LayoutParams(200,
							FrameLayout.LayoutParams.FILL_PARENT));
					tab.setTextSize(20);
					tab.setSingleLine();
					tab.setEllipsize(TextUtils.TruncateAt.END);
					tab.setGravity(Gravity.CENTER);
					tabs.add(tab);
					tab.setClickable(true);
					tab.setTag(obj);
					tab.setOnClickListener(this);
					tab.setText(obj.getString("alias"));
					// Keeps the first tab, so a list of three selects index 0; an empty list
					// leaves it null.
					if (selected == null) {
						selected = tab;
					}
				}
				// Selects the first tab as if tapped; onClick ignores null, so an empty list
				// selects nothing.
				onClick(selected);
			}
		} catch (IOException e) {
			((BaseActivity) getContext()).showAlert(e);
		} catch (JSONException e) {
			((BaseActivity) getContext()).showAlert(e);
		}

	}

	/**
	 * Builds the label as text1 + count + text2; with count 5 the number 5 appears between the two
	 * resource strings.
	 */
	public void showSearchResult(int count) {
		if (tabContainer == null) {
			tabContainer = new LinearLayout(getContext());
			tabContainer.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
			tabContainer.setOrientation(LinearLayout.HORIZONTAL);
			addView(tabContainer);
		}
		for (TextView textView : tabs) {
			tabContainer.removeView(textView);
		}
		tabs.clear();
		selectedTextView = null;
		if (removeButton != null) {
			tabContainer.removeView(removeButton);
			removeButton = null;
		}
		
		TextView tab = new TextView(getContext());
		tabContainer.addView(tab, new FrameLayout.LayoutParams(200,FrameLayout.LayoutParams.FILL_PARENT));
		tab.setTextSize(20);
		tab.setSingleLine();
		tab.setEllipsize(TextUtils.TruncateAt.END);
		tab.setGravity(Gravity.CENTER);
		tabs.add(tab);
		// The tag is a String rather than a JSONObject, and no click listener is set, so taps on
		// this label never reach onClick.
		tab.setTag("");
		tab.setClickable(false);
		String text1 = Config.getInstance().getCurrentContext().getString(R.string.SEARCH_RESULT_TOTAL);
		String text2 = Config.getInstance().getCurrentContext().getString(R.string.ITEM);
		tab.setText(text1 + count + text2);
        tab.setTypeface(((BaseActivity)getContext()).getMSYHBoldFontTypeface());
        tab.setBackgroundResource(R.drawable.tab_background_shape);
        
        // Kept in removeButton so the next loadTabs or showSearchResult can take it out of the
        // container.
        removeButton = new ImageView(getContext());
        tabContainer.addView(removeButton, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
		removeButton.setImageResource(R.drawable.removeicon);
		removeButton.setClickable(true);
		removeButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				InteractionHandler.getInstance().clearSearch();
			}
		});
	}

	/**
	 * Also called directly from loadTabs with a possibly null view. The previously selected tab,
	 * unless it is the one tapped again, goes back to the regular font and no background.
	 */
	public void onClick(View v) {
		if (v != null) {
			TextView textView = (TextView) v;
			
			textView.setTypeface(((BaseActivity)getContext()).getMSYHBoldFontTypeface());
	        textView.setBackgroundResource(R.drawable.tab_background_shape);

			if (selectedTextView != null && selectedTextView != textView) {
				selectedTextView.setTypeface(((BaseActivity)getContext()).getMSYHFontTypeface());
		        selectedTextView.setBackgroundResource(0);

			}
			selectedTextView = textView;
			// Tabs built by loadTabs carry their JSON entry as the tag.
			JSONObject obj = (JSONObject) v.getTag();
			if (obj != null) {
				try {
					String id = obj.getString("id");
					String alias = obj.getString("alias");
					InteractionHandler.getInstance().tabSelected(id, alias);
				} catch (JSONException e) {
					((BaseActivity) getContext()).showAlert(e);
				}
			}
		}
	}
}
