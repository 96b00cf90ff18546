/*
 * Sets up the speech library with an app id before the base Application onCreate runs.
 */
package cn.com.alvevan;

import android.app.Application;

import com.iflytek.cloud.SpeechUtility;

public class SmartbiApp extends Application {

	@Override
	public void onCreate() {
		//appid为应用的ID
		SpeechUtility.createUtility(SmartbiApp.this, "appid=YOUR_APP_ID");
		super.onCreate();
	}
}
