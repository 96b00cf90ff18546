package cn.com.alvevan;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.alvevan.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	@Test
	public void splashUnpacksThePagesAndOpensTheLoginWindow() throws Exception {
		Application app = Host.setUp();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		Host.settle();
		assertTrue(new File(app.getFilesDir(), "loginhtml/mobilelogin.html").exists());
		assertTrue(new File(app.getFilesDir(), "portraitweb/portraitweb.html").exists());
		assertTrue(Host.startNext() instanceof LoginViewActivity);
	}
}
