/*
 * Tests the background poll from start to end. BootReceiver starts PushService, and PushService
 * keeps a repeating alarm aimed at PhonePushReceiver. Each receive asks the server for pushes
 * after the last number seen and shows a notification for a new one. The poll test fires the alarm
 * by hand instead of waiting ten minutes. It waits in real time because the reply is handled off
 * the test thread.
 */
package net.zalrodex.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.zalrodex.TestServer;
import net.zalrodex.android.R;
import net.zalrodex.android.SplashActivity;
import net.zalrodex.util.NTHConfig;
import net.zalrodex.util.NTHNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PollTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so these shadows belong to that test's
	 * application.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void bootCompletedAloneStartsThePushService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast reaches BootReceiver through the manifest, and its onReceive runs only
		// once the looper is idled.
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Other actions, and an Intent with no action, must start nothing.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		new BootReceiver().onReceive(app, new Intent());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushServiceKeepsOneTenMinuteAlarmUntilDestroyed() {
		ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
		// The service is only created, not started, so the alarm is set in onCreate.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// 10 × 60 × 1000 = 600000 ms, a ten-minute repeat.
		assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(PhonePushReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		service.startCommand(0, 1);
		// A start command after create adds no second alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
		service.destroy();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void pollShowsANewPushAndSendsItsNumberNextTime() throws Exception {
		TestServer server = new TestServer();
		NTHConfig cfg = new NTHConfig(app);
		// The space shows that the query is URL-encoded: it is sent as member+1.
		cfg.setMemberKey("member 1");
		server.answers.put("/app.push.php", "{\"sq_push\":\"7\",\"message\":\"Sale today\"}");
		ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
		alarms.peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// No push number is stored yet, so sq_push is sent empty. The trailing space stands for
		// the empty body of a GET.
		assertEquals("GET /app.push.php?sq_push=&memberKey=member+1 ", server.next());
		// The push number is stored after the reply arrives, so this waits up to 2 seconds (100 ×
		// 20 ms).
		for (int i = 0; i < 100 && !cfg.getEnt("sq_push").equals("7"); i++) Thread.sleep(20);
		assertEquals("Sale today", notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// an answer without a push, then no answer at all, show nothing
		server.answers.put("/app.push.php", "{\"sq_push\":\"\"}");
		new PhonePushReceiver().onReceive(app, new Intent());
		// The 7 from the last answer is now sent, so the server can return only pushes after it.
		assertEquals("GET /app.push.php?sq_push=7&memberKey=member+1 ", server.next());
		server.stop();
		new PhonePushReceiver().onReceive(app, new Intent());
		// With the server gone the request fails. The sleep lets it finish before the
		// notifications are counted.
		Thread.sleep(500);
		// Still one: neither the empty sq_push answer nor the failed request added a notification.
		assertEquals(1, notifications.size());
		service.destroy();
		cfg.del("sq_push");
		cfg.del("memberKey");
	}

	@Test
	public void notificationShowsTheMessageOpeningTheSplashAndRemoveTakesItAway() {
		NTHNotification.show(app, "Hello");
		Notification notification = notifications.getAllNotifications().get(0);
		// Given only a message, the notification takes the app name as its title.
		assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		NTHNotification.remove(app);
		assertEquals(0, notifications.size());
	}
}
