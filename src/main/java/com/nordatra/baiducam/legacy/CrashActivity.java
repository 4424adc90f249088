/*
 * Tells the user the app crashed and offers to mail the crash report. On OK, if the starting
 * intent holds report text under EXTRA_CRASH_REPORT, an AsyncTask sends it through
 * MailSender.sendSimpleTextMail behind a progress dialog. The No button, back-cancel, a missing
 * report and onStop all end with the same pair of calls: finish() and
 * CrashHandler.getInstance().onCrashHandled().
 */
package com.nordatra.baiducam.legacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.nordatra.baiducam.R;

/**
 * 用于展示崩溃信息并告知用户，然后发送出错报告
 */
public class CrashActivity extends Activity {
	
	private static final String CRASH_REPORT_EMAIL_SERVER = "smtp.qq.com";
	private static final String CRASH_REPORT_EMAIL_PORT = "25";
	private static final String CRASH_REPORT_EMAIL_USER = "crash-report@mail.example";
	private static final String CRASH_REPORT_EMAIL_PWD = "YOUR_SMTP_PASSWORD";
	/**
	 * Intent extra key for the crash text; the same string also becomes the mail subject.
	 */
	public static final String EXTRA_CRASH_REPORT = "com.nordatra.baiducam.CRASH_REPORT";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		new AlertDialog.Builder(this).setMessage(R.string.app_crash_notification)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// dismiss(), unlike cancel(), does not fire the OnCancelListener below, so OK
					// does not also run the cancel path's finish and handler call.
					dialog.dismiss();
					final String report = getIntent().getStringExtra(EXTRA_CRASH_REPORT);
					if (report != null){
						// The SMTP send blocks on the network, so it runs in doInBackground;
						// onPreExecute and onPostExecute run on the UI thread, where the progress
						// dialog can be shown.
						new AsyncTask<Void, Void, Boolean>(){
							ProgressDialog progressDialog;
							@Override
							protected void onPreExecute() {
								progressDialog = new ProgressDialog(CrashActivity.this);
								progressDialog.setMessage("正在发送错误报告...");
								progressDialog.show();
							}
							
							@Override
							protected Boolean doInBackground(Void... params) {
								MailSender.MailParams mail = new MailSender.MailParams();
								
								mail.mailServerHost = CRASH_REPORT_EMAIL_SERVER;
								mail.mailServerPort = CRASH_REPORT_EMAIL_PORT;
								mail.validate = true;
								mail.userName = CRASH_REPORT_EMAIL_USER;
								mail.password = CRASH_REPORT_EMAIL_PWD;
								mail.fromAddress = CRASH_REPORT_EMAIL_USER;
								mail.toAddress = CRASH_REPORT_EMAIL_USER;
								mail.subject = EXTRA_CRASH_REPORT;
								mail.content = report;
								// The Boolean result is not checked in onPostExecute, so the
								// activity finishes the same way whether the send succeeded or
								// failed.
								return MailSender.sendSimpleTextMail(mail);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								progressDialog.dismiss();
								CrashActivity.this.finish();
								CrashHandler.getInstance().onCrashHandled();
							}
						}.execute((Void)null);
					}
					else {
						CrashActivity.this.finish();
						CrashHandler.getInstance().onCrashHandled();
					}
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// cancel() fires the OnCancelListener, so No ends through the same path as
					// pressing back.
					dialog.cancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CrashActivity.this.finish();
					CrashHandler.getInstance().onCrashHandled();
				}
			}).show();
	}

	@Override
	protected void onStop() {
		// Leaving the screen also closes it and reports the crash as handled, even while the
		// dialog is still up.
		finish();
		CrashHandler.getInstance().onCrashHandled();
		super.onStop();
	}
	
}
