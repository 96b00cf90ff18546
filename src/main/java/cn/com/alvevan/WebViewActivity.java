/*
 * Hosts a portal report page in a WebView and bridges it to native features. onCreate fixes the
 * orientation and resolves the page, switching to the first sub-page when it has children. It then
 * calls openPortalPage, which wires up the bridge, cookies and clients and loads a local shell
 * page, leaving the target address in fields that the JsUtil getters return. Page script calls
 * back through JsUtil, exposed as util and localUtil, and through console messages prefixed
 * invokemethod:. Those messages feed the shared resourcesIdList and resourcesParamsInfoList
 * stacks, and onBackPressed uses them to choose between WebView history, the page's doBack and
 * doClosePage.
 */
package cn.com.alvevan;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.com.alvevan.core.AIUtility;
import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.InteractionHandler;
import cn.com.alvevan.core.InvokeResult;
import cn.com.alvevan.core.Lanczos;
import cn.com.alvevan.core.ShareUtility;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.thirdpart.tools.AndroidBug5497Workaround;
import cn.com.alvevan.views.HandWriteView;
import cn.com.alvevan.views.TabScrollView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.FileEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "ServiceCast"})
public class WebViewActivity extends BaseActivity {

	// Overlay for drawing on a snapshot of the page; it is looked up in doDraw, so it stays null
	// until the first drawing starts.
	private HandWriteView handWriteView;

	// Whole content view, captured once in onCreate; snapshots for drawing, sharing and thumbnails
	// are taken from it, and onBackPressed reinstalls it when drawing ends.
	private View rootView;

	private boolean showBackButton;

	// Id of the page last passed to openPortalPage; offline download, offline removal and
	// favourites act on it.
	private String currentPageId;

	// Registered only when landscape is allowed, which is why onDestroy unregisters it only when
	// non-null.
	private ContentObserver contentObserver;

	// Most recently scheduled delayed action; each close or download replaces it.
	private TimerTask task;

	private String spreadsheetRefreshParams;

	private String paramsInfo;

	// True when the current page was opened from the cached offline copy instead of the server;
	// doBack then prefers cached copies of earlier pages.
	private boolean offline;

	private String pageUrl;

	private String pageAlias;

	private String pageType;

	// Set by doOnline so that the onOpenQuery_ report caused by reopening the same page online is
	// not pushed onto the back stack a second time; it is cleared when that report arrives.
	private boolean changeOnline = false;

	private boolean downloading = false;

	// True while the drawing overlay is shown; back, close and send behave differently while it is
	// set.
	private boolean handwriting;

	private boolean handwritingMenu;

	// Stack of resource ids the page has opened, one entry per onOpenQuery_ console report; it is
	// synchronized because bridge calls run off the UI thread while console callbacks and back
	// handling run on it.
	private List<String> resourcesIdList = Collections.synchronizedList(new ArrayList<String>());

	// Parallel to resourcesIdList: index i holds the paramsInfo for resource i, or null until
	// onSetParamsInfo_ supplies one, and the two lists are pushed and popped together.
	private List<String> resourcesParamsInfoList = Collections.synchronizedList(new ArrayList<String>());

	// Bridge object exposed to page script; its methods are called on a WebView background thread,
	// not the UI thread.
	public class JsUtil {

		@JavascriptInterface
		public void toast(final String message) {
			// Posted through Utility.post because bridge calls arrive off the UI thread.
			Utility.post(new Runnable() {
				public void run() {
					Toast.makeText(WebViewActivity.this, message, Toast.LENGTH_LONG).show();
				}
			});
		}

		// 插件的js调用void callPlugin(String json)
		@JavascriptInterface
		public String callPlugin(String json) {
			// Returns an empty string when no plugin is configured.
			String result = "";
			if (Config.getInstance().getPlugin() != null) {
				result = Config.getInstance().getPlugin().jsCallOnWebView(json);
			}
			return result;
		}

		@JavascriptInterface
		public boolean isSpreadsheet() {
			return Connector.getInstance().isSpreadsheetVersion();
		}

		@JavascriptInterface
		public boolean hasShareFunc() {
			String funcName = "BROWSE_MOBILESIDE_SHARE";
			// Sharing is offered only if the current user may use the BROWSE_MOBILESIDE_SHARE
			// function.
			boolean accessible = Connector.getInstance().isCurUserFuncTypeAccessible(funcName);
			return accessible;
		}

