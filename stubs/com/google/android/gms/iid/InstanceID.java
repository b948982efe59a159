// Stand-in for Google Play services (not served here): one random id per app install, kept in the
// app's preferences, and a token made from it for each sender and scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		this.prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	private String getId() {
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return id;
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String id = getId();
		return id + ":" + UUID.nameUUIDFromBytes((id + "|" + authorizedEntity + "|" + scope).getBytes("UTF-8")).toString().replace("-", "");
	}
}
