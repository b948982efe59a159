/*
 * Covers the push side of the app. It checks how MainActivity reacts when Play services is absent
 * or installed, and that the registration service stores and posts a token. It also checks that a
 * GCM message becomes a notification whose tap carries the message's url through SplashActivity to
 * MainActivity. Play services counts as present once a package named com.google.android.gms is
 * installed in Robolectric's package manager.
 */
package net.zalrodex.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalrodex.TestServer;
import net.zalrodex.android.MainActivity;
import net.zalrodex.android.SplashActivity;
import net.zalrodex.service.PushService;
import net.zalrodex.util.NTHConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void withoutPlayServicesAnErrorDialogAndNoToken() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The only sign of the missing package is this dialog. If none was shown, getLatestDialog
		// gives null and the line throws.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(PushService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		// No registration service follows PushService, so no token is requested.
		assertNull(shadowOf(main).getNextStartedService());
	}

	@Test
	public void withPlayServicesTheTokenIsStoredAndPosted() throws Exception {
		// Created first, so the token post reaches this server.
		TestServer server = new TestServer();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the package present, the registration service is started ahead of PushService.
		Intent register = shadowOf(main).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), register.getComponent().getClassName());

		final List<Intent> broadcasts = new ArrayList<Intent>();
		// Registered before the service runs, because LocalBroadcastManager matches receivers when
		// the broadcast is sent.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter(GcmUtility.REGISTRATION_GENERATING));
		Robolectric.buildIntentService(RegistrationIntentService.class, register).create().handleIntent();
		// LocalBroadcastManager delivers through a main-thread handler, so the broadcast counts
		// only after the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts.size());

		NTHConfig cfg = new NTHConfig(app);
		String token = cfg.getGcmKey();
		// A key with no value reads as empty, so a non-empty value shows the service stored a
		// token.
		assertFalse(token.equals(""));
		Map<String, String> form = server.nextForm();
		assertEquals(token, form.get("pushKey"));
		assertEquals("1", form.get("os"));
		// No member key is stored in this test, so it is posted as an empty field.
		assertEquals("", form.get("memberKey"));
		cfg.del("gcmKey");
		server.stop();
	}

	@Test
	public void gcmMessageNotifiesAndItsTapHandsTheUrlToTheMainScreen() throws Exception {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("from", "1234").putExtra("pushUid", "9").putExtra("title", "News")
				.putExtra("message", "Read this").putExtra("url", "http://localhost/news");
		// The RECEIVE action plus the app's package must resolve, through the manifest, to the
		// listener service.
		assertEquals(NTHGcmListenerService.class.getName(), app.getPackageManager().resolveService(message, 0).serviceInfo.name);
		// onStartCommand with the RECEIVE action passes the extras, without from, to
		// onMessageReceived.
		Robolectric.buildService(NTHGcmListenerService.class, message).create().startCommand(0, 1);

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Read this", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getSavedIntent unwraps the PendingIntent, so the tap can be replayed into a real
		// SplashActivity.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
		assertEquals("http://localhost/news", TestServer.awaitStartedActivity(splash).getStringExtra("link"));
		// A second message with another url must give a second notification whose tap carries the
		// new url, not the first one's.
		Robolectric.buildService(NTHGcmListenerService.class, message.putExtra("url", "http://localhost/more")).create().startCommand(0, 2);
		notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(1);
		assertEquals("http://localhost/more", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("link"));
	}
}
