// The program's start under Robolectric, its host here: the application, the launcher activity,
// then each activity that the app starts; every screen's texts are printed and drawn to target/.
package cn.com.alvevan.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.com.alvevan.server.ReportServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ReportServer server = ReportServer.start();
		System.out.println("report server: http://127.0.0.1:" + server.getPort() + "/vision/");
		Application app = Host.setUp();
		System.out.println("application: " + app.getClass().getName());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		for (int screen = 1; activity != null && screen <= 10; screen++) {
			Host.settle();
			System.out.println("screen " + screen + ": " + activity.getClass().getName());
			for (String text : Host.texts(activity)) {
				System.out.println("  " + text);
			}
			File png = Host.screenshot(activity, new File("target/screens/" + screen + "-"
					+ activity.getClass().getSimpleName() + ".png"));
			System.out.println("  picture: " + png.getPath());
			activity = Host.startNext();
		}
		server.stop();
	}
}
