package net.zalrodex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.zalrodex.gcm.GcmUtility;
import net.zalrodex.service.PushService;

/**
 * Shows the site in a WebView, at the "link" SplashActivity hands on or else at URL, registers for
 * push and starts the poll.
 */
public class MainActivity extends Activity {

	// The web back end; on this machine stubs/server.py listens here.
	public static String URL = "http://localhost:8080";
	public static GcmUtility gcmUtility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		String link = getIntent().getStringExtra("link");
		WebView webView = findViewById(R.id.webView);
		// Links in the site open inside this WebView rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(link == null || link.equals("") ? URL : link);

		// GcmUtility casts its context to Activity for the Play services error dialog.
		gcmUtility = new GcmUtility(this);
		gcmUtility.getInstanceIdToken();
		startService(new Intent(this, PushService.class));
	}
}
