/*
 * Gets a push token and registers it with the server. getInstanceIdToken checks Play services and
 * starts RegistrationIntentService, which fetches the token and hands it back through setToken on
 * MainActivity.gcmUtility. setToken stores the token in config, then posts the member key, token
 * and device id to the push-register endpoint on a new thread. The context given to the
 * constructor must be an Activity whenever Play services reports a user-recoverable error, because
 * the error dialog casts it.
 */
package net.zalrodex.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import net.zalrodex.android.MainActivity;
import net.zalrodex.util.NTHConfig;
import net.zalrodex.util.NTHNetwork;

import org.json.JSONObject;

public class GcmUtility {
    private NTHConfig config;
    private Context context;
    /**
     * Action names for local broadcasts; RegistrationIntentService sends REGISTRATION_GENERATING
     * before it fetches a token.
     */
    public final static String REGISTRATION_READY = "registrationReady";
    public final static String REGISTRATION_GENERATING = "registrationGenerating";
    public final static String REGISTRATION_COMPLETE = "registrationComplete";

    public GcmUtility(Context context) {
        this.context = context;
        this.config = new NTHConfig(this.context);
    }

    public void getInstanceIdToken() {
        // When Play services is unavailable nothing is started, and no token is fetched on this
        // call.
        if (checkPlayServices()) {
            Intent intent = new Intent(this.context, RegistrationIntentService.class);
            this.context.startService(intent);
        }
    }

    public void setToken(String token){
        // Relaxes StrictMode's thread policy for the calling thread on API levels above FROYO.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Stored before the thread starts, so the request reads the new token back through
        // getGcmKey.
        this.config.setGcmKey(token);

        new Thread(new Runnable() {
            public void run() {
                try {

                    //Request
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("os", "1");
                    jsonObj.put("memberKey", config.getMemberKey());
                    jsonObj.put("pushKey", config.getGcmKey());
                    jsonObj.put("deviceId", Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID));
                    // The response is ignored, and a failure is only printed, so the token stays
                    // saved locally either way.
                    NTHNetwork.requestServer(MainActivity.URL+"/push-register.php", jsonObj);
                }catch(Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    //Check google-play service
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Request code 9000 identifies the dialog's result when it returns to the
                // Activity.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)this.context,9000).show();
            } else {
                Log.d("NINTH_DEV", "This device is not supported.");
            }
            // Returns false even after showing a dialog, so registration waits for a later call.
            return false;
        }
        return true;
    }
}
