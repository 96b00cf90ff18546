// Stand-in for the iFlytek speech SDK: no speech engine on this device, so every
// listening attempt ends at once with an error.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechRecognizer {

	static final int NO_ENGINE = 1;

	private SpeechRecognizer() {
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (listener != null) {
			listener.onInit(0);
		}
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		return true;
	}

	public int startListening(RecognizerListener listener) {
		// Unlike the SDK, onError arrives before startListening returns.
		listener.onError(new SpeechError(NO_ENGINE, "本设备没有语音引擎"));
		return NO_ENGINE;
	}

	public void stopListening() {
	}

	public void cancel() {
	}

	public boolean destroy() {
		return true;
	}
}
