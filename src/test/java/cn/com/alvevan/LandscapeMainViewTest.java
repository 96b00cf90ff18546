/*
 * Robolectric tests of the landscape main view, each run against a fresh ReportServer. Helpers
 * walk the view tree to collect tab titles, thumbnail aliases and the overlay marks on each
 * thumbnail, and they check the next intent that was started. This lets assertions compare plain
 * lists. The tests cover sign-in and tabs, server search with screenshot refresh, dragging a
 * thumbnail onto favourites, offline download and delete, and a session without network that works
 * from cached data.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.InteractionHandler;
import cn.com.alvevan.core.UserService;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.host.Host;
import cn.com.alvevan.server.ReportServer;
import cn.com.alvevan.views.FavoritesView;
import cn.com.alvevan.views.ThumbView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LandscapeMainViewTest {
	private ReportServer server;

	@Before
	public void setUp() throws Exception {
		server = start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A fresh server; the app's singletons forget the previous test's session, config and third layer. */
	static ReportServer start() throws Exception {
		cn.com.alvevan.core.Config.getInstance().setCurrentContext(Host.setUp());
		cn.com.alvevan.core.Config.getInstance().reloadConfig();
		Connector.getInstance().refresh();
		InteractionHandler.getInstance().exitThirdLayer();
		return Host.startServer();
	}

	/** Logs in on the login window and opens the main view, as the login page does. */
	static Activity login(String user, String password) throws Exception {
		Robolectric.buildActivity(LoginViewActivity.class).setup();
		Host.settle();
		// Signs in through UserService rather than the login form. The login window is set up
		// beforehand; callers then check the activity read back from Host.startNext.
		assertTrue(new UserService().login(user, password));
		new UserService().openMainView();
		Activity main = Host.startNext();
		Host.settle();
		return main;
	}

	/**
	 * A depth-first walk that collects ThumbViews in child order. It does not look inside a
	 * ThumbView it finds. The same list is filled and returned, so callers pass a new one.
	 */
	static List<ThumbView> thumbs(View view, List<ThumbView> found) {
		if (view instanceof ThumbView)
			found.add((ThumbView) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				thumbs(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	static List<String> aliases(View view) throws Exception {
		List<String> rtn = new ArrayList<String>();
		// Each thumbnail's tag is a JSONObject, and the alias field is read from it.
		for (ThumbView thumb : thumbs(view, new ArrayList<ThumbView>()))
			rtn.add(((JSONObject) thumb.getTag()).getString("alias"));
		return rtn;
	}

	/**
	 * Returns the first thumbnail whose alias matches, or null when none does.
	 */
	static ThumbView thumb(View view, String alias) throws Exception {
		for (ThumbView thumb : thumbs(view, new ArrayList<ThumbView>()))
			if (((JSONObject) thumb.getTag()).getString("alias").equals(alias))
				return thumb;
		return null;
	}

	/** The resource ids of the marks drawn over a thumbnail (check, selection, hourglass...). */
	static List<Integer> marks(ThumbView thumb) {
		List<Integer> rtn = new ArrayList<Integer>();
		// Index 0 of the thumbnail's layout is skipped because the loop starts at 1. Each later
		// ImageView is reported by the drawable resource it was created from, in layout order. An
		// empty list means the thumbnail has no marks.
		RelativeLayout layout = (RelativeLayout) thumb.getChildAt(0);
		for (int i = 1; i < layout.getChildCount(); i++)
			rtn.add(shadowOf(((ImageView) layout.getChildAt(i)).getDrawable()).getCreatedFromResId());
		return rtn;
	}

	static List<String> tabs(Activity main) {
		List<String> rtn = new ArrayList<String>();
		// tabs() keeps only the TextView children of the strip, while tab() indexes all of its
		// children. So an index passed to tab() counts any non-text children as well.
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabsView)).getChildAt(0);
		for (int i = 0; i < strip.getChildCount(); i++)
			if (strip.getChildAt(i) instanceof TextView)
				rtn.add(((TextView) strip.getChildAt(i)).getText().toString());
		return rtn;
	}

	static View tab(Activity main, int index) {
		return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabsView)).getChildAt(0)).getChildAt(index);
	}

	static Intent started(String id) {
		// Consumes the next started intent and checks that it targets WebViewActivity with the
		// given id. If nothing was started, the intent is null and the test fails with a
		// NullPointerException rather than an assertion message.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("id"));
		return intent;
	}

	@Test
	public void loginOpensGreetingTabsAndThumbnailsAndBackAsksBeforeExit() throws Exception {
		Activity main = login("admin", "manager");
		assertTrue(main instanceof MainViewActivity);
		assertEquals("您好，系统管理员 ", ((TextView) main.findViewById(R.id.helloTextView)).getText().toString());
		assertEquals(Arrays.asList("销售分析", "财务报表", "历史归档", "经营概览"), tabs(main));
		// The selected tab is the one with a background. Selecting tab 1 clears tab 0's background
		// and loads that folder's thumbnails.
		assertTrue(tab(main, 0).getBackground() != null);
		assertEquals(Arrays.asList("销售图册", "订单明细"), aliases(main.findViewById(R.id.thumbsView)));

		tab(main, 1).performClick();
		Host.settle();
		assertNull(tab(main, 0).getBackground());
		assertEquals(Arrays.asList("利润表", "成本分析"), aliases(main.findViewById(R.id.thumbsView)));
		// A second click on the tab that is already selected keeps it selected.
		tab(main, 1).performClick();
		assertTrue(tab(main, 1).getBackground() != null);

		thumb(main.findViewById(R.id.thumbsView), "利润表").getImageView().performClick();
		assertEquals("利润表", started("R_FIN_PROFIT").getStringExtra("alias"));

		// The first back press only shows the exit question. The negative button leaves the
		// activity running; on the second press, the positive button finishes it.
		main.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定要退出吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(main.isFinishing());
	}

	/**
	 * Focus is set both through requestFocus and through the shadow's current focus before the
	 * text goes in. byButton picks between the search button and the IME search action.
	 */
	static void search(Activity main, String text, boolean byButton) {
		EditText input = (EditText) main.findViewById(R.id.searchTextInput);
		input.requestFocus();
		shadowOf(main).setCurrentFocus(input);
		input.setText(text);
		if (byButton)
			main.findViewById(R.id.imageButtonSearch).performClick();
		else
			input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void searchByServerClearRefreshAndHome() throws Exception {
		Activity main = login("admin", "manager");
		// A screenshot file is planted for a page before the search. Afterwards a screenshot for
		// another result must exist, and this planted file must be gone.
		File stale = new File(main.getFilesDir(), "screenshot/R_SALES_REGION");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		search(main, "销售", true);
		Host.settle();
		// A search replaces the tabs with a single result-count tab. The five matches span levels,
		// from an entry that is also a top-level tab down to single reports.
		assertEquals(Arrays.asList("搜索结果共5项"), tabs(main));
		View thumbsView = main.findViewById(R.id.thumbsView);
		assertEquals(Arrays.asList("销售分析", "销售图册", "月度销售", "区域销售", "2023年销售"), aliases(thumbsView));
		assertTrue(new File(main.getFilesDir(), "screenshot/R_SALES_MONTH").exists());
		// The result thumbnail must show something other than the sample_screen_shot placeholder
		// resource.
		assertTrue(R.drawable.sample_screen_shot != shadowOf(thumb(thumbsView, "月度销售").getImageView().getDrawable()).getCreatedFromResId());
		assertFalse(stale.exists());

		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabsView)).getChildAt(0);
		// The last child of the strip clears the search. That brings back the four tabs and the
		// first tab's thumbnails.
		strip.getChildAt(strip.getChildCount() - 1).performClick();
		Host.settle();
		assertEquals(4, tabs(main).size());
		assertEquals(Arrays.asList("销售图册", "订单明细"), aliases(thumbsView));

		tab(main, 1).performClick();
		// Even with tab 1 selected, refresh returns to the first tab's thumbnails. It also writes
		// icons/sales.png into the files directory.
		main.findViewById(R.id.imageButtonRefresh).performClick();
		Host.settle();
		assertEquals(4, tabs(main).size());
		assertEquals(Arrays.asList("销售图册", "订单明细"), aliases(thumbsView));
		assertTrue(new File(main.getFilesDir(), "icons/sales.png").exists());

		main.findViewById(R.id.imageButtonHome).performClick();
		// With no first page configured, Home starts nothing. After setFirstPageId it opens that
		// page in WebViewActivity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		cn.com.alvevan.core.Config.getInstance().setFirstPageId("R_HOME");
		main.findViewById(R.id.imageButtonHome).performClick();
		assertEquals("首页", started("R_HOME").getStringExtra("alias"));
	}

	@Test
	public void dragThumbnailOntoFavouritesAndLongPressToRemove() throws Exception {
		Activity main = login("admin", "manager");
		search(main, "月度", false);
		Host.settle();
		ImageView image = thumb(main.findViewById(R.id.thumbsView), "月度销售").getImageView();
		FavoritesView favorites = (FavoritesView) main.findViewById(R.id.favoritesView);
		int[] at = new int[2];
		favorites.getLocationOnScreen(at);
		// x is two fifths of the bar's width plus 10 pixels from its left edge; for example, a
		// 500-pixel bar gives left + 210. y is 10 pixels below its top. The drop made there lands
		// in slot index 2, as the saved favourites show.
		int x = at[0] + favorites.getWidth() / 5 * 2 + 10, y = at[1] + 10;
		int alpha = image.getDrawable().getAlpha();
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		image.performLongClick();
		// Drops at 10 pixels above the bar and just past its right edge must add nothing. After
		// the second of these the drawable's alpha is back to its value before the drag.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, at[1] - 10, 0));
		assertEquals("[]", cn.com.alvevan.core.Config.getInstance().getFavorites().toString());
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		image.performLongClick();
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at[0] + favorites.getWidth() + 10, y, 0));
		assertEquals("[]", cn.com.alvevan.core.Config.getInstance().getFavorites().toString());
		assertEquals(alpha, image.getDrawable().getAlpha());
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		image.performLongClick();
		// During the move over the bar, it holds three children.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
		assertEquals(3, favorites.getChildCount());
		image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
		Host.settle();
		assertEquals("已添加到收藏夹", ShadowToast.getTextOfLatestToast());
		// Favourites are stored as an array with null in empty slots. Here only index 2 holds the
		// page's id and alias.
		assertEquals("[null,null,{\"id\":\"R_SALES_MONTH\",\"alias\":\"月度销售\"}]",
				cn.com.alvevan.core.Config.getInstance().getFavorites().toString());
		ViewGroup slot = (ViewGroup) favorites.getChildAt(2);
		slot.getChildAt(0).performClick();
		started("R_SALES_MONTH");

		// A long press adds a second child to the slot. Back removes it without the exit dialog
		// appearing, and clicking it instead empties the slot to null and removes its view.
		slot.getChildAt(0).performLongClick();
		assertEquals(2, slot.getChildCount());
		main.onBackPressed();
		assertEquals(1, slot.getChildCount());
		assertNull(ShadowDialog.getLatestDialog());
		slot.getChildAt(0).performLongClick();
		slot.getChildAt(1).performClick();
		Host.settle();
		assertEquals("[null,null,null]", cn.com.alvevan.core.Config.getInstance().getFavorites().toString());
		assertEquals(0, ((ViewGroup) favorites.getChildAt(2)).getChildCount());
	}

	@Test
	public void offlineSelectionDownloadDeleteAndBackOut() throws Exception {
		MainViewActivity main = (MainViewActivity) login("admin", "manager");
		View thumbsView = main.findViewById(R.id.thumbsView);
		ThumbView book = thumb(thumbsView, "销售图册"), order = thumb(thumbsView, "订单明细");
		// In offline mode a downloadable page gets the grey add mark and the other thumbnail gets
		// none. Back leaves offline mode without asking to exit.
		shadowOf(main).clickMenuItem(R.id.menu_offline);
		assertEquals(Arrays.asList(), marks(book));
		assertEquals(Arrays.asList(R.drawable.button_add_icon_gray), marks(order));
		main.onBackPressed();
		assertEquals(Arrays.asList(), marks(order));
		assertNull(ShadowDialog.getLatestDialog());

		shadowOf(main).clickMenuItem(R.id.menu_offline);
		// While selecting, a click marks the page instead of opening it. The menu item then
		// downloads the page, returns to OFFLINE_NO and shows the check mark.
		order.getImageView().performClick();
		assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
		assertEquals(Arrays.asList(R.drawable.button_add_icon), marks(order));
		shadowOf(main).clickMenuItem(R.id.menu_offline);
		Host.settle();
		assertTrue(new File(Utility.getFilesDir(), "offline/R_SALES_ORDER/index.html").exists());
		assertEquals(Constants.OFFLINE_NO, main.getOffline());
		assertEquals(Arrays.asList(R.drawable.check_icon), marks(order));
		order.getImageView().performClick();
		started("R_SALES_ORDER");
		// The other thumbnail opens ThirdLayerActivity rather than a web page.
		book.getImageView().performClick();
		assertTrue(Host.startNext() instanceof ThirdLayerActivity);

		shadowOf(main).clickMenuItem(R.id.menu_offline);
		// A downloaded page in offline mode shows a remove mark before the grey add mark. Clicking
		// the remove mark deletes the download and leaves only the add mark.
		assertEquals(Arrays.asList(R.drawable.removeicon, R.drawable.button_add_icon_gray), marks(order));
		((RelativeLayout) order.getChildAt(0)).getChildAt(1).performClick();
		assertFalse(new File(Utility.getFilesDir(), "offline/R_SALES_ORDER/index.html").exists());
		assertEquals(Arrays.asList(R.drawable.button_add_icon_gray), marks(order));
		main.onBackPressed();
		assertEquals(Arrays.asList(), marks(order));

		// With the server stopped, the offline menu item puts no marks on any thumbnail.
		server.stop();
		shadowOf(main).clickMenuItem(R.id.menu_offline);
		assertEquals(Arrays.asList(), marks(book));
		assertEquals(Arrays.asList(), marks(order));
	}

	@Test
	public void offlineSessionSearchesTheCachedTabsAndOpensOnlyDownloadedPages() throws Exception {
		Activity online = login("admin", "manager");
		// A page is downloaded while online. The network is then cut and the user signs in again.
		// The main view must be built from cached tabs, show the check mark only on the downloaded
		// page, and open only that page.
		Utility.downloadPage(online, "R_SALES_ORDER");
		Connector.getInstance().refresh();
		Host.setNetwork(false);
		Activity main = login("admin", "manager");
		assertFalse(Connector.getInstance().isConnected());
		assertEquals("无法连接服务器", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("销售分析", "财务报表", "历史归档", "经营概览"), tabs(main));
		View thumbsView = main.findViewById(R.id.thumbsView);
		assertEquals(Arrays.asList(R.drawable.check_icon), marks(thumb(thumbsView, "订单明细")));
		assertEquals(Arrays.asList(), marks(thumb(thumbsView, "销售图册")));
		thumb(thumbsView, "订单明细").getImageView().performClick();
		started("R_SALES_ORDER");

		tab(main, 1).performClick();
		// A page that was not downloaded does not open, and a toast says a server connection is
		// needed.
		thumb(thumbsView, "成本分析").getImageView().performClick();
		assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
		assertEquals("必须连接服务器才能打开此页面", ShadowToast.getTextOfLatestToast());

		// Searching works from cached data. 'region' finds a page whose alias does not contain
		// that text, so matching covers more than the alias.
		search(main, "月度", false);
		assertEquals(Arrays.asList("月度销售"), aliases(thumbsView));
		ImageView image = thumb(thumbsView, "月度销售").getImageView();
		int[] at = new int[2];
		main.findViewById(R.id.favoritesView).getLocationOnScreen(at);
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		image.performLongClick();
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + 10, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
		// Dropping onto favourites while offline adds nothing.
		assertEquals("[]", cn.com.alvevan.core.Config.getInstance().getFavorites().toString());
		search(main, "region", false);
		assertEquals(Arrays.asList("区域销售"), aliases(thumbsView));
		assertEquals(Arrays.asList("搜索结果共1项"), tabs(main));

		// Offline mode cannot be entered without a connection; a toast says that downloading is
		// not possible offline.
		shadowOf(main).clickMenuItem(R.id.menu_offline);
		assertEquals("离线状态下无法下载", ShadowToast.getTextOfLatestToast());
	}
}
