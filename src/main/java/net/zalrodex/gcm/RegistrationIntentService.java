/*
 * Fetches a GCM instance-ID token on the IntentService worker thread and passes it to
 * MainActivity.gcmUtility.setToken, after first sending a local REGISTRATION_GENERATING broadcast.
 */
package net.zalrodex.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import net.zalrodex.android.MainActivity;
import net.zalrodex.android.R;

public class RegistrationIntentService extends IntentService {
	private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(GcmUtility.REGISTRATION_GENERATING));

        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // Locking on the constant TAG string runs token fetches one at a time within the
            // process.
            synchronized (TAG) {
                String default_senderId = getString(R.string.gcm_sender_id);
                String scope = GoogleCloudMessaging.INSTANCE_ID_SCOPE;
                // getToken does blocking network work, which is why it runs here on the worker
                // thread; a failure is caught below.
                String token = instanceID.getToken(default_senderId, scope, null);
                // If MainActivity has not set gcmUtility, the token is dropped.
                if(MainActivity.gcmUtility != null ) {
                    MainActivity.gcmUtility.setToken(token);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
