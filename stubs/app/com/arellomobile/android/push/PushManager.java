// Stand-in for the push notification service: registration is only recorded on the device, in the
// shared preferences "push_stand_in" (app id and whether registered); no server is asked.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class PushManager {

	private final SharedPreferences prefs;
	private final String appId;

	public PushManager(Context context, String appId, String senderId) {
		this.prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
		this.appId = appId;
	}

	public void onStartup(Bundle savedInstanceState, Context context) {
		prefs.edit().putString("appId", appId).putBoolean("registered", true).commit();
	}

	public void unregister() {
		prefs.edit().putBoolean("registered", false).commit();
	}
}
