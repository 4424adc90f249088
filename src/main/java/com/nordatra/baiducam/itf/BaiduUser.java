/*
 * Keeps one process-wide record of the logged-in user's uid, name and portrait, and holds back
 * Android Messages until that uid is known. addPendingMessage sends a message at once when a uid
 * is present and no lookup is running. Otherwise it queues the message and starts autoRequest,
 * whose listener retries the lookup and then sends every queued message, whether or not the lookup
 * succeeded.
 */
package com.nordatra.baiducam.itf;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class BaiduUser {
	private static BaiduUser sUser = null;

	private static final String TAG = BaiduUser.class.getSimpleName();

	/**
	 * Only the first caller's context is used; reset drops the instance so the next call builds a
	 * fresh one with no user.
	 */
	public static BaiduUser instance(Context c) {
		if (sUser == null) {
			sUser = new BaiduUser(c);
		}
		return sUser;
	}

	public static void reset() {
		sUser = null;
	}

	private Context mContext;
	private boolean mIsAutoRequesting;
	private Set<Message> mPendingMessages;

	public String uid;
	public String userName;
	public String portrait;

	public BaiduUser(Context c) {
		mContext = c.getApplicationContext();
		mPendingMessages = new HashSet<Message>();
	}

	public void setWithRequestResult(final BaiduItf.Request req) {
		if (req.isSuccess()) {
			userName = req.getStringValue("uname");
			portrait = req.getStringValue("portrait");
			uid = req.getStringValue("uid");

			Log.d(TAG, "User : " + userName + ", " + uid);
		}
	}

	public boolean isAvailable() {
		return uid != null;
	}

	public void addPendingMessage(Message message) {
		// While a lookup is running the message is only queued; the listener sends it when the
		// lookup ends.
		if (!mIsAutoRequesting) {
			if (uid != null) {
				message.sendToTarget();
				return;
			} else {
				autoRequest();
			}
		}
		mPendingMessages.add(message);
	}

	private void autoRequest() {
		if (!mIsAutoRequesting) {
			mIsAutoRequesting = true;
			
			BaiduItf.instance(mContext)
					.openGenGetLoggedInUserRequest()
					.request(new ShortRequest.Listener() {
						@Override
						public void onShortRequestResult(ShortRequest req) {
							final boolean success = req.isSuccess();
							// retry until success or the third failure, then flush pending messages
							if (success || req.getFailedCount() >= 3) {
								if (success) {
									setWithRequestResult((BaiduItf.Request)req);
								}
								mIsAutoRequesting = false;
								for (Message msg : mPendingMessages) {
									msg.sendToTarget();
								}
								mPendingMessages.clear();
							} else {
								req.request(this);
							}
						}
					});
		}
	}
}
