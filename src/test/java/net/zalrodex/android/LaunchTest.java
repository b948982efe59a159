/*
 * Checks the start screens against a new TestServer in each test. It covers SplashActivity's
 * two-second delay and the way back cancels it, the member-key login the splash posts and what it
 * stores, and MainActivity's page, push registration and poll start. NTHConfig writes persist in
 * the settings database, so tearDown deletes the keys these tests set.
 */
package net.zalrodex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.zalrodex.TestServer;
import net.zalrodex.service.PushService;
import net.zalrodex.util.NTHConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private TestServer server;
	private NTHConfig cfg;

	@Before
	public void setUp() throws Exception {
		// Created first, so MainActivity.URL points at this server before any activity builds a
		// request.
		server = new TestServer();
		cfg = new NTHConfig(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		cfg.del("memberKey");
		cfg.del("sessionId");
		server.stop();
	}

	@Test
	public void splashStartsMainActivityAfterTwoSecondsWithTheLink() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("link", "http://localhost/page");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// At 1.9 s of looper time nothing has started yet; the next 100 ms reaches the 2 s mark.
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("http://localhost/page", main.getStringExtra("link"));
		// The default here is true, so false proves the extra was put as false explicitly.
		assertFalse(main.getBooleanExtra("isChild", true));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backDuringTheSplashCancelsTheStart() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.onBackPressed();
		// Three seconds is well past the two-second delay, so any start would have been recorded
		// by now.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(splash.isFinishing());
		cfg.setMemberKey("member1");
		// With a member key stored, the splash takes the login path. Only create() runs here, so
		// back is pressed before onStart or onResume.
		splash = Robolectric.buildActivity(SplashActivity.class).create().get();
		splash.onBackPressed();
		assertNull(TestServer.awaitStartedActivity(splash));
	}

	@Test
	public void storedMemberKeyIsSentAndTheAnsweredSessionStored() throws Exception {
		// Fixes ANDROID_ID, which the login form sends as deviceId.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		cfg.setMemberKey("member1");
		// The reply hands back a different member key, so the checks below show that the stored
		// key came from the server.
		server.answers.put("/api-member-auth.php", "{\"result\":\"OK\",\"memberKey\":\"member2\",\"sess\":\"sess9\"}\n");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent main = TestServer.awaitStartedActivity(splash);
		// Even with no link extra, the splash passes link as an empty string, which MainActivity
		// treats like null.
		assertEquals("", main.getStringExtra("link"));
		Map<String, String> form = server.nextForm();
		assertEquals("1", form.get("os"));
		assertEquals("member1", form.get("memberKey"));
		assertEquals("device1", form.get("deviceId"));
		assertEquals("member2", cfg.getMemberKey());
		assertEquals("sess9", cfg.getSessionId());
	}

	@Test
	public void refusedOrFailedSessionStoresNothingYetGoesOn() throws Exception {
		cfg.setMemberKey("member1");
		// First a result other than OK, then a server that is gone. In both cases MainActivity
		// must still start and the stored settings must stay as they were.
		server.answers.put("/api-member-auth.php", "{\"result\":\"FAIL\"}");
		assertNotNull(TestServer.awaitStartedActivity(Robolectric.buildActivity(SplashActivity.class).setup().get()));
		server.stop();
		assertNotNull(TestServer.awaitStartedActivity(Robolectric.buildActivity(SplashActivity.class).setup().get()));
		assertEquals("member1", cfg.getMemberKey());
		// A key with no value reads as an empty string, not null.
		assertEquals("", cfg.getSessionId());
	}

	@Test
	public void mainScreenShowsTheLinkElseTheSiteRegistersForPushAndStartsThePoll() {
		// Cleared, so the assertNotNull below proves that this onCreate set it.
		MainActivity.gcmUtility = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("link", "http://localhost/page")).setup().get();
		assertEquals("http://localhost/page", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
		assertNotNull(MainActivity.gcmUtility);
		// No Play services package is installed in this test, so PushService is the first service
		// started.
		assertEquals(PushService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// An activity built without extras falls back to the URL that this test's server set.
		assertEquals(MainActivity.URL, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