		// js远程调用用method的参数
		@JavascriptInterface
		public void setSessionAttribute(String key, String value) {
			remoteInvoke("CommonService", "setSessionAttribute", new String[] { key, value });
		}

		@JavascriptInterface
		public String remoteInvoke(String service, String method, String[] params) {
			// When connected, returns the server's raw JSON reply. Otherwise it builds a reply of
			// the form {retCode: 0, result: cached tabs for params[0]} from the local config, so
			// offline script reads tab data in the same shape. Null is returned on an I/O or JSON
			// failure.
			try {
				if (Connector.getInstance().isConnected()) {
					InvokeResult result = Connector.getInstance().remoteInvoke(service, method, params);
					return result.getOriginalResult().toString();
				} else {
					JSONObject result = new JSONObject();
					result.put("retCode", 0);
					result.put("result", Config.getInstance().getTabs(params[0]));
					return result.toString();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@JavascriptInterface
		public boolean isOffline() {
			// Offline means either no network at all, or a network on which the connector reports
			// a timeout.
			if (!Connector.checkNetWorkStatus()) {
				return true;
			} else {
				return Connector.getInstance().isConnectTimeout();
			}
		}

		@JavascriptInterface
		public boolean isPageOffline() {
			return offline;
		}

		@JavascriptInterface
		public void doOnline() {
			// The flag is set first so the onOpenQuery_ report from the reopened page is skipped;
			// forceOnline true bypasses the cached copy.
			changeOnline = true;
			openPortalPage(currentPageId, pageAlias, pageType, true);
		}

		@JavascriptInterface
		public void doDownload() {

			// The downloading flag blocks a second download until the scheduled task clears it,
			// whether the download succeeds or fails.
			if (downloading) {
				String text = Config.getInstance().getCurrentContext().getString(R.string.STILL_DOWNLOADING);
				Toast.makeText(WebViewActivity.this, text, Toast.LENGTH_LONG).show();
			} else {
				downloading = true;
				String text = Config.getInstance().getCurrentContext().getString(R.string.BEGIN_OFFLINE_DOWNLOAD);
				Toast.makeText(WebViewActivity.this, text, Toast.LENGTH_LONG).show();
				// The download runs 200 ms later through the shared timer, with the work itself
				// handed to Utility.post.
				task = new TimerTask() {
					@Override
					public void run() {
						Utility.post(new Runnable() {

							@Override
							public void run() {
								try {
									Utility.downloadPage(WebViewActivity.this, currentPageId);
									String text = Config.getInstance().getCurrentContext().getString(R.string.OFFLINE_DONE);
									Toast.makeText(WebViewActivity.this, text, Toast.LENGTH_LONG).show();

								} catch (IOException e) {
									e.printStackTrace();
									String text = Config.getInstance().getCurrentContext().getString(R.string.DOWNLOAD_FAIL_TEXT);
									Toast.makeText(WebViewActivity.this, text + e.getMessage(), Toast.LENGTH_LONG).show();
								} catch (JSONException e) {
									e.printStackTrace();
									String text = Config.getInstance().getCurrentContext().getString(R.string.OFFLINE_FAIL_TEXT);
									Toast.makeText(WebViewActivity.this, text + e.getMessage(), Toast.LENGTH_LONG).show();
								}
								// Cleared after either outcome, then the page is told to hide its
								// drop-down.
								downloading = false;
								WebView webView = (WebView) findViewById(R.id.wv);
								webView.loadUrl("javascript:showOrhideDropDown(false)");
							}
						});

					}
				};

				Utility.getTimer().schedule(task, 200l);

			}
		}

		@JavascriptInterface
		public void removeOffline() {
			// Deletes the cached files and the config record for the current page; the page
			// currently shown stays loaded.
			Utility.removePage(currentPageId);
			Config.getInstance().removeOffline(currentPageId);
		}

		@JavascriptInterface
		public String getPageUrl() {
			return pageUrl;
		}

		@JavascriptInterface
		public String getPageAlias() {
			return pageAlias;
		}

		@JavascriptInterface
		public String getPageType() {
			return pageType;
		}

		@JavascriptInterface
		public String getParamsInfo() {
			return paramsInfo;
		}

		@JavascriptInterface
		public void showLoadingView() {
		}

		@JavascriptInterface
		public void loadComplete() {
		}

		/**
		 * Pops the current entry, then pops the previous one and returns its URL for the page to
		 * load. The previous entry is removed as well, so a fresh onOpenQuery_ report for it
		 * re-adds it only once. Example: the stack [A, B, C] drops C, pops B and returns B's URL,
		 * leaving [A], which also hides the back button. With one entry or none it returns null.
		 */
		@JavascriptInterface
		public String doBack() {
			String url = null;
			if (resourcesIdList.size() > 1) {
				resourcesIdList.remove(resourcesIdList.size() - 1);
				resourcesParamsInfoList.remove(resourcesParamsInfoList.size() - 1);

				String resourceId = resourcesIdList.remove(resourcesIdList.size() - 1);
				String paramsInfo = resourcesParamsInfoList.remove(resourcesParamsInfoList.size() - 1);
				final WebView webView = (WebView) findViewById(R.id.wv);

				if (resourcesIdList.size() <= 1) {
					Utility.post(new Runnable() {
						public void run() {
							webView.loadUrl("javascript:showBackBtn(false)");
						}
					});
				}
				// In offline mode a cached copy of the earlier page wins if present, and pageUrl
				// is updated to it. Otherwise the server's openresource.jsp URL is built, with
				// paramsInfo appended when set.
				if (offline) {
					File file = new File(Utility.getFilesDir(), "offline/" + resourceId + "/index.html");
					try {
						if (file.exists()) {
							url = pageUrl = file.toURL().toString();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				if (url == null) {
					String serverAddr = Connector.getInstance().getUrl();
					if (!serverAddr.endsWith("/")) {
						serverAddr += "/";
					}
					url = serverAddr + "vision/openresource.jsp?refresh=true&showtoolbar=false&showPath=false&resid=" + resourceId;
					if (paramsInfo != null) {
						url += "&paramsInfo=" + paramsInfo;
					}
				}
			}
			return url;
		}

		@JavascriptInterface
		public void doSend() {
			// Acts only while drawing. It saves the overlay as files/mail/<alias>.png, closes the
			// overlay through doClosePage, then offers the PNG to apps that handle ACTION_SEND.
			if (handwriting) {
				Utility.post(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/png");
						intent.putExtra(Intent.EXTRA_SUBJECT, getIntent().getExtras().getString("alias"));
						intent.putExtra(Intent.EXTRA_TEXT, getIntent().getExtras().getString("alias"));
						Bitmap bitmap = Config.getInstance().loadBitmapFromView(handWriteView);
						try {
							String fileName = getIntent().getExtras().getString("alias") + ".png";

							File dir = Utility.getFilesDir();
							File mail = new File(dir, "mail");
							File f = new File(mail, fileName);

							mail.mkdirs();
							FileOutputStream fos = new FileOutputStream(f);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.close();
							Uri uri = Uri.fromFile(f);

							intent.putExtra(Intent.EXTRA_STREAM, uri);
							// handwriting is still true here, so doClosePage only hides the
							// overlay rather than closing the activity.
							doClosePage();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(Intent.createChooser(intent, "分享"));
						} catch (FileNotFoundException e) {
							showAlert(e);
						} catch (IOException e) {
							showAlert(e);
						}
					}
				});
			}

		}

		@JavascriptInterface
		public void doClosePage() {
			Log.d("Smartbi", "doClosePage");
			// While drawing, closing only hides the overlay. Otherwise, after 200 ms, the tab
			// state is reported with code "2", the WebView is destroyed, and the base class's back
			// handling finishes the screen, bypassing this class's onBackPressed.
			if (handwriting) {
				handwriting = false;
				Utility.post(new Runnable() {

					@Override
					public void run() {
						handWriteView.setVisibility(View.GONE);
					}
				});
			} else {
				task = new TimerTask() {
					@Override
					public void run() {
						Utility.post(new Runnable() {

							@Override
							public void run() {
								AIUtility.getInstance().postChangeTabs("", "2");
								WebView webView = (WebView) findViewById(R.id.wv);
								webView.destroy();
								WebViewActivity.super.onBackPressed();
							}
						});

					}
				};

				Utility.getTimer().schedule(task, 200l);

			}
		}

		@JavascriptInterface
		public void doShare(String type) {
			// The single-argument form allows anonymous sharing.
			doShare(type, true);
		}

		@JavascriptInterface
		public void doShare(final String type, final boolean anonymouseAllowed) {

			Log.d("Smartbi", "doShare");
			// Runs on its own thread after a 500 ms pause. Public sharing needs both
			// anonymouseAllowed and a server reply identical to Boolean.TRUE. Any server error is
			// swallowed, leaving sharePublic false and desc empty, and sharing still proceeds with
			// a snapshot of rootView.
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
						boolean sharePublic = false;

						Bundle extras = getIntent().getExtras();
						String desc = "";
						try {
							InvokeResult ret = Connector.getInstance().remoteInvoke("CatalogService", "shareCatalogTreeElement",
									new Object[] { getIntent().getExtras().getString("id") });
							if (anonymouseAllowed && ret != null && ret.isSucceed()) {
								Object result = ret.getResult();
								if (result == Boolean.TRUE) {
									sharePublic = true;
								}
							}
							ret = Connector.getInstance().remoteInvoke("CatalogService", "getCatalogElementById",
									new Object[] { getIntent().getExtras().getString("id") });
							if (ret != null && ret.isSucceed()) {
								desc = ((JSONObject) ret.getResult()).getString("desc");
							}
						} catch (Exception e) {
						}

						ShareUtility.doShare(WebViewActivity.this, type, extras.getString("id"), extras.getString("alias"), desc,
								Config.getInstance().loadBitmapFromView(rootView), sharePublic);
					} catch (InterruptedException e) {
					}
				}
			}.start();

		}

		@JavascriptInterface
		public void doDraw() {
			Log.d("Smartbi", "doDraw");
			new Thread() {
				@Override
				public void run() {
					// After a 100 ms pause, snapshots rootView into the overlay and shows it; the
					// call does nothing if drawing is already on.
					if (!handwriting) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						Utility.post(new Runnable() {

							@Override
							public void run() {
								Bitmap bitmap = Config.getInstance().loadBitmapFromView(rootView);
								handWriteView = (HandWriteView) findViewById(R.id.handWriteView);
								handWriteView.init(bitmap);
								handWriteView.setVisibility(View.VISIBLE);
								handwriting = true;

							}
						});
					}
				}
			}.start();
		}

