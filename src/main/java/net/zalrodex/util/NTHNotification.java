/*
 * Posts a status-bar notification, with a short vibration and blue light, whose tap opens
 * SplashActivity. Every call takes the next id from a static counter, so earlier notifications
 * stay on screen, and remove cancels ids 1 through that counter. One static Notification object is
 * refilled on each call.
 */
package net.zalrodex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;

import net.zalrodex.android.R;
import net.zalrodex.android.SplashActivity;

public class NTHNotification {
	private static Notification notification = new Notification();
	private static int noticeCount = 0;
	
	public static void show(Context context, String msg){
		
		// Incremented before use, so ids start at 1, matching the loop in remove.
		noticeCount++;
		
		//vibrate, then get the notification manager from the context
		((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);	
		NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = context.getString(R.string.app_name);
		// FLAG_AUTO_CANCEL dismisses the entry when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 5000;
				
		CharSequence contentTitle = context.getString(R.string.app_name);
		
		Intent notificationintent = new Intent(context, SplashActivity.class);
		PendingIntent contentintent = PendingIntent.getActivity(context, 0, notificationintent, 0);
			
		notification.setLatestEventInfo(context, contentTitle, msg, contentintent);			
		
		// A new id each call, e.g. the third call posts id 3 beside ids 1 and 2.
		notificationmanager.notify(noticeCount, notification);
		
	}
	
	public static void remove(Context context){
		
		NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The counter is never reset, so after a remove later calls still cancel the older,
		// already gone ids as well.
		for (int i = 1; i <= noticeCount; i++) notificationmanager.cancel(i);
		
	}
}
