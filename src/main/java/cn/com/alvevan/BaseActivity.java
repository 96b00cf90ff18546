/*
 * Base screen that the app's activities extend. It adds a floating AI menu, a hold-to-talk speech
 * overlay and a help overlay on top of each screen's content, and re-checks the login each time
 * the screen resumes. A press on the mic button starts either a baidu recognizer or an iflytek
 * SpeechRecognizer, depending on AIUtility's engineType. Both engines' result callbacks pass the
 * final text to AIUtility in single or pair mode. Error alerts are queued so one dialog shows at a
 * time: the showingAlert flag and showingDialog are static and shared by every instance, while
 * each activity keeps its own queue.
 */
package cn.com.alvevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alvevan.core.AIUtility;
import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.LoginResult;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.thirdpart.iflytek.speech.util.ApkInstaller;
import cn.com.alvevan.thirdpart.iflytek.speech.util.JsonParser;
import cn.com.alvevan.thirdpart.zxing.activity.CaptureActivity;
import cn.com.alvevan.views.SuspendButtonLayout;

import com.baidu.speech.VoiceRecognitionService;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity implements RecognitionListener,InitListener,RecognizerListener {

	/**
	 * Stays -1 until onCreate derives it from the screenOrientation preference; a subclass that
	 * sets a value of 0 or more before onCreate skips that lookup.
	 */
	protected int requestedOrientation = -1;
	/**
	 * Chooses which AIUtility handler gets recognized text: true routes to
	 * handleSingleModeInputText, false to handlePaireModeInputText.
	 */
	protected boolean singleMode = true;

	protected BaseActivity() {
		Utility.initHandler();
	}

	@Override
	protected void onDestroy() {
		// Takes this activity out of the shared registry that onCreate added it to, then releases
		// both recognizers created in onCreate.
		Utility.activities.remove(this);
		speechRecognizer.destroy();
		iflySR.destroy();
		// showingDialog is static, so another activity may own it; the dialog's base context is
		// compared with this activity so only a dialog built here is dismissed.
		if (showingDialog != null && ((ContextWrapper) showingDialog.getContext()).getBaseContext() == this) {
			showingDialog.dismiss();
			showingDialog = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utility.activities.add(this);
		Config.getInstance().setCurrentContext(this);
		
		// Preference mapping: "SENSOR" gives free rotation, "LANDSCAPE" gives sensor landscape,
		// and any value starting with "PORTRAIT" gives sensor portrait. Any other value leaves the
		// field at -1.
		if (this.requestedOrientation < 0) {
			String orientation = PreferenceManager.getDefaultSharedPreferences(this).getString("screenOrientation", Config.getInstance().getDefaultOrientation());
			if (orientation.equals("SENSOR")) {
				this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			}
			else if (orientation.equals("LANDSCAPE")) {
				this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}
			else if (orientation.startsWith("PORTRAIT")) {
				this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			}
		}

		super.onCreate(savedInstanceState);
		
		// Recognizers and overlay views are created once per activity instance, but the views are
		// only inflated here; onResume attaches them.
		initBDSpeeckRecognizer();
		initIflySpeechRecognizer();
		loadViews();
	}
	
	private android.speech.SpeechRecognizer speechRecognizer;
	
	private void initBDSpeeckRecognizer()
	{
		// Binds the platform SpeechRecognizer API to the baidu VoiceRecognitionService component,
		// with this activity as the RecognitionListener.
		speechRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(this, new ComponentName(this, VoiceRecognitionService.class));
		speechRecognizer.setRecognitionListener(this);
	}
	
	private SpeechRecognizer iflySR;
	private void initIflySpeechRecognizer() 
	{
		// mInitListener, not this activity's own onInit, receives the init code, so init failures
		// are only logged.
		iflySR = SpeechRecognizer.createRecognizer(this, mInitListener);
		mInstaller = new ApkInstaller(this);
		
		//设置参数
		iflySR.setParameter("params", null);
		// Requests JSON results in Mandarin for zh_cn with asr_ptt "0", and asks for the audio to
		// be saved as wav under msc/iat.wav on external storage.
		iflySR.setParameter("engine_type", mEngineType);
		iflySR.setParameter("result_type", "json");
		iflySR.setParameter("language", "zh_cn");
		iflySR.setParameter("accent", "mandarin");
		iflySR.setParameter("asr_ptt", "0");
		iflySR.setParameter("audio_format", "wav");
		iflySR.setParameter("asr_audio_path", Environment.getExternalStorageDirectory()+"/msc/iat.wav");
	}
		
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Clears the static alert flag so an alert chain left open by another screen cannot block
		// new alerts here.
		showingAlert = false;
		super.onResume();

		Config.getInstance().setCurrentContext(this);
		this.checkLoginStatus();
		// Detaching before attaching keeps each overlay from being added twice. It also places the
		// overlays above whatever content exists at resume time.
		this.removeViews();
		this.addViews();
		this.updateSpeechControlsVisibility();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Relies on loadViews having created aiMenu during onCreate.
		aiMenu.exchangeSize();
	}

	SuspendButtonLayout aiMenu;
	View speechTips;
	View speechControls;
	View helpView;
	TextView speechText;
	ImageView speechMic;
	ImageView speechLoading;
	View speechWave;
	/**
	 * Inflates the overlays and wires their listeners without attaching them. addViews attaches
	 * them on resume, and only when AIUtility reports that the AI features are available.
	 */
	void loadViews() {
		//语音提示
		speechTips = View.inflate(this, R.layout.speechtips, null);
		//语音麦克按钮
		speechControls = View.inflate(this, R.layout.speechcontrol, null);
		//语音帮助按钮
		helpView = View.inflate(this, R.layout.aihelpview, null);
		
		speechWave = speechTips.findViewById(R.id.wave);
		speechText = (TextView)speechTips.findViewById(R.id.speech_text);
		speechMic = (ImageView)speechTips.findViewById(R.id.micImageView);
		speechLoading = (ImageView)speechTips.findViewById(R.id.imageViewLoading);
		speechLoading.setVisibility(View.GONE);
		
		//按钮处理
		aiMenu = new SuspendButtonLayout(this, null);
				
		//语音输入按钮
		View btn = speechControls.findViewById(R.id.micBtn);
		btn.setOnTouchListener(new View.OnTouchListener() {

			Rect rect;
			private boolean cancelling;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Records the button's bounds in its parent's coordinates; MOVE compares the
					// finger against them to decide whether release will cancel.
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					cancelling = false;
					speechTips.setVisibility(View.VISIBLE);
					if(AIUtility.getInstance().engineType == AIUtility.EVoiceRecognitionEngineType.kVoiceRecognitionEngine_baidu){
						// Cancels any unfinished session before starting a new one. The forced
						// "touch" vad value is set after bindParams, so it overrides any vad
						// preference.
						speechRecognizer.cancel();
						Intent intent = new Intent();
						bindParams(intent);
						intent.putExtra("vad", "touch");
						speechRecognizer.startListening(intent);
					}else{
						// Clears the chunks collected in the previous session so getResult
						// rebuilds the text from this session only.
						iflyResults.clear();
						int ret=iflySR.startListening(BaseActivity.this);
						if(ret != 0){
							print("听写失败,错误码："+ret);
						}else {
							Log.i(TAG, "讯飞识别开始");
						}
					}
					hideSpeechLoading();
					return true;
				case MotionEvent.ACTION_MOVE:
					// Touch coordinates are relative to the button, so adding getLeft/getTop moves
					// them into the parent's space. For example, with the button spanning 100..200
					// by 500..600, a touch at (50, -30) maps to (150, 470), which is outside, so
					// release cancels.
					if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
						speechText.setText(R.string.touch_up_to_cancel);
						cancelling = true;
					} else {
						speechText.setText(R.string.move_up_to_cancel);
						cancelling = false;
					}
					return true;
				case MotionEvent.ACTION_UP:
					// A release outside the button discards the audio and hides the tips. A
					// release inside stops listening so the engine returns a result, and the
					// loading state shows until a result or error callback hides the tips.
					if (cancelling) {
						if(AIUtility.getInstance().engineType == AIUtility.EVoiceRecognitionEngineType.kVoiceRecognitionEngine_baidu){
							speechRecognizer.cancel();
						}else{
							iflySR.cancel();
						}
						speechTips.setVisibility(View.GONE);
					}else{
						if(AIUtility.getInstance().engineType == AIUtility.EVoiceRecognitionEngineType.kVoiceRecognitionEngine_baidu){
							speechRecognizer.stopListening();
						}else{
							iflySR.stopListening();
						}
						showSpeechLoading();
					}
					// UP falls through to return false, while DOWN and MOVE return true to keep
					// receiving the gesture.
					break;
				}
				return false;
			}
		});
		//按钮点击照应处理
		aiMenu.setOnSuspendListener(new SuspendButtonLayout.OnSuspendListener() {
			
           @Override
   		public boolean shouldChangeState() {
   			boolean shouldChange = false;
   			// While the speech controls are visible, the first tap on the menu only hides them and
   			// returns false, so the menu keeps its state; otherwise the menu may toggle.
   			if (AIUtility.getInstance().isSpeechControlShow == true) {
   				AIUtility.getInstance().isSpeechControlShow = false;
   				//语音控制视图是否显示处理
   				updateSpeechControlsVisibility();
   			}
   			else 
   			{
   				shouldChange = true;
   			}
   			return shouldChange;
   		}

			@Override
			public void onButtonStatusChanged(int status) {
				// Once the menu has opened or closed, the speech controls are hidden as well.
				if (status == SuspendButtonLayout.STATUS_OPENED ||status == SuspendButtonLayout.STATUS_CLOSED) {
					AIUtility.getInstance().isSpeechControlShow = false;
					//语音控制视图是否显示处理
					updateSpeechControlsVisibility();
				}
			}

			@Override
			public void onChildButtonClick(int index) {
				// Child 1 shows the speech controls, child 2 opens the QR capture screen, and
				// child 3 lays the help overlay over the whole window.
				if (index == 1) 
				{
					AIUtility.getInstance().isSpeechControlShow = true;
					updateSpeechControlsVisibility();
				}
				if (index == 2)
				{
					Intent intent = new Intent(BaseActivity.this,CaptureActivity.class);
					startActivity(intent);
				}
				if (index == 3) 
				{
					BaseActivity.this.addContentView(helpView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				}
			}        	   
           });
		
		View fl = speechControls.findViewById(R.id.speechControlFL);
		// Consuming every touch on the controls' frame keeps taps from reaching the views beneath
		// it while the controls are shown.
		fl.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
			
		});
		
		// Any touch on the help overlay removes it from its parent, so a single tap closes help.
		helpView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewGroup p = (ViewGroup)helpView.getParent();
				if (p != null) p.removeView(helpView);
				return true;
			}
			
		});
		
		Button getMoreHelpBtn = (Button)helpView.findViewById(R.id.button2);
		// Opens the help page through the platform's VIEW action, which lets any app that handles
		// web links show it.
		getMoreHelpBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("http://help.example");
				intent.setData(content_url);
				startActivity(intent);
				
			}
			
		});
	}
	
	/**
	 * Each overlay is removed from whatever parent it has; views not yet created or not attached
	 * are skipped.
	 */
	void removeViews()
	{
		if (speechTips != null) {
			ViewGroup parent = (ViewGroup)speechTips.getParent();
			if (parent != null) {
				parent.removeView(speechTips);
			}
		}
		if (speechControls != null) {
			ViewGroup parent = (ViewGroup)speechControls.getParent();
			if (parent != null) {
				parent.removeView(speechControls);
			}
		}
		if (aiMenu != null) {
			ViewGroup parent = (ViewGroup)aiMenu.getParent();
			if (parent != null) {
				parent.removeView(aiMenu);
			}
		}
	}
	
	void addViews()
	{
		// Overlays are attached only when AIUtility reports availability; otherwise the screen
		// shows no AI controls. The tips start hidden and appear on mic press.
		if (AIUtility.getInstance().available) {
			this.addContentView(speechTips, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			this.addContentView(speechControls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			this.addContentView(aiMenu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			speechTips.setVisibility(View.GONE);
		}
	}
	
	void showSpeechLoading() 
	{
		speechMic.setVisibility(View.GONE);
		speechWave.setVisibility(View.GONE);
		speechLoading.setVisibility(View.VISIBLE);
		speechText.setText(R.string.recognize_working);
		Animation anim = AnimationUtils.loadAnimation(BaseActivity.this,R.anim.loading);  
		// Looks up the loading image by id in the activity window, which finds the overlay's image
		// once addViews has attached speechTips.
		findViewById(R.id.imageViewLoading).startAnimation(anim); 
	}
	
	void hideSpeechLoading()
	{
		// Resets the tips to the listening state: mic and wave visible, spinner stopped and
		// hidden, prompt back to slide-to-cancel.
		speechMic.setVisibility(View.VISIBLE);
		speechWave.setVisibility(View.VISIBLE);
		speechLoading.setVisibility(View.GONE);
		speechText.setText(R.string.move_up_to_cancel);
		findViewById(R.id.imageViewLoading).clearAnimation(); 
	}
	
	void updateSpeechControlsVisibility() 
	{
		// Visibility follows the shared AIUtility flag, which the menu callbacks set before
		// calling this.
		if (AIUtility.getInstance().isSpeechControlShow == false) 
		{
			speechControls.setVisibility(View.GONE);
		}
		else 
		{
			speechControls.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Calls Activity.onResume directly, so a subclass that uses this in its own onResume skips the
	 * login check and the overlay re-attachment.
	 */
	protected void onResumeWithoutCheckLogin() {
		showingAlert = false;
		super.onResume();

		Config.getInstance().setCurrentContext(this);
	}

	protected void checkLoginStatus() {
		// The register screen is exempt. Any login result other than ALREADY or OFFLINE closes
		// this screen with CODE_EXIT_RESTART, except on the loading screen.
		if (this instanceof RegisterActivity == false) {
			try {
				LoginResult result = Connector.getInstance().loginByUserNameAndPassword();
				if (result != LoginResult.ALREADY && result != LoginResult.OFFLINE && (this instanceof LoadingActivity) == false) {
					this.setResult(Constants.CODE_EXIT_RESTART);
					this.finish();
				}
			} catch (IOException e) {
				// Both failure types are reported through the queued alert dialog instead of
				// closing the screen.
				this.showAlert(e);
			} catch (JSONException e) {
				this.showAlert(e);
			}
		}
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean result = true;
		switch (item.getItemId()) { 
			case R.id.menu_settings: { 
				Intent i = new Intent(this, SettingViewActivity.class);
	            // Passes the current orientation preference to the settings screen.
	            // onActivityResult then closes this screen if settings returns RESULT_OK or
	            // CODE_EXIT_RESTART.
	            String screenOrientation = PreferenceManager.getDefaultSharedPreferences(this).getString("screenOrientation", Config.getInstance().getDefaultOrientation());
	            i.putExtra("screenOrientation", screenOrientation);
	            this.startActivityForResult(i, Constants.CODE_REQUEST);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				break; 
			} 
			case R.id.menu_about: {
				Intent about = new Intent(this, AboutViewActivity.class);
				this.startActivity(about);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				break;
			}
			case R.id.menu_exit: {
				// Exit closes the shared connector, then finishes only this activity; ids not
				// listed return false so the platform can handle them.
				if (Connector.getInstance() != null) {
					Connector.getInstance().close();
				}
				this.finish();
				break;
			}
			default: {
				result = false;
			}
		}
		
		return result; 
	} 

	public void showAlert(Exception e) {
		// Uses the exception message as both the log text and the dialog body.
		Log.e("Smartbi", e.getMessage(), e);
		this.showAlert("错误", e.getMessage());
	}

	/**
	 * Queue of pending [title, message] pairs for this activity; it exists only while an alert is
	 * showing.
	 */
	protected List<String[]> alerts;
	private String currentAlertTitle;
	private String currentAlertMsg;
	protected static boolean showingAlert = false;
	protected static AlertDialog showingDialog;
	public void showAlert(final String title, final String msg) {
		// Views must not be touched off the main thread, so such calls reissue themselves through
		// Utility.post instead.
		if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
			Utility.post(new Runnable() {
				public void run() {
					showAlert(title, msg);
				}
			});
		}
		else {
			// No dialog is built while the window is inactive, so such alerts are dropped.
			if (this.getWindow().isActive()) {
				synchronized(this) {
					if (showingAlert) {
						if (alerts == null) {
							alerts = new ArrayList<String[]>();
						}
						// A repeat of the alert currently on screen is dropped. Only the shown
						// pair is compared, so a repeat of a queued pair is queued again. For
						// example, while ("A","x") shows, ("A","x") is dropped, but ("B","y") sent
						// twice is queued twice.
						if (title.equals(currentAlertTitle) && Objects.equals(msg, currentAlertMsg)) {
						}
						else {
							alerts.add(new String[]{title, msg});
						}
						return;
					}
					else {
						// No alert is showing, so any leftover queue is discarded before this one
						// is shown.
						alerts = null;
					}
				}
				showingAlert = true;
				currentAlertTitle = title;
				currentAlertMsg = msg;
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							synchronized(BaseActivity.this) {
								if (alerts != null && !alerts.isEmpty()) {
									// OK pops the oldest queued alert and shows it with this same
									// listener, so dismissals chain through the queue in arrival
									// order.
									String[] next = alerts.remove(0);
									currentAlertTitle = next[0];
									currentAlertMsg = next[1];
									if (BaseActivity.this.getWindow().isActive()) {
										AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this)
											.setIcon(android.R.drawable.ic_dialog_info)
											.setTitle(next[0])
											.setMessage(next[1])
											.setPositiveButton(R.string.ok, this);
										try {
											showingDialog = builder.create();
											showingDialog.show();
										}
										catch (Throwable t) {
											Log.e("Smartbi", "showAlert fail", t);
											showingAlert = false;
										}
									}
								}
								else {
									// When the queue is empty, the shared flag is cleared and the
									// runAfterAlert callback runs. That callback stays set until
									// replaced, so it also runs when later chains end.
									showingAlert = false;
									if (runnable != null) {
										runnable.run();
									}
								}
							}
						}
					});
				try {
					showingDialog = builder.create();
					showingDialog.show();
				}
				catch (Throwable t) {
					// If the dialog cannot be shown, the flag is cleared so the next alert is not
					// queued behind it.
					Log.e("Smartbi", "showAlert fail", t);
					showingAlert = false;
				}
			}
		}
	}
	
	private Runnable runnable;
	/**
	 * Registers a callback that runs when the OK button empties the alert queue.
	 */
	protected void runAfterAlert(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK or CODE_EXIT_RESTART from a child is passed on and this screen finishes, so
		// the close travels down the activity stack; other codes are ignored.
		if (resultCode == RESULT_OK || resultCode == Constants.CODE_EXIT_RESTART) { 
			showingAlert = false;
			alerts = null;
			this.setResult(resultCode);
			this.finish();
		}
	}
	
	/**
	 * Cached in static fields so every activity shares one loaded face of each weight.
	 */
	private static Typeface msyhFontTypeface;
	private static Typeface msyhBoldFontTypeface;
	
	public Typeface getMSYHFontTypeface() {
		// A failed load leaves the cache null, so the caller gets null and the next call tries
		// again.
		if(msyhFontTypeface == null) {
			try {
				msyhFontTypeface = Typeface.createFromAsset(getAssets(), "fonts/MSYH.ttf");
			}
			catch(Exception e) {}  
		}
		return msyhFontTypeface;
	}
	public Typeface getMSYHBoldFontTypeface() {
		if(msyhBoldFontTypeface == null) {
			try {
				msyhBoldFontTypeface = Typeface.createFromAsset(getAssets(), "fonts/MSYH-BOLD.ttf");
			}
			catch(Exception e) {}  
		}
		return msyhBoldFontTypeface;
	}
	
	
	
	public void setUpAIViews()
	{
		
	}
	
	/**
	 * Builds the extras for the baidu recognition intent from default shared preferences. Each
	 * string preference keeps only the text before its first comma, trimmed; for example "abc,
	 * def" becomes "abc".
	 */
	public void bindParams(Intent intent) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// tips_sound defaults to true, so prompt sounds are attached unless the user turns them
		// off.
		if (sp.getBoolean("tips_sound", true)) {	
			intent.putExtra("sound_start", R.raw.bdspeech_recognition_start);
			intent.putExtra("sound_end", R.raw.bdspeech_speech_end);
			intent.putExtra("sound_success", R.raw.bdspeech_recognition_success);
			intent.putExtra("sound_error", R.raw.bdspeech_recognition_error);
			intent.putExtra("sound_cancel", R.raw.bdspeech_recognition_cancel);
		}
		// Unlike the keys below, infile is passed even when its value is empty.
		if (sp.contains("infile")) {
			String tmp = sp.getString("infile", "").replaceAll(",.*", "").trim();
			intent.putExtra("infile", tmp);
		}
		if (sp.getBoolean("outfile", false)) {
			intent.putExtra("outfile", "sdcard/outfile.pcm");
		}
		if (sp.contains("sample")) {
			String tmp = sp.getString("sample", "").replaceAll(",.*", "").trim();
			if (tmp != null && !"".equals(tmp)) {
				// Integer.parseInt throws NumberFormatException if the stored value is not a
				// number; the same holds for prop below.
				intent.putExtra("sample", Integer.parseInt(tmp));
			}
		}
		if (sp.contains("language")) {
			String tmp = sp.getString("language", "").replaceAll(",.*", "").trim();
			if (tmp != null && !"".equals(tmp)) {
				intent.putExtra("language", tmp);
			}
		}
		if (sp.contains("nlu")) {
			String tmp = sp.getString("nlu", "").replaceAll(",.*", "").trim();
			if (tmp != null && !"".equals(tmp)) {
				intent.putExtra("nlu", tmp);
			}
		}
		if (sp.contains("vad")) {
			String tmp = sp.getString("vad", "").replaceAll(",.*", "").trim();
			if (tmp != null && !"".equals(tmp)) {
				intent.putExtra("vad", tmp);
			}
		}
		
		String prop = null;
		if (sp.contains("prop")) {
			String tmp = sp.getString("prop", "").replaceAll(",.*", "").trim();
			if (tmp != null && !"".equals(tmp)) {
				intent.putExtra("prop", Integer.parseInt(tmp));
				prop = tmp;
			}
		}
		// offline asr
		{
			intent.putExtra("asr-base-file-path", "/sdcard/easr/s_1");
		}
		 
		 intent.putExtra("license-file-path", "/sdcard/easr/license-tmp-20150530.txt");

		// offline asr
		{
			// A prop of 10060 selects the s_2_Navi language-model resource, 20000 selects
			// s_2_InputMethod, and any other value adds no lm-res-file-path.
			if (prop != null) {
				int propInt = Integer.parseInt(prop);
				if (propInt == 10060) {
					intent.putExtra("lm-res-file-path", "/sdcard/easr/s_2_Navi");
				} else if (propInt == 20000) {
					intent.putExtra("lm-res-file-path", "/sdcard/easr/s_2_InputMethod");
				}
			}
			// offline asr
			intent.putExtra("slot-data", this.buildTestSlotData());
		}
		
	}
	
	/**
	 * Always returns "{}", since nothing is added to the object.
	 */
	private String buildTestSlotData() {
	    JSONObject slotData = new JSONObject();
	    return slotData.toString();
	}
	
	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		ImageView imageView = (ImageView)speechTips.findViewById(R.id.imageView2);
		ClipDrawable drawable = (ClipDrawable)imageView.getDrawable();
		// The cast applies before the multiply, so rmsdB 7.6 gives level 7*3 = 21 out of
		// ClipDrawable's 0..10000 range.
		drawable.setLevel((int)rmsdB*3);
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}
	@Override
	public void onError(int error) {
		
		StringBuilder sb = new StringBuilder();
		// Maps the platform SpeechRecognizer error codes to a text; an unlisted code leaves the
		// description empty.
		switch (error) {
            case android.speech.SpeechRecognizer.ERROR_AUDIO:
                sb.append("音频问题");
                break;
            case android.speech.SpeechRecognizer.ERROR_SERVER:
                sb.append("服务端错误");
                break;
            case android.speech.SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                sb.append("连接超时");
                break;
            case android.speech.SpeechRecognizer.ERROR_NETWORK:
                sb.append("网络问题");
                break;
            case android.speech.SpeechRecognizer.ERROR_CLIENT:
                sb.append("其它客户端错误");
                break;
            case android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                sb.append("没有语音输入");
                break;
            case android.speech.SpeechRecognizer.ERROR_NO_MATCH:
                sb.append("没有匹配的识别结果");
                break;
            case android.speech.SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                sb.append("引擎忙");
                break;
            case android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                sb.append("权限不足");
                break;
		}
		print("识别失败：" + sb.toString());
		speechTips.setVisibility(View.GONE);
	}

	@Override
	public void onResults(Bundle results) {
		// Takes the first recognition candidate and strips square brackets; for example "[sales]"
		// becomes "sales".
		ArrayList<String> nbest = results.getStringArrayList("results_recognition");
		String str = nbest.get(0).replaceAll("\\[|\\]", "");
		if (singleMode)
		{
			AIUtility.getInstance().handleSingleModeInputText(str);
		}
		else 
		{
			AIUtility.getInstance().handlePaireModeInputText(str);
		}
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		speechTips.setVisibility(View.GONE);
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		switch (eventType) {
        // Only EVENT_ERROR is handled; its "reason" extra is shown as a toast, and any other event
        // is ignored.
        case EVENT_ERROR:
            String reason = params.get("reason") + "";
            print("EVENT_ERROR, " + reason);
            break;
		}
	}
	
	 private static final int EVENT_ERROR = 11;
	 private static final String TAG = "smartbi";
	 private String mEngineType = "cloud";
	 /**
	  * Maps each iflytek result chunk's sn to its text; insertion order is kept, so joined text
	  * follows arrival order, and a repeated sn replaces its earlier text.
	  */
	 private HashMap<String, String> iflyResults = new LinkedHashMap<String, String>();
	 /**
	  * Passed to createRecognizer, so init codes only reach the log.
	  */
	 private InitListener mInitListener = new InitListener() {
			@Override
			public void onInit(int code) {
				Log.d(TAG, "SpeechRecognizer init() code = " + code);
			}
        };

        @Override
        public void onInit(int code) {
                Log.d(TAG, "SpeechRecognizer init() code = " + code);
                if (code != 0) {
                        print("初始化失败，错误码："+code);
                }
        }
        
		@Override
		public void onBeginOfSpeech() {
			Log.i(TAG, "讯飞开始识别");
		}

		@Override
		public void onError(SpeechError error) {
			Log.i(TAG, "讯飞识别失败");
			print("识别失败：" + error.getPlainDescription(true));
			speechTips.setVisibility(View.GONE);
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Every chunk is added to iflyResults, but only the last one sends the joined text to
			// AIUtility. For example, chunks sn 1 "hello" and sn 2 " world" give "hello world".
			String reusltString = getResult(results);
			if(isLast){
				if(singleMode){
					AIUtility.getInstance().handleSingleModeInputText(reusltString);
				}else{
					AIUtility.getInstance().handlePaireModeInputText(reusltString);
				}
				// Cleared after dispatch so the next session starts from an empty map.
				iflyResults.clear();
				Toast.makeText(this, reusltString, Toast.LENGTH_SHORT).show();
				speechTips.setVisibility(View.GONE);
			}
		}
		
	private String getResult(RecognizerResult results)
	{
		// JsonParser extracts the chunk's words, and the raw JSON is parsed again only to read its
		// sn. optString gives "" when sn is absent, and sn stays null if the JSON does not parse.
		String text = JsonParser.parseIatResult(results.getResultString());
		String sn = null;
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		iflyResults.put(sn, text);

		StringBuffer resultBuffer = new StringBuffer();
		for (String key : iflyResults.keySet()) {
			resultBuffer.append(iflyResults.get(key));
		}
		
		return resultBuffer.toString();
	}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			ImageView imageView = (ImageView)speechTips.findViewById(R.id.imageView2);
			ClipDrawable drawable = (ClipDrawable)imageView.getDrawable();
			Log.d("smartbi", "当前正在说话，音量大小：" + volume);
			// Scales volume by 300 into ClipDrawable's 0..10000 level; for example, volume 10
			// shows 3000, which is 30% of the image.
			drawable.setLevel(volume*300);//图片变化实现
		}
	
	
	 ApkInstaller mInstaller ;
		/**
		 * Short toast used for recognizer failures and status messages.
		 */
		private void print(String msg) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
		

}
