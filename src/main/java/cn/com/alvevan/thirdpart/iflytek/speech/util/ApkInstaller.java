package cn.com.alvevan.thirdpart.iflytek.speech.util;

import android.app.Activity;

/**
 * Helper for installing the speech service. BaseActivity only creates it; nothing asks it to
 * install anything, so it holds just the activity it was made for.
 */
public class ApkInstaller {

	private Activity mActivity;

	public ApkInstaller(Activity activity) {
		mActivity = activity;
	}
}
