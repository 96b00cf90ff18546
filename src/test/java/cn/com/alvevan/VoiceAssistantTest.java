/*
 * Robolectric tests for the voice assistant overlay on report and catalog pages. They cover
 * reading the AI settings at login, the floating SuspendButtonLayout menu, the mic button and its
 * recognizers, and how recognized text becomes an answer bubble, a page command or an opened
 * report. setUp clears the activities and the speech-control flag held by the shared AIUtility
 * singleton. Each test sets ai.available itself before opening pages, since the overlays are added
 * only when it is true. await polls with the main looper idled, so answers produced on other
 * threads reach the views before the assertions run.
 */
package cn.com.alvevan;

import static cn.com.alvevan.views.SuspendButtonLayout.STATUS_CLOSED;
import static cn.com.alvevan.views.SuspendButtonLayout.STATUS_CLOSING;
import static cn.com.alvevan.views.SuspendButtonLayout.STATUS_OPENED;
import static cn.com.alvevan.views.SuspendButtonLayout.STATUS_OPENING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.cloud.RecognizerResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.com.alvevan.core.AIUtility;
import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.LoginResult;
import cn.com.alvevan.host.Host;
import cn.com.alvevan.server.ReportServer;
import cn.com.alvevan.views.SuspendButtonLayout;

