/*
 * Starts a JDK HttpServer on a free localhost port and points MainActivity.URL at it, so each app
 * request in a test reaches this server. Every request is queued as a line, which next and
 * nextForm take in arrival order. The answers map chooses the reply body by path. Tests create the
 * server before the code under test reads MainActivity.URL, and stop it at the end.
 */
package net.zalrodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.zalrodex.android.MainActivity;

/** A local back end for the tests: records each request as "METHOD uri body" and answers by path. */
public class TestServer {
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	/**
	 * Keys are paths without the query string. A path with no entry gets an empty body.
	 */
	public final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public TestServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			byte[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no body, whereas 0 would mean chunked
			// encoding.
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// This is a static field, so the last server created sets it, and the value stays after
		// stop.
		MainActivity.URL = "http://localhost:" + server.getAddress().getPort();
	}

	public String next() throws InterruptedException {
		// Gives null if no request arrives within 5 seconds.
		return requests.poll(5, TimeUnit.SECONDS);
	}

	/** The form fields of the next request's body. */
	public Map<String, String> nextForm() throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		// Splits only at the first two spaces, so spaces inside the body survive. For "POST /a
		// &k=a+b%26c" this gives k mapped to "a b&c". The empty piece before a leading '&' has no
		// '=', so it is skipped.
		for (String pair : next().split(" ", 3)[2].split("&")) {
			if (pair.contains("=")) form.put(pair.split("=", 2)[0], URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
		}
		return form;
	}

	public void stop() {
		server.stop(0);
	}

	/** Runs the main looper until the activity starts another one, as background replies arrive. */
	public static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
		// Each round advances the looper clock by 100 ms and sleeps 10 ms of real time. Over 300
		// rounds that is 30 s of looper time, so a 2 s delay ends by round 20.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) return started;
			// The real sleep gives server and network threads time to post their results to the
			// main looper.
			Thread.sleep(10);
		}
		return null;
	}
}
