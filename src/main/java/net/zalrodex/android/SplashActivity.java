/*
 * Shows a splash screen and then opens MainActivity, passing on any "link" extra from the intent
 * that launched it. If a member key is stored, a background thread first posts it with the device
 * id to the auth endpoint, and on an OK result saves the new member key and session id. The thread
 * then messages a main-thread handler, which schedules the start. With no key, the start is
 * scheduled at once. Either way MainActivity opens after a 2000 ms delay, and pressing back before
 * then cancels it.
 */
package net.zalrodex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import net.zalrodex.util.NTHConfig;
import net.zalrodex.util.NTHNetwork;

import org.json.JSONObject;

public class SplashActivity extends Activity {
	
	protected static final int SEND_THREAD_STOP = 1;
	private Handler splashHandler;
	private Runnable splashRunnable;
	private NTHConfig cfg;
	private Context cntxt;
	private Thread initThread;
	private String link = "";
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    Intent revItnt = getIntent();
    this.cntxt = this;
    try {
    	// getExtras() returns null when the intent has no extras, so the exception is caught and
    	// link stays empty.
    	String toLink = revItnt.getExtras().getString("link");
    	if(toLink != null && !toLink.equals("") ) {
    		this.link = toLink;
    	}
    }catch(Exception e) {
    	this.link = "";
    }
    this.cfg = new NTHConfig(this);
    // With an empty stored key no request is sent, so the splash goes straight to the delayed
    // start.
    if(!this.cfg.getMemberKey().equals("")) {
    	request();
    }else {
    	startMainActivity();
    }
  }
  
  private void request(){
		this.initThread = new Thread(new Runnable() {
			public void run(){
				try {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("os", "1");
					jsonObj.put("memberKey", cfg.getMemberKey());
					jsonObj.put("deviceId", Settings.Secure.getString(cntxt.getContentResolver(),Settings.Secure.ANDROID_ID));
					
					//Response
					String response = NTHNetwork.requestServer(MainActivity.URL + "/api-member-auth.php", jsonObj);
					// trim removes surrounding whitespace before parsing; a null or non-JSON
					// response throws and is caught below.
					JSONObject jsonResponse = new JSONObject(response.trim());
					
					// Only an OK result replaces the stored key and session id; any other result
					// keeps the old values.
					if(jsonResponse.getString("result").equals("OK")) {
						cfg.setMemberKey(jsonResponse.getString("memberKey"));
						cfg.setSessionId(jsonResponse.getString("sess"));
					}
					
				}catch(Exception e) {
					e.printStackTrace();
				}
				// Sent after the try/catch, so the splash still moves on when the request or
				// parsing fails.
				serverResourceHandler.sendEmptyMessage(SEND_THREAD_STOP);
			
			}
		});
		initThread.start();
	}
	
	/**
	 * Built as a field initializer while the activity is constructed on the main thread, so
	 * handleMessage, and the Handler that startMainActivity creates, run on the UI thread.
	 */
	protected Handler serverResourceHandler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after back has finished the splash starts nothing.
			if(!isFinishing()) {
				startMainActivity();
			}
		}
	};
	
	public void startMainActivity() {
		 this.splashRunnable = new Runnable () {
             public void run() {
              Intent intent = new Intent(SplashActivity.this, MainActivity.class);
              // With NEW_TASK, CLEAR_TASK clears the existing task so MainActivity becomes its
              // root and back does not return here.
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              intent.putExtra("link", SplashActivity.this.link);
              intent.putExtra("isChild", false);
              startActivity(intent);
              finish();
             }
		 };
		 this.splashHandler = new Handler();
	     this.splashHandler.postDelayed(this.splashRunnable, 2000);
	}
	
	@Override
	public void onBackPressed() {
		// splashHandler is still null while the auth request is pending, since only
		// startMainActivity creates it.
		if(splashHandler != null) {
			splashHandler.removeCallbacks(splashRunnable);
		}
		finish();
	}
	
	@Override
	public void onResume() {
		Log.d("NINTH_DEV","SplashActivity.onResume();");
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// interrupt only sets the thread's flag, so the request may still finish; its message is
		// then ignored because isFinishing is true.
		if(this.initThread != null && this.initThread.isAlive()) {
			this.initThread.interrupt();
			this.initThread = null;
		}
		super.onDestroy();
	}
  
}
