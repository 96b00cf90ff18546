/*
 * Robolectric tests that open reports from the portrait main page against a local ReportServer and
 * check how they behave: viewing online, storing for offline use, child tabs, favourites, sharing,
 * drawing and back navigation. Each test first calls login, which stores the started server and
 * the main activity in the fields. It then calls open, which goes through the main page's
 * JsUtil.openResource and takes the next started WebViewActivity. Most checks read the last URL
 * loaded into the report's WebView through page, including javascript: URLs, so a check must come
 * right after the step that loads that URL. tearDown stops the server the field holds when the
 * test ends.
 */
package cn.com.alvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.host.Host;
import cn.com.alvevan.server.ReportServer;
import cn.com.alvevan.views.HandWriteView;

@RunWith(RobolectricTestRunner.class)
public class ReportViewTest {
	/**
	 * Set by login or assigned directly by a test; tearDown stops only the instance held at the
	 * end, so a test that replaces it stops the old one itself.
	 */
	ReportServer server;
	/**
	 * Null until login or a direct assignment, and open needs it, so every test sets it before
	 * opening a report.
	 */
	MainViewPortraitWebActivity main;

	void login(String user, String password) throws Exception {
		// The server is started before the main view logs in, because mainView logs in against it.
		server = PortraitMainTest.startServer();
		main = PortraitMainTest.mainView(user, password);
	}

	/** The main page's openResource, as a tap on a report in the catalog. */
	WebViewActivity open(String id, String alias) throws Exception {
		// JsUtil is an inner class, so it is bound to this main activity. The activity it starts
		// is taken from Host.startNext and cast, so if a different activity type is started, this
		// fails with ClassCastException.
		main.new JsUtil().openResource(id, alias);
		WebViewActivity report = (WebViewActivity) Host.startNext();
		Host.settle();
		return report;
	}

	/**
	 * Covers both page loads such as mainpage.html and javascript: calls the activity makes into
	 * the page, which is how the tests see those calls.
	 */
	static String page(WebViewActivity report) {
		return PortraitMainTest.lastUrl(report, R.id.wv);
	}

	@After
	public void tearDown() {
		// Stops only the server currently in the field.
		server.stop();
	}

	@Test
	public void openReportOnlineThenDownloadOpenOfflineGoOnlineAndRemove() throws Exception {
		login("admin", "manager");
		WebViewActivity report = open("R_HOME", "经营概览");
		WebViewActivity.JsUtil util = report.new JsUtil();
		assertTrue(page(report).endsWith("portraitweb/mainpage.html"));
		String url = util.getPageUrl();
		assertTrue(url.startsWith("http://127.0.0.1:" + server.getPort() + "/vision/openresource.jsp?") && url.endsWith("resid=R_HOME"));
		// The WebView cookie store must hold a JSESSIONID for the report URL. Sending that cookie
		// on a plain HttpURLConnection shows the URL serves the report's content under the
		// logged-in session.
		String cookie = CookieManager.getInstance().getCookie(url);
		assertTrue(cookie.contains("JSESSIONID="));
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setRequestProperty("Cookie", cookie);
		try (InputStream in = http.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("经营概览"));
		}

		// After the download the report resets its drop-down through a javascript call. The stored
		// copy of R_SALES_MONTH is checked here, so downloading R_HOME is expected to store that
		// report as well.
		util.doDownload();
		PortraitMainTest.waitTimers();
		assertEquals("javascript:showOrhideDropDown(false)", page(report));
		assertTrue(new File(Utility.getFilesDir(), "offline/R_SALES_MONTH/index.html").exists());
		// Reopening now yields the file: URL of the stored index.html instead of the server
		// address.
		report = open("R_HOME", "经营概览");
		util = report.new JsUtil();
		assertTrue(util.isPageOffline());
		assertEquals(new File(Utility.getFilesDir(), "offline/R_HOME/index.html").toURL().toString(), util.getPageUrl());
		// doOnline switches back to the server URL. removeOffline then deletes the stored folder
		// and the Config entry for the id.
		util.doOnline();
		assertFalse(util.isPageOffline());
		assertTrue(util.getPageUrl().endsWith("resid=R_HOME"));
		util.removeOffline();
		assertFalse(new File(Utility.getFilesDir(), "offline/R_HOME").exists());
		assertNull(Config.getInstance().getOffline("R_HOME"));

