// Stand-in for the iFlytek speech SDK: no speech engine on this device.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	private SpeechUtility() {
	}

	public static SpeechUtility createUtility(Context context, String params) {
		// Ignores params, which the SDK reads the appid from.
		return new SpeechUtility();
	}
}
