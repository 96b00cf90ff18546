/*
 * Landscape home screen: it greets the user, wires the search, refresh and home image views to one
 * click handler, and fills the tabs and favorites views. onCreate queues a background tab cache
 * when connected. It also applies the stored orientation preference and registers the activity
 * with InteractionHandler. The private offline field is a three-state machine that only
 * menu_offline advances: the first press starts page selection on ThumbsView, and the second
 * starts its download. onBackPressed, onClick, onPrepareOptionsMenu and onConfigurationChanged all
 * branch on that state. Leaving goes through a confirm dialog that closes the Connector and
 * finishes with RESULT_OK.
 */
package cn.com.alvevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.InteractionHandler;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.views.FavoritesView;
import cn.com.alvevan.views.TabsView;
import cn.com.alvevan.views.ThumbsView;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One listener serves the search, refresh and home views; onClick tells them apart by comparing
 * the view reference with the fields below.
 */
public class MainViewActivity extends BaseActivity implements View.OnClickListener
{
	// 0: normal, 1: choosing pages for offline use, 2: downloading
	private int offline;
	/**
	 * Kept as fields only so onClick can match the clicked view by identity.
	 */
	private ImageView searchButton;
	private ImageView refreshButton;
	private ImageView homeButton;

	@Override
	public void onCreate(final Bundle iSavedInstanceState)
	{
		// Config gets the landscape orientation on both create and resume, so it holds this
		// screen's orientation whenever this activity is in front.
		Config.getInstance().setOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// The queued cache runs only when connected; the value queueExecute returns is not used,
		// so this create step does not wait for it.
		if (Connector.getInstance().isConnected())
		{
			Utility.queueExecute(new Callable<Boolean>()
			{
				@Override
				public Boolean call() throws Exception
				{
					Connector.getInstance().cacheTabs();
					return true;
				}
			});
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Any stored value other than "SENSOR", including Config's default when the key is unset,
		// pins the screen to sensor landscape. "SENSOR" leaves requestedOrientation untouched, and
		// onConfigurationChanged later checks it.
		String screenOrientationStr = prefs.getString("screenOrientation",
				Config.getInstance().getDefaultOrientation());
		if (!screenOrientationStr.equals("SENSOR"))
		{
			this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}

		super.onCreate(iSavedInstanceState);
		// showSearch and openPortal, used below for search and home, are reached through this same
		// InteractionHandler singleton.
		InteractionHandler.getInstance().setMainViewActivity(this);
		this.setContentView(R.layout.mainview);
		TextView helloTextView = (TextView) this
				.findViewById(R.id.helloTextView);
		helloTextView.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.LEFT);
		helloTextView.setTypeface(this.getMSYHFontTypeface());
		helloTextView.setTextSize(18);
		// With no alias setText gets null; otherwise the greeting is the HELLO_TEXT string, then
		// the alias, then one trailing space.
		String userName = Config.getInstance().getUserAlias();
		if (userName != null)
		{
			String HELLO_TEXT = Config.getInstance().getCurrentContext()
					.getString(R.string.HELLO_TEXT);
			userName = HELLO_TEXT + userName + " ";
		}
		helloTextView.setText(userName);

		searchButton = (ImageView) this.findViewById(R.id.imageButtonSearch);
		searchButton.setClickable(true);
		searchButton.setOnClickListener(this);
		refreshButton = (ImageView) this.findViewById(R.id.imageButtonRefresh);
		refreshButton.setClickable(true);
		refreshButton.setOnClickListener(this);
		homeButton = (ImageView) this.findViewById(R.id.imageButtonHome);
		homeButton.setClickable(true);
		homeButton.setOnClickListener(this);
		
		// The home view stays clickable, but a GONE view gets no clicks, so the showHomeButton
		// preference set to false fully disables home; the default is shown.
		boolean setHome = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showHomeButton",true);
		if(!setHome)
		{
			homeButton.setVisibility(View.GONE);
		}

		LinearLayout mainViewRoot = (LinearLayout) this
				.findViewById(R.id.mainViewRoot);
		mainViewRoot.setBackgroundResource(R.drawable.mainview_background);

		final TabsView tabsView = (TabsView) this.findViewById(R.id.tabsView);
		tabsView.loadTabs();

		final FavoritesView favoritesView = (FavoritesView) this
				.findViewById(R.id.favoritesView);
		favoritesView.loadFavorites();

		EditText input = (EditText) this.findViewById(R.id.searchTextInput);
		input
				.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView iView, int iActionId,
							KeyEvent iEvent)
					{
						if (iActionId == EditorInfo.IME_ACTION_SEARCH)
						{
							String keyWords = iView.getText().toString();
							if (!"".equals(keyWords))
							{
								InteractionHandler.getInstance().showSearch(
										keyWords);
							}
						}
						// Returning false leaves the action unconsumed, so the editor's own
						// handling of the search action still runs after the search starts.
						return false;
					}
				});
	}

	@Override
	protected void onResume()
	{
		Config.getInstance().setOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		super.onResume();		
		MobclickAgent.onResume(this);
		// When connected, the server is told this client is the "ipad" type (the portrait screen
		// sends "iphone"), and I/O or JSON errors are dropped. When not connected, non-demo mode
		// shows a long toast instead.
		if (Connector.getInstance().isConnected())
			try
			{
				Connector.getInstance().remoteInvoke("IPadPortalModule",
						"setClientType", new Object[] { "ipad" });
			}
			catch (IOException e)
			{
			}
			catch (JSONException e)
			{
			}
		else
		{
			if (!Config.getInstance().isDemo())
			{
				// Config's current context is pointed at this activity before the string is read
				// through it.
				Config.getInstance().setCurrentContext(MainViewActivity.this);
				String CAN_NOT_CONNECT_SERVER_TEXT = Config.getInstance()
						.getCurrentContext().getString(
								R.string.CAN_NOT_CONNECT_SERVER_TEXT);
				Toast
						.makeText(this, CAN_NOT_CONNECT_SERVER_TEXT,
								Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu iMenu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.mainview, iMenu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu iMenu)
	{
		// The menu is rebuilt each time it opens. Normal state gets the main menu and selection
		// gets the offline menu. Downloading returns false, which keeps the menu from showing at
		// all.
		iMenu.clear();
		if (offline == Constants.OFFLINE_NO)
			this.getMenuInflater().inflate(R.menu.mainview, iMenu);
		else if (offline == Constants.OFFLINE_SELECTING)
			this.getMenuInflater().inflate(R.menu.mainview_offline, iMenu);
		else
			return false;

		return super.onPrepareOptionsMenu(iMenu);
	}

	@Override
	public void onBackPressed()
	{
		// Back is handled in priority order: while downloading it only toasts, and in selection it
		// returns to normal and clears ThumbsView's marks. Otherwise an open favorites remove
		// button is hidden first, and only then is exit confirmed.
		if (offline == Constants.OFFLINE_DOWNLOADING)
		{
			String DOWNLOADING_TEXT = Config.getInstance().getCurrentContext()
					.getString(R.string.DOWNLOADING_TEXT);
			Toast.makeText(this, DOWNLOADING_TEXT, Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (offline == Constants.OFFLINE_SELECTING)
			{
				offline = Constants.OFFLINE_NO;
				final ThumbsView myThumbsView = (ThumbsView) this
						.findViewById(R.id.thumbsView);
				myThumbsView.clearOffline();
			}
			else
			{
				final FavoritesView favoritesView = (FavoritesView) this
						.findViewById(R.id.favoritesView);
				if (favoritesView.isRemoveButtonShowing())
					favoritesView.clearRemoveButton();
				else
				{
					String YES_TEXT = Config.getInstance().getCurrentContext()
							.getString(R.string.YES_TEXT);
					String NO_TEXT = Config.getInstance().getCurrentContext()
							.getString(R.string.NO_TEXT);
					String PLEASE_CONFIRM_TEXT = Config.getInstance()
							.getCurrentContext().getString(
									R.string.PLEASE_CONFIRM_TEXT);
					String SURE_EXIT_TEXT = Config.getInstance()
							.getCurrentContext().getString(
									R.string.SURE_EXIT_TEXT);
					new AlertDialog.Builder(this).setIcon(
							android.R.drawable.ic_dialog_info).setTitle(
							PLEASE_CONFIRM_TEXT).setMessage(SURE_EXIT_TEXT)
							.setPositiveButton(YES_TEXT,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int whichButton)
										{
											// Yes closes the Connector before finishing, and the
											// RESULT_OK result tells the starting activity this
											// was a normal exit, not CODE_EXIT_RESTART.
											Connector.getInstance().close();
											MainViewActivity.this
													.setResult(Activity.RESULT_OK);
											MainViewActivity.this.finish();
										}
									})
							.setNegativeButton(NO_TEXT,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
									}).show();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem iItem)
	{
		boolean result = false;
		// The base class gets the item first; menu_offline is handled here only when it declines.
		result = super.onOptionsItemSelected(iItem);
		if (result)
			return result;

		switch (iItem.getItemId())
		{
		case R.id.menu_offline:

			// Offline work needs a connection; without one the toast is shown and the state does
			// not change.
			if (!Connector.getInstance().isConnected())
			{
				String OFFLINE_STATE_CAN_NOT_DOWNLOAD = Config.getInstance()
						.getCurrentContext().getString(
								R.string.OFFLINE_STATE_CAN_NOT_DOWNLOAD);
				Toast.makeText(this, OFFLINE_STATE_CAN_NOT_DOWNLOAD,
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Second press, from selection: the state becomes downloading and ThumbsView
				// starts the download. The return to OFFLINE_NO is set by a queued task through
				// two nested Utility.post calls, not directly in that task.
				if (offline == Constants.OFFLINE_SELECTING)
				{
					offline = Constants.OFFLINE_DOWNLOADING;
					final ThumbsView myThumbsView = (ThumbsView) this
							.findViewById(R.id.thumbsView);
					myThumbsView.downloadOfflines();
					Utility.queueExecute(new Callable<Boolean>()
					{
						@Override
						public Boolean call() throws Exception
						{
							Utility.post(new Runnable()
							{
								@Override
								public void run()
								{
									Utility.post(new Runnable()
									{
										@Override
										public void run()
										{
											offline = Constants.OFFLINE_NO;
										}
									});
								}
							});

							return Boolean.TRUE;
						}
					});

				}
				else
				{
					// Any state other than selection enters selection here, and ThumbsView
					// switches to picking pages.
					offline = Constants.OFFLINE_SELECTING;
					final ThumbsView myThumbsView = (ThumbsView) this
							.findViewById(R.id.thumbsView);
					myThumbsView.setOffline();
				}
			}
			return true;

		default:
			return false;
		}
	}

	@Override
	public void onClick(final View iView)
	{
		// Null views and every click during a download are dropped, so refresh, search and home
		// all wait until offline leaves OFFLINE_DOWNLOADING.
		if (iView == null || offline == Constants.OFFLINE_DOWNLOADING)
			return;

		if (iView == this.refreshButton)
		{
			// Refresh redraws the tabs from whatever loadTabs reads now and scrolls to the
			// top-left; the cacheTabs call comes afterwards in the background, so this redraw does
			// not wait for it.
			TabsView tabsView = (TabsView) this.findViewById(R.id.tabsView);
			tabsView.loadTabs();
			tabsView.scrollTo(0, 0);
			// Tabs and icons are cached in the background, as onCreate does, so a slow network
			// does not block the UI thread; only when connected, and icons only when the
			// preference, true by default, allows it.
			if (Connector.getInstance().isConnected())
			{
				Utility.queueExecute(new Callable<Boolean>()
				{
					@Override
					public Boolean call()
					{
						try
						{
							final JSONArray tabs = Connector.getInstance().cacheTabs();
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(MainViewActivity.this);
							boolean showSecLayerInThrLayer = prefs
									.getBoolean("showSecLayerInThrLayer", true);

							if (showSecLayerInThrLayer)
								Config.getInstance().cacheIcons(tabs);
						}
						catch (IOException e)
						{
							// Both failure kinds are only logged under the "Smartbi" tag, and the
							// task still returns true.
							Log.e("Smartbi", e.getClass() + (":" + e.getMessage()));
						}
						catch (JSONException e)
						{
							Log.e("Smartbi", e.getClass() + (":" + e.getMessage()));
						}
						return true;
					}
				});
			}
		}
		else if (iView == searchButton)
		{
			EditText searchTextInput = (EditText) this
					.findViewById(R.id.searchTextInput);
			String keyWords = searchTextInput.getText().toString();
			// Empty text does nothing. A search hides the soft keyboard using the window token of
			// the currently focused view.
			if (!"".equals(keyWords))
			{
				InteractionHandler.getInstance().showSearch(keyWords);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		else if (iView == homeButton)
		{
			// Home opens the configured first page as a portal titled "首页"; a null or empty id
			// makes it do nothing.
			String pageId = Config.getInstance().getFirstPageId();
			if(pageId == null || "".equals(pageId))
			{
				return;
			}
			InteractionHandler.getInstance().openPortal(pageId, "首页");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)  {
		super.onConfigurationChanged(newConfig);
		
		// Configuration changes are ignored during a download. onCreate only assigns sensor
		// landscape, so the restart path below runs only when requestedOrientation still holds
		// SCREEN_ORIENTATION_SENSOR. In that case it finishes with CODE_EXIT_RESTART as the
		// result.
		if(offline == Constants.OFFLINE_DOWNLOADING)
			return;
		if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) 
		{
			this.setResult(Constants.CODE_EXIT_RESTART);
			this.finish();		
		}
			
	}

	/**
	 * Read-only view of the state; the field is assigned only inside this class.
	 */
	public int getOffline()
	{
		return offline;
	}
}
