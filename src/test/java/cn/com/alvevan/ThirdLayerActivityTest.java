/*
 * Landscape Robolectric tests for the folder page, a ThirdLayerActivity opened from a folder
 * thumbnail in the main view. They cover its grid of reports, its tab strip of folders, downloaded
 * screenshots, and offline selection and download. Helpers imported from LandscapeMainViewTest log
 * in, search, find thumbnails and read their aliases and marks. setUp starts the server through
 * that class and tearDown stops it. openFolder searches for the folder name before clicking, so
 * the folder's thumbnail is in the grid when it is looked up.
 */
package cn.com.alvevan;

import static cn.com.alvevan.LandscapeMainViewTest.aliases;
import static cn.com.alvevan.LandscapeMainViewTest.login;
import static cn.com.alvevan.LandscapeMainViewTest.marks;
import static cn.com.alvevan.LandscapeMainViewTest.search;
import static cn.com.alvevan.LandscapeMainViewTest.started;
import static cn.com.alvevan.LandscapeMainViewTest.thumb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.com.alvevan.core.Utility;
import cn.com.alvevan.host.Host;
import cn.com.alvevan.server.ReportServer;

/**
 * The land qualifier makes Robolectric load the landscape resources for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ThirdLayerActivityTest {
	private ReportServer server;

	@Before
	public void setUp() throws Exception {
		server = LandscapeMainViewTest.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the folder found by searching the main view for its name. */
	static Activity openFolder(Activity main, String alias) throws Exception {
		search(main, alias, false);
		Host.settle();
		thumb(main.findViewById(R.id.thumbsView), alias).getImageView().performClick();
		Activity third = Host.startNext();
		Host.settle();
		return third;
	}

	/**
	 * The scroll view holds one container whose children are the tabs. In each tab, child 1 is the
	 * icon ImageView and child 2 the TextView label.
	 */
	static ViewGroup tabStrip(Activity third) {
		return (ViewGroup) ((ViewGroup) third.findViewById(R.id.tabScrollView)).getChildAt(0);
	}

	@Test
	public void folderOpensTheGridAndIconTabs() throws Exception {
		Activity main = login("admin", "manager");
		main.findViewById(R.id.imageButtonRefresh).performClick();
		Host.settle();
		Activity third = openFolder(main, "销售分析");
		assertTrue(third instanceof ThirdLayerActivity);
		View grid = third.findViewById(R.id.thirdThumbsView);
		assertEquals(Arrays.asList("销售图册", "订单明细"), aliases(grid));
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < tabStrip(third).getChildCount(); i++)
			tabs.add(((TextView) ((ViewGroup) tabStrip(third).getChildAt(i)).getChildAt(2)).getText().toString());
		assertEquals(Arrays.asList("销售分析", "财务报表", "历史归档"), tabs);
		ViewGroup sales = (ViewGroup) tabStrip(third).getChildAt(0), finance = (ViewGroup) tabStrip(third).getChildAt(1);
		// The current tab gets a ColorDrawable background. A folder with its own icon shows that
		// icon, while the second tab falls back to default_icon.
		assertTrue(sales.getBackground() instanceof ColorDrawable);
		assertTrue(R.drawable.default_icon != shadowOf(((ImageView) sales.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.default_icon, shadowOf(((ImageView) finance.getChildAt(1)).getDrawable()).getCreatedFromResId());

		// Clicking a tab's label switches the grid to that folder's reports; started checks which
		// report a thumbnail click opened.
		finance.getChildAt(2).performClick();
		Host.settle();
		assertEquals(Arrays.asList("利润表", "成本分析"), aliases(grid));
		thumb(grid, "利润表").getImageView().performClick();
		started("R_FIN_PROFIT");
		sales.performClick();
		Host.settle();
		thumb(grid, "销售图册").getImageView().performClick();
		started("R_SALES_BOOK");

		// Back finishes the folder page, and clicking the folder thumbnail in main again starts a
		// new one.
		third.onBackPressed();
		assertTrue(third.isFinishing());
		thumb(main.findViewById(R.id.thumbsView), "销售分析").getImageView().performClick();
		assertTrue(Host.startNext() instanceof ThirdLayerActivity);
	}

	@Test
	public void aScreenshotDownloadedForTheGridShowsThere() throws Exception {
		// Here the folder is a report book whose child reports fill the grid. A stored screenshot
		// file replaces the sample_screen_shot image.
		Activity third = openFolder(login("admin", "manager"), "销售图册");
		ImageView month = thumb(third.findViewById(R.id.thirdThumbsView), "月度销售").getImageView();
		assertTrue(new File(third.getFilesDir(), "screenshot/R_SALES_MONTH").exists());
		assertTrue(R.drawable.sample_screen_shot != shadowOf(month.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void offlineSelectionAndDownloadInTheGrid() throws Exception {
		Activity third = openFolder(login("admin", "manager"), "财务报表");
		View grid = third.findViewById(R.id.thirdThumbsView);
		// check_icon marks a report already stored offline. In offline mode the same thumbnail
		// shows removeicon and the gray add icon.
		assertEquals(Arrays.asList(R.drawable.check_icon), marks(thumb(grid, "利润表")));
		shadowOf(third).clickMenuItem(R.id.menu_offline);
		assertEquals(Arrays.asList(R.drawable.removeicon, R.drawable.button_add_icon_gray), marks(thumb(grid, "利润表")));
		// In offline mode, back only leaves the mode and brings the check mark back; it does not
		// finish the activity.
		third.onBackPressed();
		assertFalse(third.isFinishing());
		assertEquals(Arrays.asList(R.drawable.check_icon), marks(thumb(grid, "利润表")));

		shadowOf(third).clickMenuItem(R.id.menu_offline);
		// In offline mode a tap selects the report instead of starting it. The next menu click
		// downloads the selection and leaves offline mode.
		thumb(grid, "成本分析").getImageView().performClick();
		assertNull(shadowOf(third.getApplication()).getNextStartedActivity());
		shadowOf(third).clickMenuItem(R.id.menu_offline);
		Host.settle();
		assertTrue(new File(Utility.getFilesDir(), "offline/R_FIN_COST/index.html").exists());
		assertEquals(Arrays.asList(R.drawable.check_icon), marks(thumb(grid, "成本分析")));
		third.onBackPressed();
		assertTrue(third.isFinishing());
	}
}
