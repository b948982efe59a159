/*
 * Keeps a repeating alarm that broadcasts to PhonePushReceiver every ten minutes. A static flag
 * guards registration, so only the first registerAlarm call sets the alarm until unRegisterAlarm
 * clears it. Each start command cancels the alarm and sets it again, and onDestroy cancels it.
 */
package net.zalrodex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PushService extends Service {
	/**
	 * Static, so it persists across service instances for as long as the process lives.
	 */
	private static boolean isRegistered = false;
	public static AlarmManager manager;
	public static PendingIntent pItnt;
	
	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	
	void registerAlarm() {
		try {
			if(!isRegistered) {
				Log.d("NINTH_DEV","PushService.registerAlarm()");
				Intent pushItnt = new Intent(this, PhonePushReceiver.class);
				pItnt = PendingIntent.getBroadcast(this, 0, pushItnt, 0);
				// Start every 10 minutes
				manager = (AlarmManager)getSystemService(ALARM_SERVICE);
				// A trigger time of 0 elapsed milliseconds is already past, so the first broadcast
				// fires at once; the interval is 60*10*1000 = 600000 ms. ELAPSED_REALTIME does not
				// wake the device, so alarms due during sleep are delivered on wake.
				manager.setRepeating(AlarmManager.ELAPSED_REALTIME, 0, 60*10*1000 , pItnt);
				isRegistered = true;
			}
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	void unRegisterAlarm() {
		try {
			if(isRegistered) {
				if(manager != null) {
					manager.cancel(pItnt);
					manager = null;
				}
				if(pItnt != null) {
					pItnt.cancel();
					pItnt = null;
				}
				// Cleared last, so a later registerAlarm builds a new pending intent.
				isRegistered = false;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.registerAlarm();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
    	this.unRegisterAlarm();
    	this.registerAlarm();
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }
	
    @Override
	public void onDestroy() {
    	super.onDestroy();
    	this.unRegisterAlarm();
    	this.stopSelf();
	}
}