		// With the network off, a report with no stored copy shows network.html, while
		// R_SALES_MONTH, stored by the earlier download, still opens mainpage.html.
		Host.setNetwork(false);
		report = open("R_FIN_COST", "成本分析");
		assertTrue(page(report).endsWith("portraitweb/network.html"));
		report = open("R_SALES_MONTH", "月度销售");
		assertTrue(page(report).endsWith("portraitweb/mainpage.html"));
		Host.setNetwork(true);
	}

	@Test
	public void reportWithChildrenShowsTabsAndOpensTheFirst() throws Exception {
		login("admin", "manager");
		WebViewActivity report = open("R_SALES_BOOK", "销售图册");
		// The tab scroll view holds one container whose children are the tabs; this report book is
		// expected to have three.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) report.findViewById(R.id.webViewTabScrollView)).getChildAt(0);
		assertEquals(View.VISIBLE, report.findViewById(R.id.webViewTabScrollView).getVisibility());
		assertEquals(3, tabs.getChildCount());
		// The first child page becomes current, not the book itself.
		assertEquals("R_SALES_MONTH", report.getCurrentPageId());
		// doShare shares the current page. The test sleeps and settles before reading the started
		// activity, then unwraps the mail intent from the chooser's EXTRA_INTENT.
		report.new JsUtil().doShare("MAIL");
		Thread.sleep(1500);
		Host.settle();
		Intent first = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(first.getStringExtra(Intent.EXTRA_TEXT).endsWith("resid=R_SALES_MONTH"));
		// Clicking the third tab changes the current page id and alias, and the next share then
		// carries the new id in its text.
		tabs.getChildAt(2).performClick();
		assertEquals("R_SALES_REGION", report.getCurrentPageId());
		assertEquals("区域销售", report.new JsUtil().getPageAlias());
		report.new JsUtil().doShare("MAIL");
		Thread.sleep(1500);
		Host.settle();
		Intent mail = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("resid=R_SALES_REGION"));

		// Even with the connector marked disconnected, the test expects the tabs and the first
		// child page when the book is reopened.
		Connector.getInstance().setConnected(false);
		report = open("R_SALES_BOOK", "销售图册");
		assertEquals(View.VISIBLE, report.findViewById(R.id.webViewTabScrollView).getVisibility());
		assertEquals("R_SALES_MONTH", report.getCurrentPageId());
	}

	@Test
	public void addFavouriteOnBothEditions() throws Exception {
		login("admin", "manager");
		open("R_HOME", "经营概览").new JsUtil().doAddFavourite();
		assertEquals("R_HOME", server.getFavorites("admin").getJSONObject(0).getString("id"));
		// The first server is stopped here, because tearDown only stops the one in the field,
		// which is reassigned next.
		server.stop();

		server = PortraitMainTest.startServer();
		// The edition is set before mainView logs in, because the connector's spreadsheet version,
		// 1 for this edition, is checked right after login.
		server.setEdition("Edition: Spreadsheet");
		main = PortraitMainTest.mainView("admin", "manager");
		assertEquals(1, Connector.getInstance().getSpreadsheetVersion());
		open("R_SALES_ORDER", "订单明细").new JsUtil().doAddFavourite();
		JSONArray favourites = server.getFavorites("admin");
		assertEquals("R_SALES_ORDER", favourites.getJSONObject(0).getString("id"));
		// The success toast is checked only for the favourite added on the spreadsheet edition.
		assertEquals(main.getString(R.string.ADD_TO_FAVOURITE_SUCCESS), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineOrWithoutTheServerAddFavouriteAMessagelessAlertAndBackDoNotCrash() throws Exception {
		// Starts and logs in without login(), but fills the same fields so that tearDown still has
		// a server to stop.
		server = PortraitMainTest.startServer();
		server.setEdition("Edition: Spreadsheet");
		main = PortraitMainTest.mainView("admin", "manager");
		WebViewActivity.JsUtil util = open("R_SALES_ORDER", "订单明细").new JsUtil();
		// First attempt is made with the connector marked offline, the second with it online but
		// the server stopped. The test only requires that neither attempt throws.
		Connector.getInstance().setConnected(false);
		util.doAddFavourite();
		Connector.getInstance().setConnected(true);
		server.stop();
		util.doAddFavourite();

		// A report is opened after the server has stopped. Pause, resume and an alert built from
		// an exception with no message must not throw, and back must finish the activity.
		WebViewActivity report = open("R_HOME", "经营概览");
		report.onPause();
		report.onResume();
		report.showAlert(new IllegalStateException());
		report.onBackPressed();
		assertTrue(report.isFinishing());
	}

	@Test
	public void shareByMailWithSnapshotAndToWeChat() throws Exception {
		login("admin", "manager");
		WebViewActivity report = open("R_HOME", "经营概览");
		report.new JsUtil().doShare("MAIL");
		Thread.sleep(1500);
		Host.settle();
		// The started activity is a chooser, and the mail intent sits in its EXTRA_INTENT.
		Intent chooser = shadowOf(report).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The shared link is expected to carry user=public rather than the logged-in user, and to
		// end with the report id.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("user=public") && mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("resid=R_HOME"));
		// EXTRA_STREAM points to a snapshot file of the page, which must not be empty.
		Uri snapshot = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(snapshot.getPath()).length() > 0);

		// Sharing to the WEIXIN target is expected to end in the NOT_INSTALL_WEIXIN toast in this
		// environment.
		report.new JsUtil().doShare("WEIXIN");
		Thread.sleep(1500);
		Host.settle();
		assertEquals(report.getString(R.string.NOT_INSTALL_WEIXIN), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void drawOnAReportAndSendIt() throws Exception {
		login("admin", "manager");
		WebViewActivity report = open("R_HOME", "经营概览");
		WebViewActivity.JsUtil util = report.new JsUtil();
		util.doDraw();
		Thread.sleep(300);
		Host.settle();
		HandWriteView draw = (HandWriteView) report.findViewById(R.id.handWriteView);
		assertEquals(View.VISIBLE, draw.getVisibility());
		// doSend hides the drawing view and shares a PNG written to mail/<alias>.png under the
		// files directory, so the report alias names the file.
		util.doSend();
		Host.settle();
		assertEquals(View.GONE, draw.getVisibility());
		Intent send = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Utility.getFilesDir(), "mail/经营概览.png"), png);
		assertTrue(png.length() > 0);
	}

	@Test
	public void backThroughLinkedResourcesThenClose() throws Exception {
		login("admin", "manager");
		WebViewActivity report = open("R_HOME", "经营概览");
		WebView web = (WebView) report.findViewById(R.id.wv);
		// The WebChromeClient is fed invokemethod:onOpenQuery_<id> console messages, one for each
		// resource the page opens. After the second message the report loads showBackBtn(true).
		shadowOf(web).getWebChromeClient().onConsoleMessage("invokemethod:onOpenQuery_R_HOME", 1, "");
		shadowOf(web).getWebChromeClient().onConsoleMessage("invokemethod:onOpenQuery_R_SALES_MONTH", 1, "");
		assertEquals("javascript:showBackBtn(true)", page(report));
		// While there is history, back asks the page to run doBack instead of closing.
		report.onBackPressed();
		assertEquals("javascript:doBack()", page(report));
		// JsUtil.doBack returns the previous resource's URL, and the back button is hidden again
		// once only one entry is left.
		String back = report.new JsUtil().doBack();
		assertTrue(back.endsWith("resid=R_HOME"));
		Host.settle();
		assertEquals("javascript:showBackBtn(false)", page(report));
		// With only one resource opened, back asks the page to run doClosePage, and
		// JsUtil.doClosePage then finishes the activity.
		shadowOf(web).getWebChromeClient().onConsoleMessage("invokemethod:onOpenQuery_R_HOME", 1, "");
		report.onBackPressed();
		assertEquals("javascript:doClosePage()", page(report));
		report.new JsUtil().doClosePage();
		PortraitMainTest.waitTimers();
		assertTrue(report.isFinishing());
	}
}