@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {
	private ReportServer server;
	/**
	 * The singleton persists across tests, which is why setUp resets its activity references.
	 */
	private final AIUtility ai = AIUtility.getInstance();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		server = Host.startServer();
		ai.setCurrentMainwActivity(null);
		ai.setCurrentWebViewActivity(null);
		ai.isSpeechControlShow = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void login() throws Exception {
		// Sets an activity as the current context and refreshes any existing Connector. It then
		// initialises the Connector again and requires a successful login, which also fills the AI
		// settings checked in the first test.
		Config.getInstance().setCurrentContext(Robolectric.buildActivity(Activity.class).setup().get());
		if (Connector.getInstance() != null)
			Connector.getInstance().refresh();
		Connector.init(RuntimeEnvironment.getApplication());
		assertEquals(LoginResult.SUCCEED, Connector.getInstance().login("admin", "manager"));
	}

	static WebViewActivity open(String id) throws Exception {
		// Builds the report activity straight from an intent with id and alias, without going
		// through a catalog.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("id", id).putExtra("alias", id);
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		Host.settle();
		return activity;
	}

	static void await(BooleanSupplier done) throws Exception {
		// Gives up after 200 rounds of 25 ms, about 5 seconds; the final assertTrue then fails if
		// the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void say(BaseActivity activity, String... pieces) throws Exception {
		for (int i = 0; i < pieces.length; i++) {
			// Each piece becomes one ws entry of the form {"cw":[{"w":piece}]} with sn counting
			// from 1, and only the last call passes true as the final flag. For example, say(a,
			// "销售", "。") sends sn 1 not final, then sn 2 final.
			JSONObject word = new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", pieces[i])));
			activity.onResult(new RecognizerResult(new JSONObject().put("sn", i + 1).put("ws", new JSONArray().put(word)).toString()), i == pieces.length - 1);
		}
	}

	private static String toast(Activity activity) {
		// The answer bubble; null means it is not in the layout, which the tests read as no answer
		// shown.
		TextView message = (TextView) activity.findViewById(R.id.message);
		return message == null ? null : message.getText().toString();
	}

	// An answer comes on a network thread; what it does to the page waits for the main thread, which
	// runs nothing while the test holds it.
	private static void awaitOnTheMainThread(WebView web, String url) throws Exception {
		// First sleeps up to 80 × 25 ms without idling and asserts the URL has not changed,
		// showing that the load waits for the main thread. await then idles until the URL starts
		// with url.
		String before = shadowOf(web).getLastLoadedUrl();
		for (int i = 0; i < 80 && before.equals(shadowOf(web).getLastLoadedUrl()); i++)
			Thread.sleep(25);
		assertEquals(before, shadowOf(web).getLastLoadedUrl());
		await(() -> shadowOf(web).getLastLoadedUrl().startsWith(url));
	}

	private static void touch(View view, int action, float x) {
		// Down time, event time and meta state are 0 and y is 1. Only x varies, and the tests use
		// x = -5000 to move the finger off the button.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
	}

	@Test
	public void loginReadsTheAiSettingsAndOnlyAnAvailableAssistantAddsItsOverlays() throws Exception {
		login();
		String serverUrl = "http://127.0.0.1:" + server.getPort();
		// Login alone leaves available false, and every AI address is built from the server
		// address.
		assertFalse(ai.available);
		assertEquals(serverUrl + "/ai", ai.aiServer);
		assertEquals(serverUrl + "/ai/chat", ai.chaturl);
		assertEquals(serverUrl + "/vision", ai.smartbiurl);
		assertEquals("admin", ai.userid);
		assertEquals("系统管理员", ai.username);
		assertFalse(ai.sessionkey.isEmpty());
		assertSame(AIUtility.EVoiceRecognitionEngineType.kVoiceRecognitionEngine_ifly, ai.engineType);
		WebViewActivity activity = open("R_HOME");
		// While available is false the aiMenu is never attached to a parent.
		assertNull(activity.aiMenu.getParent());

		ai.available = true;
		activity = open("R_HOME");
		// Pause and resume must not add the menu a second time, so exactly one child of content is
		// the aiMenu.
		activity.onPause();
		activity.onResume();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		int menus = 0;
		for (int i = 0; i < content.getChildCount(); i++)
			menus += content.getChildAt(i) == activity.aiMenu ? 1 : 0;
		assertEquals(1, menus);
		assertSame(content, activity.speechControls.getParent());
		assertEquals(View.GONE, activity.speechTips.getVisibility());
		assertEquals(View.GONE, activity.speechControls.getVisibility());
	}

	@Test
	public void theMenuOpensClosesAndItsFirstChildShowsTheMicControls() throws Exception {
		login();
		ai.available = true;
		WebViewActivity activity = open("R_HOME");
		SuspendButtonLayout menu = activity.aiMenu;
		// The menu's own listener is read by reflection and wrapped, so each status change is
		// recorded before it is forwarded.
		final SuspendButtonLayout.OnSuspendListener original = ReflectionHelpers.getField(menu, "listener");
		final List<Integer> states = new ArrayList<Integer>();
		menu.setOnSuspendListener(new SuspendButtonLayout.OnSuspendListener() {
			public boolean shouldChangeState() {
				return original.shouldChangeState();
			}

			public void onButtonStatusChanged(int status) {
				states.add(status);
				original.onButtonStatusChanged(status);
			}

			public void onChildButtonClick(int index) {
				original.onChildButtonClick(index);
			}
		});
		// Child 0 toggles the menu; child 1, the mic entry, is visible only while the menu is
		// open.
		menu.getChildAt(0).performClick();
		assertEquals(Arrays.asList(STATUS_OPENING, STATUS_OPENED), states);
		assertEquals(View.VISIBLE, menu.getChildAt(1).getVisibility());
		// Clicking child 1 closes the menu and shows the speech controls. When the original
		// listener is called directly, the controls stay visible on CLOSING and hide on CLOSED,
		// and the wrapper records neither call.
		menu.getChildAt(1).performClick();
		assertEquals(Arrays.asList(STATUS_OPENING, STATUS_OPENED, STATUS_CLOSING, STATUS_CLOSED), states);
		assertEquals(View.GONE, menu.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, activity.speechControls.getVisibility());
		original.onButtonStatusChanged(STATUS_CLOSING);
		assertEquals(View.VISIBLE, activity.speechControls.getVisibility());
		original.onButtonStatusChanged(STATUS_CLOSED);
		assertEquals(View.GONE, activity.speechControls.getVisibility());
		// Together these two clicks add only CLOSING and CLOSED and leave both the controls and
		// the mic entry hidden; a further click on child 0 opens the menu again.
		menu.getChildAt(1).performClick();
		menu.getChildAt(0).performClick();
		assertEquals(View.GONE, activity.speechControls.getVisibility());
		assertEquals(View.GONE, menu.getChildAt(1).getVisibility());
		assertEquals(6, states.size());
		menu.getChildAt(0).performClick();
		assertEquals(Arrays.asList(STATUS_OPENING, STATUS_OPENED, STATUS_CLOSING, STATUS_CLOSED, STATUS_CLOSING,
				STATUS_CLOSED, STATUS_OPENING, STATUS_OPENED), states);
	}

	@Test
	public void theMicStartsIflytekWhoseErrorShowsAToastAndReleaseStops() throws Exception {
		login();
		ai.available = true;
		WebViewActivity activity = open("R_HOME");
		activity.aiMenu.getChildAt(1).performClick();
		// Advances the main looper by 100 ms after opening the controls, before the mic is
		// pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View mic = activity.speechControls.findViewById(R.id.micBtn);
		// The iflytek recognizer is expected to fail with error code 1 here, so pressing the mic
		// shows two failure toasts and leaves the tips hidden.
		touch(mic, MotionEvent.ACTION_DOWN, 1);
		assertTrue(ShadowToast.showedToast("识别失败：本设备没有语音引擎（错误码：1）"));
		assertEquals("听写失败,错误码：1", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.speechTips.getVisibility());
		// A volume of 30 sets the tip image's ClipDrawable to level 9000, within ClipDrawable's
		// 0–10000 range.
		activity.onVolumeChanged(30, null);
		assertEquals(9000, ((ClipDrawable) ((ImageView) activity.speechTips.findViewById(R.id.imageView2)).getDrawable()).getLevel());
		touch(mic, MotionEvent.ACTION_MOVE, 1);
		// Releasing without moving off leaves the recognize_working text with the loading view
		// visible.
		touch(mic, MotionEvent.ACTION_UP, 1);
		assertEquals(activity.getString(R.string.recognize_working), activity.speechText.getText().toString());
		assertEquals(View.VISIBLE, activity.speechLoading.getVisibility());
	}

	@Test
	public void aNewUtteranceDropsThePiecesOfACancelledOneAndDestroyReleasesTheRecognizers() throws Exception {
		login();
		ai.available = true;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("id", "R_HOME").putExtra("alias", "R_HOME");
		ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		WebViewActivity activity = controller.get();
		// The platform SpeechRecognizer created during setup; destroying the activity must destroy
		// it too.
		android.speech.SpeechRecognizer baidu = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		activity.aiMenu.getChildAt(1).performClick();
		View mic = activity.speechControls.findViewById(R.id.micBtn);
		touch(mic, MotionEvent.ACTION_DOWN, 1);
		// Two non-final pieces are sent, then a move and release far to the left cancel the
		// utterance. The next utterance's answer is only its own text, so the cancelled pieces
		// were dropped.
		for (int sn = 1; sn <= 2; sn++) {
			JSONObject word = new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", sn == 1 ? "打开" : "经营概览")));
			activity.onResult(new RecognizerResult(new JSONObject().put("sn", sn).put("ws", new JSONArray().put(word)).toString()), false);
		}
		touch(mic, MotionEvent.ACTION_MOVE, -5000);
		touch(mic, MotionEvent.ACTION_UP, -5000);
		touch(mic, MotionEvent.ACTION_DOWN, 1);
		say(activity, "你好");
		assertEquals("你好", ShadowToast.getTextOfLatestToast());

		controller.pause().stop().destroy();
		assertTrue(shadowOf(baidu).isDestroyed());
	}

	@Test
	public void baiduIsChosenByTheSettingMovingOutCancelsAndItsResultOpensTheNamedReport() throws Exception {
		// The server's configs array is edited by reflection before login, so that
		// AI_Voice_Engine_type selects kVoiceRecognitionEngine_baidu, which drives the platform
		// SpeechRecognizer.
		JSONArray configs = ReflectionHelpers.getField(server, "configs");
		for (int i = 0; i < configs.length(); i++)
			if (configs.getJSONObject(i).getString("key").equals("AI_Voice_Engine_type"))
				configs.getJSONObject(i).put("value", "Baidu");
		login();
		assertSame(AIUtility.EVoiceRecognitionEngineType.kVoiceRecognitionEngine_baidu, ai.engineType);
		ai.available = true;
		final WebViewActivity activity = open("R_HOME");
		activity.aiMenu.getChildAt(1).performClick();
		View mic = activity.speechControls.findViewById(R.id.micBtn);
		touch(mic, MotionEvent.ACTION_DOWN, 1);
		assertEquals(View.VISIBLE, activity.speechTips.getVisibility());
		ShadowSpeechRecognizer baidu = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		// Pressing starts the recognizer with the extra vad=touch and shows the tips.
		assertEquals("touch", baidu.getLastRecognizerIntent().getStringExtra("vad"));
		// Moving far to the left switches the text to touch_up_to_cancel, and releasing there
		// hides the tips.
		touch(mic, MotionEvent.ACTION_MOVE, -5000);
		assertEquals(activity.getString(R.string.touch_up_to_cancel), activity.speechText.getText().toString());
		touch(mic, MotionEvent.ACTION_UP, -5000);
		assertEquals(View.GONE, activity.speechTips.getVisibility());
		touch(mic, MotionEvent.ACTION_DOWN, 1);
		// ERROR_CLIENT maps to its own failure toast and hides the tips.
		baidu.triggerOnError(android.speech.SpeechRecognizer.ERROR_CLIENT);
		assertEquals("识别失败：其它客户端错误", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.speechTips.getVisibility());

		Bundle results = new Bundle();
		// The result text arrives in brackets; the toast shows it without them, and the named
		// report becomes the current page.
		results.putStringArrayList("results_recognition", new ArrayList<String>(Arrays.asList("[月度销售]")));
		baidu.triggerOnResults(results);
		assertEquals("月度销售", ShadowToast.getTextOfLatestToast());
		await(() -> "R_SALES_MONTH".equals(activity.getCurrentPageId()));
	}

	@Test
	public void answersShowAsToastsRunPageCommandsOrRefuseHiddenReports() throws Exception {
		login();
		ai.available = true;
		final WebViewActivity activity = open("R_HOME");
		final WebView web = (WebView) activity.findViewById(R.id.wv);
		// A word followed by a full stop answers with a numbered, left-aligned list of matching
		// reports. A phrase with no match gets a centred message, and a report hidden on mobile is
		// refused.
		say(activity, "销售", "。");
		await(() -> toast(activity) != null);
		assertEquals("打开哪一个报表？\n1，销售图册\n2，月度销售\n3，区域销售\n4，2023年销售\n", toast(activity));
		assertEquals(Gravity.LEFT, ((LinearLayout.LayoutParams) activity.findViewById(R.id.message).getLayoutParams()).gravity);
		say(activity, "你好");
		await(() -> toast(activity).startsWith("没有"));
		assertEquals("没有找到“你好”对应的报表", toast(activity));
		assertEquals(Gravity.CENTER, ((LinearLayout.LayoutParams) activity.findViewById(R.id.message).getLayoutParams()).gravity);
		say(activity, "打开成本分析");
		await(() -> toast(activity).startsWith("无法"));
		assertEquals("无法打开:该资源设置为手机终端不显示", toast(activity));

		// A valid open command changes the page through a javascript:jsChangeParams load and
		// removes the bubble. The next phrases load jsDoNextPage() and then finish the activity.
		say(activity, "打开经营概览");
		awaitOnTheMainThread(web, "javascript:jsChangeParams");
		assertNull(toast(activity));
		say(activity, "下一页");
		awaitOnTheMainThread(web, "javascript:jsDoNextPage()");
		say(activity, "关闭报表");
		await(() -> activity.isFinishing());
	}

	@Test
	public void onTheCatalogListAnswersShowThereAndAReportOpensInAReportView() throws Exception {
		login();
		ai.available = true;
		final MainViewPortraitActivity list = Robolectric.buildActivity(MainViewPortraitActivity.class).setup().get();
		Host.settle();
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on any thread are collected instead of ending the run, the earlier handler is
		// put back in finally, and the list must be empty at the end.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// On the catalog, a page command has no page to act on, yet it must not crash.
			say(list, "下一页");
			say(list, "你好");
			await(() -> toast(list) != null);
			assertEquals("没有找到“你好”对应的报表", toast(list));
			say(list, "打开经营概览");
			await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			// After the sessions expire, the next answer's JSON lacks data, and the JSONException
			// message becomes the bubble text.
			server.expireSessions();
			say(list, "下一页");
			await(() -> "No value for data".equals(toast(list)));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// The report started from the catalog carries the id, the alias and ai=true.
		Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("R_HOME", report.getStringExtra("id"));
		assertEquals("经营概览", report.getStringExtra("alias"));
		assertTrue(report.getBooleanExtra("ai", false));
		assertEquals(Arrays.asList(), crashes);
	}

	@Test
	public void theHelpChildShowsAnOverlayThatATouchRemovesAndItsButtonOpensTheHelpAddress() throws Exception {
		login();
		ai.available = true;
		WebViewActivity activity = open("R_HOME");
		// Child 0 opens the menu and child 3 adds helpView to content. A touch removes the
		// overlay, and button2 starts ACTION_VIEW on the help address.
		activity.aiMenu.getChildAt(0).performClick();
		activity.aiMenu.getChildAt(3).performClick();
		assertSame(activity.findViewById(android.R.id.content), activity.helpView.getParent());
		touch(activity.helpView, MotionEvent.ACTION_DOWN, 1);
		assertNull(activity.helpView.getParent());
		activity.aiMenu.getChildAt(0).performClick();
		activity.aiMenu.getChildAt(3).performClick();
		activity.helpView.findViewById(R.id.button2).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://help.example", intent.getDataString());
	}
}
