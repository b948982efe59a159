/*
 * Turns each incoming GCM message into a system notification. onMessageReceived copies pushUid,
 * title, message, url and image from the data bundle into fields, logs them and calls
 * sendNotification. sendNotification builds an auto-cancelling notification with the default sound
 * whose tap opens SplashActivity with the url as its "link" extra. A static counter supplies both
 * the notification id and the pending-intent request code, then advances.
 */
package net.zalrodex.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import net.zalrodex.android.R;
import net.zalrodex.android.SplashActivity;

public class NTHGcmListenerService extends GcmListenerService {
    /**
     * These fields hold only the most recent message and are overwritten on each call.
     */
    private String pushUid, title, message , url, image;
    private static int count = 0;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        this.pushUid = null;
        this.title = null;
        this.message = null;
        this.url = null;
        this.image = null;

        // getString returns null for a missing key, so an absent field stays null.
        this.pushUid = data.getString("pushUid");
        this.title = data.getString("title");
        this.message = data.getString("message");
        this.url = data.getString("url");
        this.image = data.getString("image");
        Log.d("NINTH_DEV", "pushUid: " + this.pushUid);
        Log.d("NINTH_DEV", "From: " + from);
        Log.d("NINTH_DEV", "Title: " + this.title);
        Log.d("NINTH_DEV", "Message: " + this.message );
        Log.d("NINTH_DEV", "Image : " + this.image );
        Log.d("NINTH_DEV", "Url : " + this.url );

        sendNotification();
    }

    private void sendNotification() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a SplashActivity already on top of the task instead of
        // stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A null url is passed through, and SplashActivity's null check then leaves its link
        // empty.
        intent.putExtra("link", this.url);
        // A distinct request code per message keeps the pending intents apart, so each one keeps
        // its own link extra; FLAG_ONE_SHOT lets each be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, count /* Request code */, intent,  PendingIntent.FLAG_ONE_SHOT);

        // Uses the device's default notification sound.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher_72)
                .setContentTitle(this.title)
                .setContentText(this.message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // count gives each notification its own id and pending intent, so new messages add
        // entries, each with its own link, instead of replacing one. It is static, so it starts
        // again at 0 when the process restarts, and earlier ids can then be replaced.
        notificationManager.notify(count, notification);

        count++;
    }
}