		@JavascriptInterface
		public void doAddFavourite() {
			String added = null;
			// Spreadsheet version 0 adds the page to favourites in one call. Otherwise, when
			// connected, three calls chain: get the current user id, get that user's favourites
			// root, then add the page under that root with its alias. A missing id or root stops
			// the chain, and success is judged only by a non-null reply string.
			if (Connector.getInstance().getSpreadsheetVersion() == 0) {
				String[] param = { currentPageId, "PAGE", "0", "" };
				added = remoteInvoke("DPPortalService", "addResourceToFavorites", param);
			} else if (Connector.getInstance().isConnected()) {
				String uid = null;
				String rootId = null;
				try {
					String[] param = {};
					String rtn = remoteInvoke("UserService", "getCurrentUser", param);
					InvokeResult result = new InvokeResult(rtn == null ? null : new JSONObject(rtn));
					if (result.isSucceed()) {
						uid = ((JSONObject) result.getResult()).getString("id");
					}

					if (uid != null) {
						String[] param1 = { uid };
						rtn = remoteInvoke("MyFavoriteService", "getUserFavorite", param1);
						InvokeResult result1 = new InvokeResult(rtn == null ? null : new JSONObject(rtn));
						if (result1.isSucceed()) {
							rootId = result1.getResult().toString();
						}
					}
					if (rootId != null) {
						String[] param1 = { currentPageId, rootId, pageAlias };
						added = remoteInvoke("MyFavoriteService", "addToFolder", param1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (added != null) {
				String text = Config.getInstance().getCurrentContext().getString(R.string.ADD_TO_FAVOURITE_SUCCESS);
				Toast.makeText(WebViewActivity.this, text, Toast.LENGTH_LONG).show();
			}

		}

		@JavascriptInterface
		public void spreadsheetReportOnRefresh(String params) {
			WebViewActivity.this.spreadsheetRefreshParams = params;
		}

		@JavascriptInterface
		public boolean isERENEBEN() {
			// Reads Build.MANUFACTURER by reflection and compares it exactly, case included, with
			// a fixed string; any failure yields false.
			boolean result = false;
			try {
				final Class<Build> c = Build.class;
				final Field manu_field = c.getField("MANUFACTURER");
				final String manufacturer = (String) manu_field.get(new Build());
				result = manufacturer.equals("ERENEBEN");
			} catch (Exception e) {
				// Nothing to do
			}
			return result;
		}
	}

	@Override
	protected void onDestroy() {
		// The observer exists only when landscape was allowed in onCreate.
		if (contentObserver != null) {
			WebViewActivity.this.getContentResolver().unregisterContentObserver(contentObserver);
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Config.getInstance().getCurrentContext());

		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Orientation rule: without the ALLOWLANDSCAPE preference the screen is fixed to portrait.
		// With it, the screen is portrait while system auto-rotate is off and sensor-driven while
		// it is on. lock defaults to true, so a missing setting means portrait.
		boolean allowLandscape = mySharedPreferences.getBoolean("ALLOWLANDSCAPE", false);
		boolean lock = true;
		try {
			if (1 != Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION)) {
				lock = true;
			} else {
				lock = false;
			}
		} catch (SettingNotFoundException e) {
			Log.e("Smartbi", e.getMessage());
		}
		if (allowLandscape) {
			// Re-applies the same rule whenever the auto-rotate setting changes, so toggling it
			// takes effect without reopening the page.
			contentObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {

					boolean lock = true;
					try {

						if (1 == Settings.System.getInt(WebViewActivity.this.getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION)) {
							lock = false;
						}
						if (lock) {
							WebViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else {
							WebViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
					} catch (SettingNotFoundException e) {
						Log.e("Smartbi", e.getMessage());
					}
				}
			};
			WebViewActivity.this.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, contentObserver);
		}
		if (allowLandscape) {
			if (lock) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.webview);
		rootView = findViewById(R.id.webViewRootView);
		ViewGroup linearLayout = (ViewGroup) findViewById(R.id.webViewLoadingBackground);

		// The loading background shows a bitmap handed over by InteractionHandler until
		// onPageFinished hides it.
		linearLayout.setBackgroundDrawable(new BitmapDrawable(InteractionHandler.getInstance().popMainViewBitmap()));

		AndroidBug5497Workaround.assistActivity(this);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading);
		findViewById(R.id.webViewLoading).startAnimation(anim);
		Method method;
		try {
			// Looked up by reflection with every failure ignored; remote debugging is enabled only
			// for debuggable builds.
			method = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
			method.invoke(null, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		} catch (Exception e) {

		}

		String idContent = (String) this.getIntent().getExtras().get("id");
		String alias = (String) this.getIntent().getExtras().get("alias");
		String paramsInfo = (String) this.getIntent().getExtras().get("paramsInfo");

		String type = null;
		boolean byAi = false;
		try {
			// The ai extra is optional; a missing value makes the unboxing throw, and byAi stays
			// false.
			byAi = (boolean) this.getIntent().getExtras().get("ai");
		} catch (Exception e) {

		}
		try {
			File targetFile = new File(Utility.getFilesDir(), "offline/" + idContent + "/index.html");

			// Online, the server lists sub-pages. If there are any, the tab strip is shown and the
			// first child replaces the requested page, with its id and alias written back into the
			// intent so later sharing and drawing use them.
			if (Connector.getInstance().isConnected()) {
				InvokeResult ret = Connector.getInstance().remoteInvoke("IPadPortalModule", "getSubPages", new Object[] { idContent });
				if (ret != null && ret.isSucceed()) {
					JSONArray children = (JSONArray) ret.getResult();
					if (children.length() > 0) {
						TabScrollView tabScrollView = (TabScrollView) findViewById(R.id.webViewTabScrollView);
						tabScrollView.setVisibility(View.VISIBLE);
						tabScrollView.loadTabs(children);
						idContent = children.getJSONObject(0).getString("id");
						this.getIntent().putExtra("id", idContent);
						this.getIntent().putExtra("alias", children.getJSONObject(0).getString("alias"));
					}
				}

				// The type comes from the catalog entry of the possibly replaced id; a failed or
				// empty reply closes the screen instead of opening a page.
				ret = Connector.getInstance().remoteInvoke("CatalogService", "getCatalogElementById", new Object[] { getIntent().getExtras().getString("id") });
				if (ret == null || !ret.isSucceed() || ret.getResult() == null) {
					Utility.post(new Runnable() {
						public void run() {

							WebView webView = (WebView) findViewById(R.id.wv);
							webView.destroy();
							WebViewActivity.super.onBackPressed();

						}
					});
					return;
				}
				JSONObject result = (JSONObject) ret.getResult();
				type = result.getString("type");
			} else {
				// Offline, the cached tab tree stands in for the server and also supplies the
				// child's type; without children, type stays null.
				JSONObject obj = Config.getInstance().getTabById(idContent);
				if (obj != null && obj.getBoolean("hasChild") && obj.getJSONArray("children").length() > 0) {
					JSONArray children = obj.getJSONArray("children");
					TabScrollView tabScrollView = (TabScrollView) findViewById(R.id.webViewTabScrollView);
					tabScrollView.setVisibility(View.VISIBLE);
					tabScrollView.loadTabs(children);
					idContent = children.getJSONObject(0).getString("id");
					type = children.getJSONObject(0).getString("type");
					this.getIntent().putExtra("id", idContent);
					this.getIntent().putExtra("alias", children.getJSONObject(0).getString("alias"));
				}
			}
		} catch (IOException e) {
			// Any failure while resolving the page shows an alert and opens nothing.
			showAlert(e);
			return;
		} catch (JSONException e) {
			showAlert(e);
			return;
		}

		openPortalPage(idContent, alias, type, paramsInfo, false, byAi);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registers this activity as the current one only while it is in the foreground; onPause
		// clears it.
		AIUtility.getInstance().setCurrentWebViewActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		AIUtility.getInstance().setCurrentWebViewActivity(null);
	}

	public void openPortalPage(final String pageId, String pageAlias, String pageType) {
		openPortalPage(pageId, pageAlias, pageType, false);
	}

	public void openPortalPage(String pageId, String pageAlias, String pageType, boolean forceOnline) {
		openPortalPage(pageId, pageAlias, pageType, forceOnline, false);
	}

	public void openPortalPage(String pageId, String pageAlias, String pageType, boolean forceOnline, boolean byAI) {
		openPortalPage(pageId, pageAlias, pageType, "", forceOnline, false);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void openPortalPage(final String pageId, String pageAlias, String pageType, String paramsInfo, boolean forceOnline, boolean byAI) {
		// Reports the page switch first, with code "0" when opened by AI and "1" otherwise.
		AIUtility.getInstance().postChangeTabs(pageId, byAI ? "0" : "1");

		currentPageId = pageId;
		final WebView webView = (WebView) findViewById(R.id.wv);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		String serverAddr = Connector.getInstance().getUrl();
		// The same bridge is exposed under two names, util and localUtil. searchBoxJavaBridge_, an
		// object the platform injects on older releases, is removed so page script cannot reach
		// it.
		webView.addJavascriptInterface(new JsUtil(), "util");
		webView.addJavascriptInterface(new JsUtil(), "localUtil");
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// invokemethod: URLs are swallowed, file: URLs load normally, and about:blank is
				// left to the WebView. Any other URL on the connector's server loads inside this
				// view; everything else goes to an external app, and a missing handler is only
				// logged.
				if (url.startsWith("invokemethod:")) {
					return true;
				} else if (url.startsWith("file:")) {
					return false;
				} else if (!url.equals("about:blank")) {

					if (isServerUrl(url)) {
						view.loadUrl(url);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							Log.e("Smartbi", "No activity for URL: " + url);
						}
					}
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Each finished load reveals the main layout and removes the loading background.
				findViewById(R.id.webViewMainLinearLayout).setVisibility(View.VISIBLE);
				View loadingView = findViewById(R.id.webViewLoadingBackground);
				loadingView.clearAnimation();
				loadingView.setVisibility(View.GONE);
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				// Console messages prefixed invokemethod: form a second channel from page script.
				// Example: invokemethod:onOpenQuery_R1 pushes R1 with null params and shows the
				// back button once two entries exist. A following invokemethod:onSetParamsInfo_P
				// sets P on the top entry, and invokemethod:pushSubPage calls the page's
				// pushSubPage.
				if (message.startsWith("invokemethod:")) {
					String method = message.substring("invokemethod:".length());
					if ("pushSubPage".equals(method)) {
						webView.loadUrl("javascript:pushSubPage()");
					} else if (method.startsWith("onOpenQuery_")) {
						if (!changeOnline) {
							resourcesIdList.add(method.substring("onOpenQuery_".length()));
							if (resourcesIdList.size() > 1) {
								webView.loadUrl("javascript:showBackBtn(true)");
							}
							resourcesParamsInfoList.add(null);
						} else {
							changeOnline = false;
						}
					} else if (method.startsWith("onSetParamsInfo_")) {
						if (resourcesParamsInfoList.size() > 0) {
							resourcesParamsInfoList.set(resourcesParamsInfoList.size() - 1, method.substring("onSetParamsInfo_".length()));
						}
					}
				} else {
					// Ordinary console output is logged with its source and line.
					Log.e("Smartbi", message + "@" + sourceID + ":" + lineNumber);
					super.onConsoleMessage(message, lineNumber, sourceID);
				}
			}

		});

		if (!serverAddr.endsWith("/")) {
			serverAddr += "/";
		}

		String url = serverAddr + "vision/openresource.jsp?refresh=true&iPad=true&showtoolbar=false&showPath=false&resid=" + pageId;

		// Session handover: all WebView cookies are cleared, then each connector cookie is set for
		// the report URL as name=value, so page requests carry the connector's session. A plugin
		// may then adjust them.
		CookieSyncManager csm = CookieSyncManager.createInstance(this);
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
		csm.sync();
		List<Cookie> cookies = Connector.getInstance().getCookies();
		if (cookies != null) {
			for (Cookie c : cookies) {
				cm.setCookie(url, c.getName() + "=" + c.getValue());
			}
		}

		if (Config.getInstance().getPlugin() != null) {
			Config.getInstance().getPlugin().syncCookie(csm, cm);
		}

		File file = new File(Utility.getFilesDir(), "offline/" + pageId + "/index.html");
		try {
			// A cached index.html under files/offline/<id>/ is used unless forceOnline is set;
			// each choice is announced with a toast.
			if (!forceOnline && file.exists()) {
				offline = true;
				pageUrl = file.toURL().toString();

				String text = Config.getInstance().getCurrentContext().getString(R.string.LOAD_OFFLINE_REPORT);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			} else {
				offline = false;
				pageUrl = url;
				String text = Config.getInstance().getCurrentContext().getString(R.string.LOAD_ONLINE_REPORT);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
			// Stored before loading so the JsUtil getters return this page's values once the shell
			// runs.
			this.pageAlias = pageAlias;
			this.pageType = pageType;
			this.paramsInfo = paramsInfo;
			// The local shell mainpage.html loads when offline, or when the network and the
			// connector are both up; otherwise the local network.html page loads. Neither load is
			// the report URL itself.
			if (offline || (Connector.checkNetWorkStatus() && Connector.getInstance().isConnected())) {
				webView.loadUrl(new File(getFilesDir(), "portraitweb/mainpage.html").toURI().toURL().toString());
			} else {
				webView.loadUrl(new File(getFilesDir(), "portraitweb/network.html").toURI().toURL().toString());
			}

		} catch (MalformedURLException e) {
			showAlert(e);
		}
	}

	private boolean isServerUrl(String url) {
		Uri target = Uri.parse(url);
		Uri server = Uri.parse(Connector.getInstance().getUrl());
		return target.getScheme() != null && target.getScheme().equalsIgnoreCase(server.getScheme())
				&& target.getHost() != null && target.getHost().equalsIgnoreCase(server.getHost())
				&& target.getPort() == server.getPort();
	}

	// Calls loadUrl from a newly started thread instead of the caller's.
	protected void loadurl(final WebView view, final String url) {
		new Thread() {
			@Override
			public void run() {
				view.loadUrl(url);
			}

		}.start();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tells the page to re-layout after rotation through exchangeSize(false).
		WebView webView = (WebView) findViewById(R.id.wv);
		webView.loadUrl("javascript:exchangeSize(false)");

	}

	// Scales a rootView snapshot to fit within 210 by 160 while keeping its aspect ratio, saves it
	// privately as screenshot_<id>.png, refreshes the local thumbnail, then uploads the file to
	// ScreenShotServlet. Example: a 1080 by 1920 snapshot gives factors 0.194 and 0.083; the
	// smaller wins, giving about 90 by 160.
	private void takeScreenShot() {
		String id = this.getIntent().getExtras().getString("id");
		Bitmap bitmap = Config.getInstance().loadBitmapFromView(rootView);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		double x = 210.0 / width;
		double y = 160.0 / height;
		double sx = Math.min(x, y);
		bitmap = Lanczos.resizeImage(bitmap, sx);
		try {
			FileOutputStream fos = openFileOutput("screenshot_" + id + ".png", MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			showAlert(e);
			return;
		} catch (IOException e) {
			showAlert(e);
			return;
		}
		// The thumbnail is refreshed only after the file is written; a write failure returns
		// before the upload.
		InteractionHandler.getInstance().refreshThumb(id);
		String url = Connector.getInstance().getUrl() + "/vision/ScreenShotServlet?type=uploadFromIPad&pageId=" + id;

		HttpPost post = new HttpPost(url);
		post.setEntity(new FileEntity(getFileStreamPath("screenshot_" + id + ".png"), "binary/octet-stream"));
		try {
			Connector.getInstance().execute(post);
		} catch (IOException e) {
			showAlert(e);
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving drawing mode reinstalls rootView as the content before the WebView is looked up.
		if (handwriting) {
			handwriting = false;
			setContentView(rootView);
		}
		final WebView webView = (WebView) findViewById(R.id.wv);
		// With no URL loaded yet, default back handling closes the screen.
		if (webView.getUrl() == null) {
			super.onBackPressed();
		} else if (!webView.getUrl().startsWith("file:/") && webView.canGoBack()) {
			webView.goBack();
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
					Utility.post(new Runnable() {
						public void run() {
							if (webView.getUrl().startsWith("file:/")) {
								if (resourcesIdList.size() > 0) {
									resourcesIdList.remove(resourcesIdList.size() - 1);
								}
								if (resourcesParamsInfoList.size() > 0) {
									resourcesParamsInfoList.remove(resourcesParamsInfoList.size() - 1);
								}

							} else {
								Log.e("Smartbi", "URL:" + webView.getUrl());
							}
						}
					});
				}
			}.start();
		} else {

			// On the shell itself, the page's doBack walks the resource stack while more than one
			// entry exists; otherwise doClosePage closes the screen.
			if (resourcesIdList.size() > 1) {
				webView.loadUrl("javascript:doBack()");
			} else {
				webView.loadUrl("javascript:doClosePage()");
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the email request while drawing leaves drawing mode through the back
		// handling.
		if (requestCode == Constants.CODE_REQUEST_EMAIL) {
			if (handwriting) {
				onBackPressed();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Opens a tab item, writing its id and alias into the intent first so that sharing and drawing
	// use the item's values.
	public void openPortalPage(JSONObject item) {
		try {
			getIntent().putExtra("id", item.getString("id"));
			getIntent().putExtra("alias", item.getString("alias"));
			openPortalPage(item.getString("id"), item.getString("alias"), item.getString("type"));
		} catch (JSONException e) {
			showAlert(e);
		}
	}

	public String getCurrentPageId() {
		return currentPageId;
	}

	// Native counterpart of JsUtil.doClosePage without the drawing check. After 200 ms it reports
	// code "2", destroys the WebView and finishes through the base class's back handling.
	public void doNativeClosePage() {
		Log.d("Smartbi", "doClosePage");
		task = new TimerTask() {
			@Override
			public void run() {
				Utility.post(new Runnable() {
					public void run() {
						AIUtility.getInstance().postChangeTabs("", "2");
						WebView webView = (WebView) findViewById(R.id.wv);
						webView.destroy();
						WebViewActivity.super.onBackPressed();
					}
				});

			}
		};

		Utility.getTimer().schedule(task, 200l);
	}
}
