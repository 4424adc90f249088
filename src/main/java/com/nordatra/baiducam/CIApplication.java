package com.nordatra.baiducam;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.nordatra.baiducam.legacy.CrashHandler;

/**
 * The application: holds the one preference file for user data, and installs the crash handler
 * when the process starts.
 */
public class CIApplication extends Application {

	private static final String USER_PREFERENCES = "user";

	public static CIApplication instance(Context context) {
		return (CIApplication) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler.getInstance().install(this);
	}

	public SharedPreferences getUserPreferences() {
		return getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
	}
}
