/*
 * Static helpers that fetch thumbnail lists and drive the offline state of a grid of ThumbView
 * cells. While Connector reports a connection, the lists come from remote calls; otherwise they
 * come from Config's local tabs. Errors are shown as alerts by casting the given context, or the
 * container's context, to BaseActivity, so that context must be a BaseActivity. The grid helpers
 * expect every child of the container to be a LinearLayout row holding ThumbView cells, each
 * tagged with a JSONObject that has an "id". Download work goes through Utility's queue, and view
 * updates are sent back through Utility.post.
 */
package cn.com.alvevan.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.alvevan.BaseActivity;
import cn.com.alvevan.R;
import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.InvokeResult;
import cn.com.alvevan.core.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbsViewHelper {
	/**
	 * Returns a flat array of matches. Online, each server entry is a path array and only its last
	 * element is kept, so [[a,b],[c],[]] yields [b,c] and empty paths are dropped. Offline,
	 * Config.searchTab's result is returned unchanged. Returns null after any alert.
	 */
	public static JSONArray loadSearchThumbs(final Context context, final String text) {
		try {
			if (Connector.getInstance().isConnected()) {
				InvokeResult ret = Connector.getInstance().remoteInvoke("IPadPortalModule",
						"getNodesAndParent", new Object[] {text});
				if (ret != null && ret.isSucceed()) {
					JSONArray retResult =  (JSONArray) ret.getResult();
					JSONArray result = new JSONArray();
					// keep only the last node of each path returned
					for (int i = 0; i < retResult.length(); i++) {
						JSONArray subArray = retResult.getJSONArray(i);
						if (subArray.length() > 0)
							result.put(subArray.get(subArray.length() - 1));
					}
					return result;
				} else {
					String text1 = Config.getInstance().getCurrentContext()
							.getString(R.string.ERROR_TEXT);
					String text2 = Config.getInstance().getCurrentContext()
							.getString(R.string.EXECUTE_SEARCH_FAIL);
					((BaseActivity) context).showAlert(text1, text2);
				}
			} else {
				return Config.getInstance().searchTab(text);
			}

			// Reached only after an unsuccessful remote call has raised an alert.
			return null;
		} catch (IOException e) {
			((BaseActivity) context).showAlert(e);
			return null;
		} catch (JSONException e) {
			((BaseActivity) context).showAlert(e);
			return null;
		}
	}

	/**
	 * Returns the children of parentId: the server's getSubPages array when connected, otherwise
	 * Config.getTabs. Returns null whenever an alert was shown, so callers can treat null as
	 * "already reported".
	 */
	public static JSONArray loadThumbs(Context context, String parentId) {
		try {
			JSONArray result = null;
			if (Connector.getInstance().isConnected()) {
				InvokeResult ret = Connector.getInstance().remoteInvoke("IPadPortalModule",
						"getSubPages", new Object[] { parentId });

				if (ret != null && ret.isSucceed()) {
					result = (JSONArray) ret.getResult();
				} else {
					String text1 = Config.getInstance().getCurrentContext()
							.getString(R.string.ERROR_TEXT);
					String text2 = Config.getInstance().getCurrentContext()
							.getString(R.string.GET_SUB_PAGE_FAIL);
					((BaseActivity) context).showAlert(text1, text2);
					return null;
				}
			} else {
				result = Config.getInstance().getTabs(parentId);
			}
			return result;
		} catch (IOException e) {
			((BaseActivity) context).showAlert(e);
			return null;
		} catch (JSONException e) {
			((BaseActivity) context).showAlert(e);
			return null;
		}
	}

	/**
	 * Walks the rows in order and refreshes only the first ThumbView whose tagged id equals id, so
	 * a later duplicate id is never refreshed. A tag without "id" makes getString throw, which
	 * raises an alert and ends the whole scan.
	 */
	public static void refreshThumb(final Context context, LinearLayout thumbsContainer,
			final String id) {
		try {
			for (int i = 0; i < thumbsContainer.getChildCount(); i++) {
				LinearLayout linearLayout = (LinearLayout)thumbsContainer.getChildAt(i);
				for (int j = 0; j < linearLayout.getChildCount(); j++) {
					View view = linearLayout.getChildAt(j);
					if (view instanceof ThumbView) {
						final ThumbView thumbView = (ThumbView) view;

						if (((JSONObject) thumbView.getTag()).getString("id").equals(id)) {
							// The refresh runs later through Utility.post, and its own
							// JSONException is alerted inside the Runnable.
							Utility.post(new Runnable() {
								@Override
								public void run() {
									try {
										thumbView.refreshThumb();
									} catch (JSONException e) {
										((BaseActivity) context).showAlert(e);
									}
								}
							});

							return;
						}
					}
				}
			}
		} catch (JSONException e) {
			((BaseActivity) context).showAlert(e);
		}
	}

	/**
	 * Asks the server which pages under parentId are available offline and marks the matching
	 * thumbs OFFLINE_SELECTING. Thumbs that are not matched keep whatever offline state they
	 * already had; this method never clears a state.
	 */
	public static void setOffline(LinearLayout thumbsContainer, String parentId) {
		InvokeResult result = null;
		try {
			result = Connector.getInstance().remoteInvoke("OfflineModule",
					"checkPagesOffline", new Object[] { parentId });

			// fall back to IPadModule when the OfflineModule call fails
			if (result == null || !result.isSucceed())
				result = Connector.getInstance().remoteInvoke("IPadModule",
						"checkPagesOffline", new Object[] { parentId });
		} catch (IOException e) {
			((BaseActivity) thumbsContainer.getContext()).showAlert(e);
		} catch (JSONException e) {
			((BaseActivity) thumbsContainer.getContext()).showAlert(e);
		}

		// After an alerted error or two failed calls, result or its reply may still be null here.
		JSONObject pages = (result == null ? null : (JSONObject) result
				.getResult());

		for (int i = 0; i < thumbsContainer.getChildCount(); i++) {
			LinearLayout linearLayout = (LinearLayout)thumbsContainer.getChildAt(i);
			for (int j = 0; j < linearLayout.getChildCount(); j++) {
				View view = linearLayout.getChildAt(j);
				if (view instanceof ThumbView) {
					ThumbView thumbView = (ThumbView) view;

					// A thumb whose tag has no id is skipped silently, and the scan continues.
					try {
						JSONObject thumb = (JSONObject)thumbView.getTag();
						// Only ids mapped to true in the reply are marked; with no server answer no
						// thumb is.
						if (pages != null && pages.optBoolean(thumb.getString("id")))
							thumbView.setOffline(Constants.OFFLINE_SELECTING);
					} catch (JSONException e) {
					}
				}
			}
		}
	}

	/**
	 * Calls clearOffline on every ThumbView in every row.
	 */
	public static void clearOffline(LinearLayout thumbsContainer) {
		for (int i = 0; i < thumbsContainer.getChildCount(); i++) {
			LinearLayout linearLayout = (LinearLayout)thumbsContainer.getChildAt(i);
			for (int j = 0; j < linearLayout.getChildCount(); j++) {
				View view = linearLayout.getChildAt(j);
				if (view instanceof ThumbView) {
					ThumbView thumbView = (ThumbView) view;
					thumbView.clearOffline();
				}
			}
		}
	}

	/**
	 * Sets every ThumbView to OFFLINE_DOWNLOADING, but queues a downloadOffline task only for the
	 * selected ones. All thumbs are collected in the list so that the final task can return each
	 * of them, downloaded or not, to OFFLINE_NO.
	 */
	public static void downloadOfflines(LinearLayout thumbsContainer) {
		final List<ThumbView> thumbViews = new ArrayList<ThumbView>();

		for (int i = 0; i < thumbsContainer.getChildCount(); i++) {
			LinearLayout linearLayout = (LinearLayout)thumbsContainer.getChildAt(i);
			for (int j = 0; j < linearLayout.getChildCount(); j++) {
				View view = linearLayout.getChildAt(j);
				if (view instanceof ThumbView) {
					final ThumbView thumbView = (ThumbView) view;
					thumbViews.add(thumbView);
					thumbView.setOffline(Constants.OFFLINE_DOWNLOADING);
					if (thumbView.isSelected()) {
						Utility.queueExecute(new Callable<Boolean>() {
							@Override
							public Boolean call() throws Exception {
								thumbView.downloadOffline();
								return true;
							}
						});
					}
				}
			}
		}

		// queued last, so it runs after all downloads above; the views are reset on the UI
		// thread, after the downloads' own posted updates
		Utility.queueExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Utility.post(new Runnable() {
					@Override
					public void run() {
						for (ThumbView thumb : thumbViews)
							thumb.setOffline(Constants.OFFLINE_NO);
					}
				});
				return true;
			}
		});
	}
}
