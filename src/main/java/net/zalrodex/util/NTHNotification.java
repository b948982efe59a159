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
	
	public static void show(Context contex, String msg){
		
		noticeCount++;
		
		//vibrate, then get the notification manager from the context
		((Vibrator)contex.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);	
		NotificationManager notificationmanager = (NotificationManager)contex.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = contex.getString(R.string.app_name);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 5000;
				
		CharSequence contexttitle = contex.getString(R.string.app_name);
		
		Intent notificationintent = new Intent(contex, SplashActivity.class);
		PendingIntent contentintent = PendingIntent.getActivity(contex, 0, notificationintent, 0);
			
		notification.setLatestEventInfo(contex, contexttitle, msg, contentintent);			
		
		notificationmanager.notify(noticeCount, notification);
		
	}
	
	public static void remove(Context contex){
		
		NotificationManager notificationmanager = (NotificationManager)contex.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 1; i <= noticeCount; i++) notificationmanager.cancel(i);
		
	}
}
