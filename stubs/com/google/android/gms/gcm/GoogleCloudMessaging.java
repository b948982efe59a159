// Stand-in for Google Play services (not served here): the scope a GCM token is asked for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
