package cn.com.alvevan;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * About screen: version, web address, support and copyright, from res/xml/aboutview.xml.
 */
public class AboutViewActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole screen comes from the preference XML; there is no layout file.
		addPreferencesFromResource(R.xml.aboutview);
	}
}
