/*
 * Tests the portrait main view through its JsUtil bridge: the online and offline catalog, cached
 * remote calls, page and package downloads, the back key, the exit dialog, switching to the demo
 * account, and the update prompt. Each test calls startServer itself, which resets the app, Config
 * and the activity list and starts a server that already approves the test device, so login is not
 * stopped by registration. mainView then simulates an app start with saved credentials through
 * LoadingActivityTest.splash and waits for the main view's timers. The static server is stopped
 * after each test, and startServer may also be called again within a test.
 */
package cn.com.alvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.UserService;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.host.Host;
import cn.com.alvevan.server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class PortraitMainTest {
	/**
	 * Static so that startServer and tearDown share it; a test that restarts the server replaces
	 * this reference.
	 */
	static ReportServer server;

	static ReportServer startServer() throws Exception {
		Config.getInstance().setCurrentContext(Host.setUp());
		Config.getInstance().reloadConfig();
		// Cleared so activities kept from an earlier test are not counted as open in this one.
		Utility.activities.clear();
		server = Host.startServer();
		// State "true" is the approved registration state, the same one LoginTest uses to let
		// logins through.
		server.setDeviceState(Base64.encodeToString("robolectric-device-1".getBytes(), Base64.NO_WRAP), "true");
		return server;
	}

	/** A fresh start of the app with the user's saved credentials: the splash logs in and opens the portrait main page. */
	static MainViewPortraitWebActivity mainView(String user, String password) throws Exception {
		MainViewPortraitWebActivity main = (MainViewPortraitWebActivity) LoadingActivityTest.splash(
				RuntimeEnvironment.getApplication(), user, password);
		// Clearing and reloading the offline list makes each test start from an empty list, which
		// the package test checks as "[]".
		Config.getInstance().reomveAllOffline();
		Config.getInstance().loadOfflineList();
		waitTimers();
		return main;
	}

	/** Lets the app's timers (200-500 ms) fire and their posted work run. */
	static void waitTimers() throws Exception {
		// 700 ms is longer than the longest timer, and the settle that follows runs the work those
		// timers posted.
		Thread.sleep(700);
		Host.settle();
	}

	static String lastUrl(Activity activity, int id) {
		// Returns the last URL loaded into that WebView, including the javascript: calls the
		// activity makes into the page.
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
	}

	/**
	 * Reads the message from the app's string resources, so the toast checks follow the resources
	 * rather than literal text.
	 */
	static String toast(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void catalogOnlineAndExitDialogAfterAutoLogin() throws Exception {
		startServer();
		MainViewPortraitWebActivity main = mainView("admin", "manager");
		assertTrue(lastUrl(main, R.id.portraitweb).endsWith("portraitweb/portraitweb.html"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		MainViewPortraitWebActivity.JsUtil util = main.new JsUtil();
		// An empty parent id asks for the root of the catalog, which holds 4 entries on the test
		// server.
		JSONArray root = new JSONObject(util.remoteInvoke("IPadPortalModule", "getSubPages", new String[] { "" })).getJSONArray("result");
		assertEquals(4, root.length());
		JSONArray sales = new JSONObject(util.remoteInvoke("IPadPortalModule", "getSubPages", new String[] { "F_SALES" })).getJSONArray("result");
		assertEquals("销售图册", sales.getJSONObject(0).getString("alias"));

		// doExit raises a confirm dialog. Its positive button finishes the main view, saves an
		// empty password, and opens the login window, while the server keeps the registered
		// devices.
		util.doExit();
		waitTimers();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(main.isFinishing());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("Password1", null));
		assertFalse(server.getDevices().isEmpty());
		assertTrue(Host.startNext() instanceof LoginViewActivity);
	}

	@Test
	public void offlineCatalogFromCachedTabsAndCachedCallsFromSQLite() throws Exception {
		startServer();
		MainViewPortraitWebActivity main = mainView("admin", "manager");
		// The online call stores its reply in the SQLite cache. Offline, the same arguments return
		// that exact string, and different arguments return null because nothing was cached for
		// them.
		String user = main.new JsUtil().remoteInvokeWithCache("UserService", "getCurrentUser", new String[0]);
		assertTrue(user.contains("系统管理员"));

		Host.setNetwork(false);
		// Offline, the splash stops at the login window, so the test logs in through UserService
		// and opens the main view by hand.
		assertTrue(LoadingActivityTest.splash(RuntimeEnvironment.getApplication(), "admin", "manager") instanceof LoginViewActivity);
		UserService userService = new UserService();
		assertTrue(userService.login("admin", "manager"));
		userService.openMainView();
		MainViewPortraitWebActivity offline = (MainViewPortraitWebActivity) Host.startNext();
		MainViewPortraitWebActivity.JsUtil util = offline.new JsUtil();
		assertTrue(util.isOffline());
		assertEquals(4, new JSONObject(util.remoteInvoke("IPadPortalModule", "getSubPages", new String[] { "" })).getJSONArray("result").length());
		JSONArray sales = new JSONObject(util.remoteInvoke("IPadPortalModule", "getSubPages", new String[] { "F_SALES" })).getJSONArray("result");
		// Offline, F_SALES gives 2 entries whose children come from the cached tabs, not from the
		// server.
		assertEquals(2, sales.length());
		assertEquals("月度销售", sales.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("alias"));
		assertEquals(user, util.remoteInvokeWithCache("UserService", "getCurrentUser", new String[0]));
		assertNull(util.remoteInvokeWithCache("UserService", "getCurrentUser", new String[] { "other" }));
		// Network is switched back on at the end so later code in this run sees it enabled.
		Host.setNetwork(true);
	}

	@Test
	public void downloadPagesWithRelatedPagesAndRemoveOne() throws Exception {
		startServer();
		MainViewPortraitWebActivity main = mainView("demo", "DEMO_PASSWORD_PLACEHOLDER");
		MainViewPortraitWebActivity.JsUtil util = main.new JsUtil();
		util.doDownloadPage(new String[] { "R_HOME" }, new String[] { "经营概览" }, new String[] { "PAGE" }, new String[0]);
		// A second request while the first download is still running is refused with the
		// still-downloading toast.
		util.doDownloadPage(new String[] { "R_HOME" }, new String[] { "经营概览" }, new String[] { "PAGE" }, new String[0]);
		assertEquals(toast(R.string.STILL_DOWNLOADING), ShadowToast.getTextOfLatestToast());
		waitTimers();
		// When the download ends, the page is told to hide its loading indicator.
		assertEquals("javascript:showOrHideLoading(false)", lastUrl(main, R.id.portraitweb));
		JSONArray list = new JSONArray(util.getOfflineList());
		// Only R_HOME was requested, but the list holds 3 pages because related pages such as the
		// regional sales page are downloaded with it, along with their images.
		assertEquals(3, list.length());
		assertTrue(util.getOfflineList().contains("区域销售"));
		// A downloaded page opens from its local index.html, and after it is removed its URL falls
		// back to the server's openresource.jsp.
		assertTrue(util.getReportUrl("R_SALES_REGION").endsWith("offline/R_SALES_REGION/index.html"));
		assertTrue(new File(Utility.getFilesDir(), "offline/R_SALES_REGION/images/regions.svg").exists());

		util.removeOfflinePage("R_SALES_REGION");
		assertFalse(util.getOfflineList().contains("区域销售"));
		assertFalse(new File(Utility.getFilesDir(), "offline/R_SALES_REGION").exists());
		assertTrue(util.getReportUrl("R_SALES_REGION").contains("openresource.jsp?"));
	}

	@Test
	public void offlinePackageDownloadAfterTheFoundPackageAlert() throws Exception {
		startServer();
		// With AUTODOWNLOAD off, the main view only reports the package it found instead of
		// downloading it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("AUTODOWNLOAD", false).commit();
		MainViewPortraitWebActivity main = mainView("admin", "manager");
		assertEquals(toast(R.string.FOUND_OFFLINE_PACKAGE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		MainViewPortraitWebActivity.JsUtil util = main.new JsUtil();
		assertEquals("[]", util.getOfflineList());
		util.doDownloadPackage();
		waitTimers();
		assertEquals("javascript:showOrHideLoading(false)", lastUrl(main, R.id.portraitweb));
		String list = util.getOfflineList();
		assertTrue(list.contains("月度销售") && list.contains("利润表"));
		assertTrue(new File(Utility.getFilesDir(), "offline/R_FIN_PROFIT/index.html").exists());
		assertTrue(new File(Utility.getFilesDir(), "offline/R_FIN_PROFIT/spreadsheet.css").exists());

		// After a restart, the demo account finds no package it can download and gets a toast
		// instead.
		server.stop();
		startServer();
		main = mainView("demo", "DEMO_PASSWORD_PLACEHOLDER");
		main.new JsUtil().doDownloadPackage();
		waitTimers();
		assertEquals(toast(R.string.NOT_FOUND_CAN_DOWNLOAD_OFFLINE_PACK), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backTwiceExitsUnlessThePageHandlesIt() throws Exception {
		startServer();
		MainViewPortraitWebActivity main = mainView("admin", "manager");
		main.onBackPressed();
		// The first back press is passed to the page through handleBackClick, and
		// setReturn("back") tells the activity that the page handled it, so no exit toast appears.
		assertEquals("javascript:handleBackClick()", lastUrl(main, R.id.portraitweb));
		main.new JsUtil().setReturn("back");
		waitTimers();
		assertFalse(toast(R.string.PRESS_AGAIN_EXIT_APP).equals(ShadowToast.getTextOfLatestToast()));

		// This time the page does not answer, so after the timers the press-again toast appears
		// and the next press finishes the activity.
		main.onBackPressed();
		waitTimers();
		assertEquals(toast(R.string.PRESS_AGAIN_EXIT_APP), ShadowToast.getTextOfLatestToast());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void switchToTheDemoAccount() throws Exception {
		startServer();
		MainViewPortraitWebActivity main = mainView("admin", "manager");
		// Switching finishes the main view and starts the login window with key_login_type set to
		// switchToDemoAccount, which then logs in as demo and opens a new main view.
		main.new JsUtil().switchToDemoAccount();
		waitTimers();
		assertTrue(main.isFinishing());
		Activity login = Host.startNext();
		assertEquals("switchToDemoAccount", login.getIntent().getStringExtra("key_login_type"));
		Host.settle();
		waitTimers();
		assertTrue(Host.startNext() instanceof MainViewPortraitWebActivity);
		assertEquals("demo", Connector.getInstance().getUserName());
	}

	@Test
	public void updateDialogWhenTheServerHasANewerApp() throws Exception {
		// The advertised build time lies far in the future, so the server's app counts as newer.
		// The positive button of the update dialog opens the download path under the server's
		// /vision/ prefix with ACTION_VIEW.
		startServer().setAppVersion("2099-01-01 00:00:00", "download/alvevan.apk");
		MainViewPortraitWebActivity main = mainView("admin", "manager");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(toast(R.string.FOUND_NEW_VERSION_NEED_UPDATE), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:" + server.getPort() + "/vision/download/alvevan.apk", view.getDataString());
	}
}
