/*
 * Tests NTHConfig's encrypted settings store and whether it closes its cursors. It also tests
 * NTHTripleDes and both HTTP helpers, the helpers against a TestServer. The settings test
 * contrasts set, which replaces every row for a key, with addNotExists, which adds a row only when
 * that value is absent. It then reads the raw table to show the stored value is not the plain
 * text.
 */
package net.zalrodex.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.zalrodex.TestServer;
import net.zalrodex.android.MainActivity;
import net.zalrodex.service.PhonePushReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndNetworkTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void settingsAreKeptEncryptedInTblSetting() {
		NTHConfig cfg = new NTHConfig(app);
		assertTrue(cfg.set("city", "Seoul"));
		// A second NTHConfig reads the same value, so the value lives in the database, not in the
		// object.
		assertEquals("Seoul", new NTHConfig(app).getEnt("city"));
		assertTrue(cfg.set("city", "Busan"));
		// set replaced the earlier row, leaving a single value.
		assertEquals(Arrays.asList("Busan"), cfg.get("city"));
		assertTrue(cfg.addNotExists("city", "Incheon"));
		// Adding a value that is already stored returns false and adds nothing.
		assertFalse(cfg.addNotExists("city", "Busan"));
		assertEquals(Arrays.asList("Busan", "Incheon"), cfg.get("city"));
		// get(key, value) returns the value if it is stored under the key, and an empty string
		// otherwise.
		assertEquals("Incheon", cfg.get("city", "Incheon"));
		assertEquals("", cfg.get("city", "Daegu"));

		Cursor rows = NTHSQLiteHelper.getInstance(app).query("tbl_setting", new String[] {"val"}, "key = ?", new String[] {"city"}, null, null, null);
		rows.moveToFirst();
		// The raw column holds the encrypted form.
		assertNotEquals("Busan", rows.getString(0));
		rows.close();
		assertTrue(cfg.del("city"));
		assertEquals("", cfg.getEnt("city"));
		// Deleting a key that has no rows returns false.
		assertFalse(cfg.del("city"));

		assertFalse(cfg.isAgreeLBSPolicy());
		cfg.agreeLBSPolicy();
		cfg.setMemberKey("m1");
		cfg.setSessionId("s1");
		cfg.setGcmKey("g1");
		assertTrue(cfg.isAgreeLBSPolicy());
		assertEquals("m1|s1|g1", cfg.getMemberKey() + "|" + cfg.getSessionId() + "|" + cfg.getGcmKey());
		for (String key : new String[] {"agreeLBSPolicy", "memberKey", "sessionId", "gcmKey"}) cfg.del(key);
	}

	@Test
	public void readsAndWritesCloseTheirCursors() {
		NTHConfig cfg = new NTHConfig(app);
		cfg.getEnt("city");
		// Cleared after the first read, so only the calls below can add CloseGuard errors.
		ShadowCloseGuard.reset();
		cfg.set("city", "Seoul");
		cfg.set("city", "Busan");
		cfg.get("city", "Busan");
		cfg.get("city", "Daegu");
		cfg.getEnt("city");
		cfg.del("city");
		assertEquals(0, ShadowCloseGuard.getErrors().size());
	}

	@Test
	public void tripleDesRoundTripsAndMd5() throws Exception {
		// Korean text plus '=' checks that the round trip keeps non-ASCII characters.
		String secret = NTHTripleDes.encrypt("회원 key=1");
		assertNotEquals("회원 key=1", secret);
		assertEquals("회원 key=1", NTHTripleDes.decrypt(secret));
		// Empty input encrypts to null, and null decrypts to an empty string.
		assertNull(NTHTripleDes.encrypt(""));
		assertEquals("", NTHTripleDes.decrypt(null));
		// The standard MD5 of "a", written as 32 lowercase hex digits.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", NTHTripleDes.md5("a"));
	}

	@Test
	public void requestGetsOrPostsAndRequestServerPostsTheJsonFields() throws Exception {
		TestServer server = new TestServer();
		server.answers.put("/a", "line1\nline2");
		// With null data the request is a GET. The body is read line by line with a newline after
		// each line, so "line1\nline2" comes back ending in '\n'.
		assertEquals("line1\nline2\n", PhonePushReceiver.request(MainActivity.URL + "/a?x=1", null));
		assertEquals("GET /a?x=1 ", server.next());
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("k", "a b&c");
		assertEquals("line1\nline2\n", PhonePushReceiver.request(MainActivity.URL + "/a", data));
		// With data the fields are posted as a URL-encoded form, with a '&' before the first pair.
		assertEquals("POST /a &k=a+b%26c", server.next());

		server.answers.put("/api", "{\"result\":\"OK\"}");
		JSONObject json = new JSONObject();
		json.put("os", "1");
		json.put("memberKey", "m 1");
		// requestServer copies each JSON field into the form, so the server decodes the same
		// values.
		assertEquals("{\"result\":\"OK\"}\n", NTHNetwork.requestServer(MainActivity.URL + "/api", json));
		Map<String, String> form = server.nextForm();
		assertEquals("1", form.get("os"));
		assertEquals("m 1", form.get("memberKey"));
		server.stop();
		// Once the server is stopped, the connection fails and request returns null.
		assertNull(PhonePushReceiver.request(MainActivity.URL + "/a", null));
	}
}
