/*
 * Runs the whole start of the app in one test. It makes Play services look installed and lets the
 * launcher's SplashActivity run until it starts MainActivity. It then runs each service that
 * MainActivity started, fires the poll alarm and waits for a notification. It prints what a user
 * would see instead of asserting anything, so it passes as long as no step throws.
 */
package net.zalrodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import net.zalrodex.android.MainActivity;
import net.zalrodex.android.R;
import net.zalrodex.android.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this machine, Robolectric doing Android's part, against stubs/server.py at
 * MainActivity.URL: mvn -B test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A package with this name is all the availability check looks for, so MainActivity goes
		// on to start the registration service.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// The Intent that SplashActivity started, with its link extra, becomes MainActivity's own
		// Intent, so the page loaded is the one the splash chose.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestServer.awaitStartedActivity(splash)).setup().get();
		for (Intent service; (service = shadowOf(main).getNextStartedService()) != null;) {
			Class<?> type = Class.forName(service.getComponent().getClassName());
			System.out.println("Service started: " + type.getSimpleName());
			// An IntentService does its work synchronously in handleIntent. Any other service gets
			// a plain onStartCommand with flags 0 and startId 1.
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class<IntentService>) type, service).create().handleIntent();
			} else {
				Robolectric.buildService((Class<Service>) type, service).create().startCommand(0, 1);
			}
		}
		// Fires PushService's repeating alarm now instead of after its interval. If no alarm was
		// scheduled, peekNextScheduledAlarm gives null and this line throws.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification can come later than the idle above, so this checks every 100 ms for up
		// to 5 seconds and then prints whatever is there.
		for (int i = 0; i < 50 && shadowOf(notifications).size() == 0; i++) Thread.sleep(100);

		System.out.println("Screen: " + main.getClass().getSimpleName() + " (" + main.getString(R.string.app_name) + ")");
		System.out.println("Page: " + shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
