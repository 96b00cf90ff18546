/*
 * Portrait home screen that browses the server's page tree in a ListView. listCatalog turns a
 * folder's children, or the cached tabs when offline, into the row maps of dataList. A folder
 * click pushes the current rows onto dataStackList, and the back key pops them, restoring the
 * folder id and title from row 0. menu_offline moves the state from normal to selection, swapping
 * in a checkbox adapter built from the server's downloadable pages. A second press queues one
 * download per checked row, then a task that relists the folder and resets the state.
 * deleteOfflinePage removes one page's offline files.
 */
package cn.com.alvevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.InvokeResult;
import cn.com.alvevan.core.Utility;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainViewPortraitActivity extends BaseActivity implements
		AdapterView.OnItemClickListener
{
	// 0: normal, 1: choosing pages for offline use, 2: downloading
	private int offline;

	ListView catalogList = null;
	/**
	 * Folder currently listed. onResume, back during selection and the post-download task relist
	 * it, and createCheckboxAdapter sends it to the server.
	 */
	private String lastFolderId = "";
	/**
	 * Rows of the current folder. Every map has id, alias, offline, icon and folder, and row 0
	 * also has parentid and parenttitle. Selection adds canOffline, and the download step reads
	 * checked.
	 */
	ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Earlier folders' row lists: each folder click pushes one and each back key press pops one,
	 * so its size is the number of levels below the first listing.
	 */
	ArrayList<ArrayList<HashMap<String, Object>>> dataStackList = new ArrayList<ArrayList<HashMap<String, Object>>>();

	@Override
	public void onCreate(final Bundle iSavedInstanceState)
	{
		// Same start as the landscape screen, but pinned to sensor portrait. The list is not
		// filled here: onResume lists lastFolderId after create.
		Config.getInstance().setOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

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
		String screenOrientationStr = prefs.getString("screenOrientation",
				Config.getInstance().getDefaultOrientation());
		if (!screenOrientationStr.equals("SENSOR"))
		{
			this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		}

		super.onCreate(iSavedInstanceState);
		this.setContentView(R.layout.mainviewportrait);
		catalogList = (ListView) this.findViewById(R.id.catalog);
		catalogList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume()
	{
		Config.getInstance().setOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		super.onResume();

		MobclickAgent.onResume(this);
		// The client type sent here is "iphone"; as on the landscape screen, I/O and JSON errors
		// from this call are dropped.
		if (Connector.getInstance().isConnected())
			try
			{
				Connector.getInstance().remoteInvoke("IPadPortalModule",
						"setClientType", new Object[] { "iphone" });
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
				Config.getInstance().setCurrentContext(
						MainViewPortraitActivity.this);
				String CAN_NOT_CONNECT_SERVER_TEXT = Config.getInstance()
						.getCurrentContext().getString(
								R.string.CAN_NOT_CONNECT_SERVER_TEXT);
				Toast
						.makeText(this, CAN_NOT_CONNECT_SERVER_TEXT,
								Toast.LENGTH_LONG).show();
			}
		}
		// The list is rebuilt on every resume without pushing onto the stack, so returning from a
		// page refreshes the current folder in place; a selection keeps its checkbox list.
		if (offline != Constants.OFFLINE_SELECTING)
			listCatalog(this.lastFolderId, false);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		MobclickAgent.onPause(this);
	}

	/**
	 * Shows the children of iFolderId. If true, the current rows are pushed for back navigation;
	 * if false, they are replaced. On a network or parse error it alerts and returns before
	 * touching the list or stack; an entry lacking a field alerts and leaves the rows before it.
	 * When offline, the cached tabs are used instead.
	 */
	private void listCatalog(String iFolderId,
			boolean iCurrentDataListNeedPushedIntoStack)
	{
		JSONArray subPages = null;
		try
		{
			// When not connected, subPages stays null, and that null later selects Config's cached
			// tabs.
			if (Connector.getInstance().isConnected())
			{
				subPages = Connector.getInstance().getSubPages(iFolderId, false);
			}

		}
		catch (IOException e)
		{
			Log.e("Smartbi", e.getMessage() + "");
			String CONNECT_SERVER_FAIL_TEXT = Config.getInstance()
					.getCurrentContext().getString(
							R.string.CONNECT_SERVER_FAIL_TEXT);
			showAlert(CONNECT_SERVER_FAIL_TEXT, e.getMessage());
			return;
		}
		catch (JSONException e)
		{
			Log.e("Smartbi", e.getMessage() + "");
			String RETURN_VALUE_ERROR_TEXT = Config.getInstance()
					.getCurrentContext().getString(
							R.string.RETURN_VALUE_ERROR_TEXT);
			showAlert(RETURN_VALUE_ERROR_TEXT, e.getMessage());
			return;
		}

		// Pushing keeps the old list object on the stack and starts a new one, so the pushed rows
		// stay intact; the replace path clears the current list in place.
		if (iCurrentDataListNeedPushedIntoStack)
		{
			this.dataStackList.add(this.dataList);
			this.dataList = new ArrayList<HashMap<String, Object>>();
		}
		else
		{
			this.dataList.clear();
		}
		// Reached only after a successful fetch, so a failed fetch keeps lastFolderId on the
		// folder still on screen.
		this.lastFolderId = iFolderId;

		if (subPages == null)
			subPages = Config.getInstance().getTabs(iFolderId);
		try
		{
			for (int i = 0; i < subPages.length(); i++)
			{
				JSONObject pageInfo = (JSONObject) subPages.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", pageInfo.getString("id"));
				map.put("alias", pageInfo.getString("alias"));
				// Row 0 stores the listed folder's own id and the title on screen, which
				// onItemClick has already set to that folder's alias. Example: open folder A, then
				// B. B's row 0 holds B and B's title, and back pops A's rows, whose row 0 restores
				// id A and A's title.
				if (i == 0)
				{
					map.put("parentid", iFolderId);
					map.put("parenttitle", ((TextView) this
							.findViewById(R.id.catalogtitle)).getText());
				}
				// A page counts as offline when offline/<id> exists under Utility.getFilesDir().
				map.put("offline", new File(Utility.getFilesDir(), "offline/"
						+ pageInfo.getString("id")).exists());
				if (pageInfo.getBoolean("hasChild"))
				{
					map.put("icon", R.drawable.folder);
					// folder holds the strings "true" and "false", not booleans; onItemClick tests
					// it with "true".equals.
					map.put("folder", "true");
				}
				else
				{
					map.put("icon", R.drawable.page);
					map.put("folder", "false");
				}
				this.dataList.add(map);
			}
		}
		catch (JSONException e)
		{
			Log.e("Smartbi", e.getMessage() + "");
			String RETURN_VALUE_ERROR_TEXT = Config.getInstance()
					.getCurrentContext().getString(
							R.string.RETURN_VALUE_ERROR_TEXT);
			showAlert(RETURN_VALUE_ERROR_TEXT, e.getMessage());
		}
		// Always the plain adapter, so any relisting also ends checkbox display.
		catalogList.setAdapter(createAdapter());
	}

	/**
	 * Asks the server which rows can be downloaded, trying OfflineModule and then IPadModule. A
	 * null result object marks no row downloadable. A missing key reads as false. On an I/O or
	 * JSON error it returns to state 0 with the plain adapter.
	 */
	private OfflineListAdapter createCheckboxAdapter()
	{
		try
		{
			InvokeResult invokeResult = Connector.getInstance().remoteInvoke(
					"OfflineModule", "checkPagesOffline",
					new Object[] { lastFolderId });
			if (invokeResult == null || !invokeResult.isSucceed())
				invokeResult = Connector.getInstance()
						.remoteInvoke("IPadModule", "checkPagesOffline",
								new Object[] { lastFolderId });
			JSONObject offlineResult = (JSONObject) invokeResult.getResult();
			// Each row's canOffline is looked up by its id. Example: a result of {"p1":true} marks
			// only the row whose id is p1, and rows absent from the result get false.
			for (HashMap<String, Object> map : this.dataList)
				map.put("canOffline", offlineResult != null
						&& offlineResult.optBoolean((String) map.get("id")));
			// On success offline stays at OFFLINE_SELECTING, which the caller set before calling.
			return new OfflineListAdapter(this, dataList, true);
		}
		catch (IOException e)
		{
			offline = Constants.OFFLINE_NO;
			showAlert(e);
		}
		catch (JSONException e)
		{
			offline = Constants.OFFLINE_NO;
			showAlert(e);
		}
		return createAdapter();
	}

	/**
	 * Plain adapter over dataList, used for normal browsing and whenever selection or download
	 * ends.
	 */
	private OfflineListAdapter createAdapter()
	{
		return new OfflineListAdapter(this, dataList, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Rows are not opened during selection, where they act as checkboxes. The adapter's item
		// id is used directly as the index into dataList, and out-of-range ids are dropped.
		if (offline == Constants.OFFLINE_SELECTING || id >= dataList.size())
		{
			return;
		}
		HashMap<String, Object> map = dataList
				.get((int) id);
		if ("true".equals(map.get("folder")))
		{
			TextView titleTextView = (TextView) this
					.findViewById(R.id.catalogtitle);
			titleTextView.setText((String) map.get("alias"));
			listCatalog((String) map.get("id"), true);
		}
		else
		{
			// A page opens without a connection only if its offline flag is true. That flag is set
			// at listing time and refreshed after each download. Opening passes id and alias to
			// WebViewActivity as extras.
			if (!Connector.getInstance().isConnected()
					&& !(Boolean) map.get("offline"))
			{
				String OFFLINE_STATE_CAN_NOT_OPEN = Config.getInstance()
						.getCurrentContext().getString(
								R.string.MUST_CONNECT_SERVER_CAN_OPEN_THIS_PAGE);
				Toast.makeText(this, OFFLINE_STATE_CAN_NOT_OPEN,
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("id", (String) map.get("id"));
				intent.putExtra("alias", (String) map.get("alias"));
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While downloading every key, back included, is consumed with a toast, so the screen
		// cannot be left or navigated mid-download.
		if (offline == Constants.OFFLINE_DOWNLOADING)
		{
			String DOWNLOADING_TEXT = Config.getInstance().getCurrentContext()
					.getString(R.string.DOWNLOADING_TEXT);
			Toast.makeText(this, DOWNLOADING_TEXT, Toast.LENGTH_SHORT).show();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (offline == Constants.OFFLINE_SELECTING)
			{
				// Relisting in place drops the checkbox adapter before the state returns to
				// normal.
				listCatalog(lastFolderId, false);
				offline = Constants.OFFLINE_NO;
				return true;
			}

			if (dataStackList.size() > 0)
			{
				// The popped rows are shown again without a server fetch, so their offline flags
				// are as they were when that list was built.
				dataList = dataStackList.remove(dataStackList.size() - 1);
				this.lastFolderId = (String) dataList.get(0).get("parentid");
				String parentTitle = (String) dataList.get(0).get("parenttitle");
				TextView titleTextView = (TextView) this
						.findViewById(R.id.catalogtitle);
				titleTextView.setText(parentTitle);
				catalogList.setAdapter(createAdapter());
				return true;
			}
			else
			{
				// At the top level back asks to exit. Yes closes the Connector and finishes with
				// RESULT_OK, and the key is consumed either way.
				String YES_TEXT = Config.getInstance().getCurrentContext()
						.getString(R.string.YES_TEXT);
				String NO_TEXT = Config.getInstance().getCurrentContext()
						.getString(R.string.NO_TEXT);
				String PLEASE_CONFIRM_TEXT = Config.getInstance()
						.getCurrentContext().getString(
								R.string.PLEASE_CONFIRM_TEXT);
				String SURE_EXIT_TEXT = Config.getInstance()
						.getCurrentContext()
						.getString(R.string.SURE_EXIT_TEXT);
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
										Connector.getInstance().close();
										MainViewPortraitActivity.this
												.setResult(Activity.RESULT_OK);
										MainViewPortraitActivity.this.finish();
									}
								}).setNegativeButton(NO_TEXT,
								new DialogInterface.OnClickListener()
								{

									public void onClick(
											DialogInterface dialog, int id)
									{
										dialog.cancel();
									}
								}).show();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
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
	public boolean onOptionsItemSelected(final MenuItem iItem)
	{
		// While downloading every item is consumed here, before the base class sees it.
		if (offline == Constants.OFFLINE_DOWNLOADING)
			return true;

		if(super.onOptionsItemSelected(iItem))
		{
			return true;
		}

		switch (iItem.getItemId())
		{
		case R.id.menu_offline:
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
				if (offline == Constants.OFFLINE_NO)
				{
					// The state is set before the server call so that a failure inside
					// createCheckboxAdapter can set it back to normal.
					offline = Constants.OFFLINE_SELECTING;
					catalogList.setAdapter(createCheckboxAdapter());
				}
				else
				{
					offline = Constants.OFFLINE_DOWNLOADING;
					final OfflineListAdapter adapter = (OfflineListAdapter) catalogList
							.getAdapter();
					// The adapter switches to its downloading display before the per-row tasks are
					// queued.
					adapter.setDownloading(catalogList);
					for (int i = 0; i < dataList.size(); i++)
					{
						HashMap<String, Object> map = dataList.get(i);
						Boolean checked = (Boolean) map.get("checked");
						// This compares references. It matches Boolean.TRUE, which autoboxed true
						// and Boolean.valueOf(true) give, but not a Boolean made by new
						// Boolean(true).
						if (checked == Boolean.TRUE)
						{
							final int index = i;
							// row is the dataList map itself, so the put of offline inside the
							// task updates the list row directly.
							final HashMap<String, Object> row = map;
							final String id = (String) map.get("id");
							Utility.queueExecute(new Callable<Boolean>()
							{
								@Override
								public Boolean call() throws Exception
								{
									// Row updates are posted to the UI thread. getChildAt takes
									// the index among the rows on screen, and a row scrolled off
									// screen has no view.
									Utility.post(new Runnable()
									{
										@Override
										public void run()
										{
											adapter
													.setItemDownloading(catalogList
															.getChildAt(index - catalogList.getFirstVisiblePosition()));
											catalogList.invalidate();
										}
									});

									// The download itself runs inside the queued task, between the
									// two posted updates. Afterwards the row's offline flag is
									// recomputed from whether offline/<id> now exists, and the
									// adapter gets that result.
									Utility.downloadPage(
											MainViewPortraitActivity.this, id);

									Utility.post(new Runnable()
									{
										@Override
										public void run()
										{
											OfflineListAdapter adapter = (OfflineListAdapter) catalogList
													.getAdapter();
											boolean offline = new File(
													Utility.getFilesDir(), "offline/"
															+ id).exists();
											row.put("offline", offline);
											adapter
													.removeItemDownloading(
															catalogList
																	.getChildAt(index - catalogList.getFirstVisiblePosition()),
															offline);
											catalogList.invalidate();
										}
									});

									return Boolean.TRUE;
								}
							});
							// checked is cleared at once on this thread, so rows start unchecked
							// next time; the queued task keeps its own references to row and id.
							row.remove("checked");
						}
					}
					// The list stays disabled until the last queued task relists the folder, sets
					// the state to normal and enables it again.
					catalogList.setEnabled(false);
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
									listCatalog(lastFolderId, false);
									offline = Constants.OFFLINE_NO;
									catalogList.setEnabled(true);
								}
							});

							return Boolean.TRUE;
						}
					});
				}
			}
			return true;
		default:
			return false;
		}
	}

	protected void setMenuBackground()
	{
		// Only the icon menu item view is created here, then given a black background in a posted
		// runnable. Every other name, and any creation failure, returns null so the inflater
		// builds the view itself. LayoutInflater accepts setFactory only once, so a second call on
		// the same inflater throws.
		getLayoutInflater().setFactory(new LayoutInflater.Factory()
		{
			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs)
			{
				if (name
						.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView"))
				{
					try
					{
						final View view = getLayoutInflater().createView(name, null, attrs);
						new Handler().post(new Runnable()
						{
							public void run()
							{
								view.setBackgroundResource(R.color.black);
							}
						});
						return view;
					}
					catch (InflateException e)
					{
					}
					catch (ClassNotFoundException e)
					{
					}
				}
				return null;
			}
		});
	}

	/**
	 * Deletes depth first: each child, recursing into directories, then dir itself. A failure does
	 * not stop it, and the result is false if any delete failed. Example: one undeletable file
	 * gives false, and dir.delete then fails too because dir is not empty.
	 */
	private boolean deleteDir(File dir)
	{
		boolean result = true;
		File[] files = dir.listFiles();
		for (File file : files)
		{
			if (file.isDirectory())
				result &= deleteDir(file);
			else
			{
				if (!file.delete())
				{
					result = false;
				}
			}
		}
		result &= dir.delete();
		return result;
	}

	/**
	 * Removes offline/<id> under Utility.getFilesDir() if it exists and shows a long toast if any
	 * part fails. No row's offline flag changes until the next listCatalog recomputes it.
	 */
	public void deleteOfflinePage(String id)
	{
		File pageFile = new File(Utility.getFilesDir(), "offline/" + id);
		if (pageFile.exists())
			if (!deleteDir(pageFile))
			{
				String DELETE_FAIL_TEXT = Config.getInstance()
						.getCurrentContext().getString(R.string.DELETE_FAIL_TEXT);
				Toast.makeText(this, DELETE_FAIL_TEXT, Toast.LENGTH_LONG)
						.show();
			}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Same rule as the landscape screen: ignored during a download, and it finishes with
		// CODE_EXIT_RESTART only when requestedOrientation is SCREEN_ORIENTATION_SENSOR, which
		// onCreate never assigns.
		if (offline == Constants.OFFLINE_DOWNLOADING)
			return;
		if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
		{
			this.setResult(Constants.CODE_EXIT_RESTART);
			this.finish();
		}
	}
}
