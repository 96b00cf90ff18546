/*
 * Robolectric tests of the portrait catalog list, run as admin against a fresh ReportServer. They
 * cover drilling into folders and back, a short screen that is scrolled, and offline mode, which
 * selects, downloads and deletes a page. Each row is compared as its title followed by marks for
 * the row widgets that are visible. That way a single list assertion checks both the content and
 * the state of every row.
 */
package cn.com.alvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.com.alvevan.core.UserService;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.host.Host;
import cn.com.alvevan.server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogListPortraitTest {
	private ReportServer server;

	@Before
	public void setUp() throws Exception {
		// Reuses LandscapeMainViewTest.start, so each test starts with the app's singletons reset
		// and a new server.
		server = LandscapeMainViewTest.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads only the child views the ListView has laid out, so rows scrolled off screen are
	 * absent. ' +' is added for a visible nodeoffline view; ' []' for a visible, enabled
	 * nodechecked box; ' -' for a visible, disabled one; ' x' for a visible nodedel view. For
	 * example, a row showing both an enabled box and the delete view reads 'title [] x'.
	 */
	static List<String> rows(MainViewPortraitActivity list) {
		List<String> rtn = new ArrayList<String>();
		ListView view = (ListView) list.findViewById(R.id.catalog);
		for (int i = 0; i < view.getChildCount(); i++) {
			View row = view.getChildAt(i);
			String marks = row.findViewById(R.id.nodeoffline).getVisibility() == View.VISIBLE ? " +" : "";
			if (row.findViewById(R.id.nodechecked).getVisibility() == View.VISIBLE)
				marks += row.findViewById(R.id.nodechecked).isEnabled() ? " []" : " -";
			if (row.findViewById(R.id.nodedel).getVisibility() == View.VISIBLE)
				marks += " x";
			rtn.add(((TextView) row.findViewById(R.id.nodetitle)).getText() + marks);
		}
		return rtn;
	}

	static void click(MainViewPortraitActivity list, int position) throws Exception {
		ListView view = (ListView) list.findViewById(R.id.catalog);
		// The child index is passed as both position and id, which matches the adapter positions
		// only while the list has not been scrolled.
		view.performItemClick(view.getChildAt(position), position, position);
		Host.settle();
	}

	static void back(MainViewPortraitActivity list) throws Exception {
		// Sends the back key straight to onKeyDown, the handler under test for climbing one folder
		// level and for asking before exit at the top level.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.settle();
	}

	static MainViewPortraitActivity open() throws Exception {
		// The login window is set up before signing in. The list activity is then built directly
		// rather than started by UserService.
		Robolectric.buildActivity(LoginViewActivity.class).setup();
		Host.settle();
		assertTrue(new UserService().login("admin", "manager"));
		MainViewPortraitActivity list = Robolectric.buildActivity(MainViewPortraitActivity.class).setup().get();
		Host.settle();
		return list;
	}

	@Test
	public void foldersDrillInAndBackAndAReportOpens() throws Exception {
		MainViewPortraitActivity list = open();
		assertEquals(Arrays.asList("销售分析 +", "财务报表 +", "历史归档 +", "经营概览"), rows(list));
		click(list, 0);
		assertEquals("销售分析", ((TextView) list.findViewById(R.id.catalogtitle)).getText().toString());
		assertEquals(Arrays.asList("销售图册 +", "订单明细"), rows(list));
		click(list, 0);
		assertEquals(Arrays.asList("月度销售 +", "区域销售"), rows(list));
		// Clicking a report row starts an activity whose intent carries the report id and alias.
		// The list stays in the same folder, as the back press that follows shows.
		click(list, 1);
		Intent report = shadowOf(list.getApplication()).getNextStartedActivity();
		assertEquals("R_SALES_REGION", report.getStringExtra("id"));
		assertEquals("区域销售", report.getStringExtra("alias"));
		back(list);
		assertEquals(Arrays.asList("销售图册 +", "订单明细"), rows(list));
		back(list);
		assertEquals("目录", ((TextView) list.findViewById(R.id.catalogtitle)).getText().toString());
		assertEquals(4, rows(list).size());
		// A back press at the top level does not leave. It shows the exit confirmation dialog
		// instead.
		back(list);
		assertEquals("确定要退出吗？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	@Config(qualifiers = "h240dp")
	public void aScrolledListShowsItsOwnRows() throws Exception {
		MainViewPortraitActivity list = open();
		assertEquals(Arrays.asList("销售分析 +", "财务报表 +", "历史归档 +"), rows(list));
		ListView view = (ListView) list.findViewById(R.id.catalog);
		// On a 240dp-high screen only three rows are laid out. Scrolling by one list height is
		// expected to move the visible window down by exactly one row.
		view.scrollListBy(view.getHeight());
		assertEquals(Arrays.asList("财务报表 +", "历史归档 +", "经营概览"), rows(list));
	}

	@Test
	public void offlineSelectDownloadAndDelete() throws Exception {
		MainViewPortraitActivity list = open();
		click(list, 0);
		shadowOf(list).clickMenuItem(R.id.menu_offline);
		Host.settle();
		// In offline mode folder rows show a disabled box and report rows an enabled one. Clicking
		// a report only toggles its selection, so no activity starts.
		assertEquals(Arrays.asList("销售图册 -", "订单明细 []"), rows(list));
		click(list, 1);
		assertEquals(null, shadowOf(list.getApplication()).getNextStartedActivity());
		back(list);
		assertEquals(Arrays.asList("销售图册 +", "订单明细"), rows(list));

		shadowOf(list).clickMenuItem(R.id.menu_offline);
		Host.settle();
		ListView view = (ListView) list.findViewById(R.id.catalog);
		((CheckBox) view.getChildAt(1).findViewById(R.id.nodechecked)).setChecked(true);
		// With the box checked, pressing the offline item again downloads the page to
		// offline/<id>/index.html and leaves offline mode. The row then carries ' +'.
		shadowOf(list).clickMenuItem(R.id.menu_offline);
		Host.settle();
		assertTrue(new File(Utility.getFilesDir(), "offline/R_SALES_ORDER/index.html").exists());
		assertEquals(Arrays.asList("销售图册 +", "订单明细 +"), rows(list));

		shadowOf(list).clickMenuItem(R.id.menu_offline);
		Host.settle();
		// Entering offline mode again on a downloaded page adds the delete mark. Clicking it
		// removes the page's whole offline/<id> folder, not just its index file.
		assertEquals(Arrays.asList("销售图册 -", "订单明细 [] x"), rows(list));
		view.getChildAt(1).findViewById(R.id.nodedel).performClick();
		assertFalse(new File(Utility.getFilesDir(), "offline/R_SALES_ORDER").exists());
		back(list);
		assertEquals(Arrays.asList("销售图册 +", "订单明细"), rows(list));
	}
}
