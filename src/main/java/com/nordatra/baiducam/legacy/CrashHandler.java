package com.nordatra.baiducam.legacy;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The default uncaught-exception handler of the app: it captures the crash report, opens
 * CrashActivity with it (in a process of its own) and ends the crashed process; once the user has
 * dealt with the report, that process ends too.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler sInstance;

	private Context mContext;

	public static synchronized CrashHandler getInstance() {
		if (sInstance == null) {
			sInstance = new CrashHandler();
		}
		return sInstance;
	}

	public void install(Context context) {
		mContext = context.getApplicationContext();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter report = new StringWriter();
		PrintWriter writer = new PrintWriter(report);
		writer.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL
				+ ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
		writer.println("Thread: " + thread.getName());
		ex.printStackTrace(writer);
		writer.flush();

		Intent intent = new Intent(mContext, CrashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(CrashActivity.EXTRA_CRASH_REPORT, report.toString());
		mContext.startActivity(intent);
		Process.killProcess(Process.myPid());
	}

	/**
	 * Ends the process, as Android ends a crashed app.
	 */
	public void onCrashHandled() {
		Process.killProcess(Process.myPid());
	}
}
