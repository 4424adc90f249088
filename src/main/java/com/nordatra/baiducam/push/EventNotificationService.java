/*
 * Turns pushed camera events into one status-bar notification per device and handles taps and
 * removals of those notifications. For NOTIFY_EVENT it may start up to two asynchronous requests
 * that share a NotifyContext tag: a thumbnail download on API 16+ over Wi-Fi, and a camera list
 * fetch when a description is wanted. Each reply clears its request field, and
 * showNotificationIfReady posts once both fields are null, decoding a picture in
 * ShowImageNotificationTask first. mPendingCount counts events still waiting, and the service
 * stops with mLastStartId when the count drops to zero. EventRecord keeps the per-device event
 * counts shown in the text and is cleared when a notification is viewed, removed or cleared.
 */
package com.nordatra.baiducam.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.nordatra.baiducam.PlayActivity;
import com.nordatra.baiducam.R;
import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.BaiduItf.CamDevice;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.itf.ShortRequestGroup;
import com.nordatra.baiducam.push.PushMessageParser.EventMessage;
import com.nordatra.baiducam.utils.NetworkUtils;

import java.lang.ref.WeakReference;

public class EventNotificationService extends Service implements ShortRequest.Listener {
	private static final String TAG = EventNotificationService.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Intent actions the service handles; the last three come from this service's own
	 * notifications or from callers that clear records.
	 */
	public static final String ACTION_NOTIFY_EVENT = "com.nordatra.baiducam.push.NOTIFY_EVENT";
	public static final String ACTION_VIEW_MESSAGE = "com.nordatra.baiducam.push.VIEW_MESSAGE";
	public static final String ACTION_NOTIFICATION_REMOVED = "com.nordatra.baiducam.push.NOTIFICATION_REMOVED";
	public static final String ACTION_CLEAR_DEVICE_RECORD = "com.nordatra.baiducam.push.CLEAR_DEVICE_RECORD";
	public static final String EXTRA_EVENT_MESSAGE = "com.nordatra.baiducam.push.EVENT_MESSAGE";
	public static final String EXTRA_DEVICE_ID = "com.nordatra.baiducam.push.DEVICE_ID";
	/**
	 * When true, the camera list is fetched so the title can show the camera's description instead
	 * of its device id.
	 */
	public static final String EXTRA_SHOW_DESCRIPTION = "com.nordatra.baiducam.push.SHOW_DESCRIPTION";
	
	/**
	 * All requests join this group, so onDestroy can cancel them with one call.
	 */
	public ShortRequestGroup mShortRequestGroup;
	/**
	 * ShowImageNotificationTask checks this so that it posts nothing after the service is
	 * destroyed.
	 */
	public boolean mHasCreated = false;
	/**
	 * stopSelf(int) stops only if the id matches the most recent start, so the callbacks stop with
	 * this newest id.
	 */
	public int mLastStartId;
	/** Notifications that still wait for replies or for their picture. */
	private int mPendingCount;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mShortRequestGroup = new ShortRequestGroup();
		mHasCreated = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries nothing to act on; the service keeps running until stopped.
		if (intent == null) return Service.START_NOT_STICKY;
		mLastStartId = startId;
		
		String action = intent.getAction();
		if (ACTION_NOTIFY_EVENT.equals(action)){
			EventMessage message = intent.getParcelableExtra(EXTRA_EVENT_MESSAGE);
			if (message == null) return Service.START_NOT_STICKY;
			
			boolean showDescription = intent.getBooleanExtra(EXTRA_SHOW_DESCRIPTION, false);
			NotifyContext context = new NotifyContext(message);
			
			int requestCount = 0;
			// BigPictureStyle exists only from API 16, and the picture is fetched only on Wi-Fi,
			// so otherwise no download is made.
			if (Build.VERSION.SDK_INT >= 16){
				if (NetworkUtils.isWifiConnected(this)) {
					context.thumbnailRequest = BaiduItf.instance(this).pcsFileDownload(message.thumbnailPath)
							.addToGroup(mShortRequestGroup).setId(startId).setTag(context)
							.request(EventNotificationService.this);
					// Used as a flag: one or two requests both give 1, so mPendingCount rises by
					// one per event, not per request.
					requestCount |= 1;
				}
			}
			if (showDescription) { // 请求cam列表，以便在通知标题中显示cam的描述
				context.camRequest = BaiduItf.instance(this).pcsDevGenGetMyCamsRequest()
						.setTag(context).setId(startId).addToGroup(mShortRequestGroup)
						.request(EventNotificationService.this);
				requestCount |= 1;
			}
			if (requestCount != 0) {
				// The service stops, with the newest start id, once no notification waits any more.
				// START_REDELIVER_INTENT resends this intent if the process dies before the
				// replies arrive.
				mPendingCount++;
				return Service.START_REDELIVER_INTENT;
			}
			else {
				// With nothing to wait for, the notification is posted at once and the service
				// stops below unless other events are still pending.
				showNotification(message, null);
			}
			
		}
		else if (ACTION_VIEW_MESSAGE.equals(action)) {
			EventMessage message = intent.getParcelableExtra(EXTRA_EVENT_MESSAGE);
			// Opening the notification resets the device's counts, so its next event is shown as a
			// first event again.
			EventRecord.getInstance(this, message.deviceId).clearMessage();
			Intent launch = new Intent(PlayActivity.ACTION_PLAY_BY_TIME);
			launch.setComponent(new ComponentName(this, PlayActivity.class));
			// NEW_TASK is needed because a Service context has no task to start an activity in.
			launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			launch.putExtra(PlayActivity.EXTRA_CAM_DEV_ID, message.deviceId);
			launch.putExtra(PlayActivity.EXTRA_START_TIME, message.startTime);
			startActivity(launch);
		}
		else if (ACTION_NOTIFICATION_REMOVED.equals(action)) {
			String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
			// Sent as the notification's deleteIntent, so swiping it away also resets the counts.
			EventRecord.getInstance(this, deviceId).clearMessage();
		}
		else if (ACTION_CLEAR_DEVICE_RECORD.equals(action)) {
			String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
			NotificationManager notificaitonManager = 
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// A null device id means clear everything: each recorded device's notification is
			// cancelled with the same (tag, 1) pair used to post it, then every record is wiped.
			if (deviceId == null) {
				String[] ids = EventRecord.getRecordIds(EventNotificationService.this);
				for (String id : ids) {
					notificaitonManager.cancel(id, 1);
				}
				EventRecord.clearAll(EventNotificationService.this);
			}
			else {
				notificaitonManager.cancel(deviceId, 1);
				EventRecord.getInstance(this, deviceId).clearMessage();
			}
		}		
		// Stops only when no event is still waiting; otherwise the request callbacks stop the
		// service later.
		if (mPendingCount == 0) {
			stopSelf(startId);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Drops outstanding requests, and clearing the flag makes running image tasks skip
		// posting.
		mShortRequestGroup.cancel();
		mHasCreated = false;
		super.onDestroy();
	}

	/**
	 * Incremented for every PendingIntent, so each notification gets its own request codes. An
	 * equal code with FLAG_UPDATE_CURRENT would overwrite the extras of an earlier notification's
	 * intent.
	 */
	public static int sRequestCodeGenerating = 0;
	
	private boolean hasCreated(){
		return mHasCreated;
	}
	
	private void showNotification(EventMessage message, CamDevice cam){
		showNotification(message, cam, null);
	}
	
	private void showNotification(EventMessage message, CamDevice cam, Bitmap thumbnailBmp){
		EventRecord record = EventRecord.getInstance(this, message.deviceId);
		// Read before addMessage: a device's first event sees counts of 0 and 0. A second motion
		// event sees pir 0 and motion 1, then gets the summary text with "0" and "2".
		boolean isFirst = record.getPirMessageCount() == 0 && record.getMotionMessageCount() == 0;
		record.addMessage(message);
		
		String titleText = getString(R.string.notification_content_title_alarm_event, 
				cam != null ? cam.description : message.deviceId);
		String contentText;
		if (isFirst) {
			if (message.type == PushMessageParser.Type.EVENT_PIR) {
				contentText = getString(R.string.notification_content_text_first_pir);
			}
			else if (message.type == PushMessageParser.Type.EVENT_MOTION) {
				contentText = getString(R.string.notification_content_text_first_motion);
			}
			else {
				// Only PIR and motion events are expected; any other type throws after the message
				// is already recorded.
				throw new IllegalArgumentException();
			}
		}
		else {
			int resId = R.string.notification_content_text_ammend_alarm_event;
			int pirCount = record.getPirMessageCount();
			int motionCount = record.getMotionMessageCount();
			// Counts of 100 or more show as "99+": 99 gives "99", 150 gives "99+".
			contentText = getString(resId, pirCount < 100 ? String.valueOf(pirCount) : "99+", 
					motionCount < 100 ? String.valueOf(motionCount) : "99+");
		}
		
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(titleText)
		        .setContentText(contentText)
		        .setAutoCancel(true)
		        .setDefaults(Notification.DEFAULT_ALL);
		
		if (Build.VERSION.SDK_INT >= 16 && thumbnailBmp != null) {
			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			style.bigPicture(thumbnailBmp);
			notiBuilder.setStyle(style);
		}
		
	    Notification notification = notiBuilder.build();
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
	    Intent removeMsgIntent = new Intent(EventNotificationService.this, EventNotificationService.class);
	    removeMsgIntent.setAction(EventNotificationService.ACTION_NOTIFICATION_REMOVED);
	    removeMsgIntent.putExtra(EventNotificationService.EXTRA_DEVICE_ID, message.deviceId);
	    // Fires when the user dismisses the notification and sends NOTIFICATION_REMOVED back to
	    // this service.
	    PendingIntent removeMsgPendingIntent = PendingIntent.getService(EventNotificationService.this, 
	    		sRequestCodeGenerating++, removeMsgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    notification.deleteIntent = removeMsgPendingIntent;
	    
	    Intent viewMsgIntent = new Intent(EventNotificationService.this, EventNotificationService.class);
	    viewMsgIntent.setAction(EventNotificationService.ACTION_VIEW_MESSAGE);
	    viewMsgIntent.putExtra(EventNotificationService.EXTRA_EVENT_MESSAGE, message);
	    // Tapping sends VIEW_MESSAGE back here, which resets the counts and opens PlayActivity at
	    // the event's start time.
	    notification.contentIntent = PendingIntent.getService(EventNotificationService.this, 
	    		sRequestCodeGenerating++, viewMsgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		final NotificationManager notificationManager = (NotificationManager) 
				getSystemService(Context.NOTIFICATION_SERVICE);
		// Tag = device id with id 1, so a newer event from the same device replaces that device's
		// notification, and CLEAR_DEVICE_RECORD can cancel it by the same pair.
		notificationManager.notify(message.deviceId, 1, notification);
	}
	
	/**
	 * Per-event state shared as the tag of both requests. A request field is non-null while that
	 * request is outstanding, and the event is ready when both fields are null.
	 */
	private static class NotifyContext {
		EventMessage message;
		CamDevice cam;
		ShortRequest camRequest;
		ShortRequest thumbnailRequest;
		byte[] thumbnailData;
		
		NotifyContext(EventMessage message){
			this.message = message;
		}
	}
	
	/**
	 * Returns true only when the notification was posted here. The image path returns false
	 * because ShowImageNotificationTask decrements mPendingCount itself after posting.
	 */
	private boolean showNotificationIfReady(NotifyContext context, int startId) {
		boolean stopService = false;
		if (context.camRequest == null && context.thumbnailRequest == null) {
			if (context.thumbnailData != null) {
				new ShowImageNotificationTask(EventNotificationService.this, startId, 
						context.message, context.cam).execute(context.thumbnailData);
			}
			else {
				showNotification(context.message, context.cam);
				stopService = true;
			}
		}
		return stopService;
	}
	
	@Override
	public void onShortRequestResult(ShortRequest req) {		
		boolean stopService = false;
		// Each request was given the startId of the NOTIFY_EVENT that issued it.
		int startId = req.getId();
		
		switch (req.getType()) {
		case BaiduItf.PcsDev_GET_MY_CAMS: { // cam列表请求
			
			NotifyContext context = req.getTag();
			context.camRequest = null;
			final EventMessage message = context.message;
			
			if (req.isSuccess()) {
				CamDevice[] cams = BaiduItf.getCamList((BaiduItf.Request) req);
				CamDevice cam = null;
				for (CamDevice c : cams) {
					if (message.deviceId.equals(c.deviceId)) {
						cam = c;
						break;
					}
				}
				context.cam = cam;
				// The event's camera is not in the user's list, so no notification is posted and
				// the device's counts are reset.
				if (cam == null) {
					EventRecord.getInstance(this, message.deviceId)
							.clearMessage();
					// Its picture is not wanted either, so the notification is counted done once.
					if (context.thumbnailRequest != null) {
						context.thumbnailRequest.cancel();
					}
					stopService = true;
				}
				else {
					stopService |= showNotificationIfReady(context, startId);
				}
			}
			else {
				// A failed list fetch still posts, and the title falls back to the device id.
				context.cam = null;
				stopService |= showNotificationIfReady(context, startId);
			}
		}
		break;
		case BaiduItf.PcsFile_DOWNLOAD: { // 缩略图下载请求
			startId = req.getId();
			NotifyContext context = req.getTag();
			context.thumbnailRequest = null;
			// A failed download leaves thumbnailData null, so a plain notification without a
			// picture is posted.
			context.thumbnailData = req.isSuccess() ? req.getData() : null;
			stopService |= showNotificationIfReady(context, startId);
		}
		break;
		case BaiduItf.PcsDev_THUMBNAIL_BY_CAMDEV: {
			startId = req.getId();
			// The tag here is a two-element array: the EventMessage, then the CamDevice.
			Object[] arr = req.getTag();
			EventMessage message = (EventMessage) arr[0];
			CamDevice cam = (CamDevice) arr[1];
			
			if (req.isSuccess()) {
				new ShowImageNotificationTask(EventNotificationService.this, startId, 
						message, cam).execute(req.getData());
			}
			else {
				showNotification(message, cam);
				stopService = true;
			}
		}
		break;
		}
		
		// Decrements only when an event finished in this callback. With two events pending, one
		// finishing leaves 1 and the service keeps running.
		if (stopService && --mPendingCount == 0) {
			stopSelf(mLastStartId);
		}
	}
	
	private static class ShowImageNotificationTask extends AsyncTask<byte[], Void, Bitmap> {
		/**
		 * Weak reference, so a pending decode does not keep a destroyed service reachable.
		 */
		private WeakReference<EventNotificationService> mServiceRef;
		private int mStartId;
		private EventMessage mMessage;
		private CamDevice mCam;
		
		public ShowImageNotificationTask(EventNotificationService service, int startId, 
				EventMessage message, CamDevice cam){
			mServiceRef = new WeakReference<EventNotificationService>(service);
			mStartId = startId;
			mMessage = message;
			mCam = cam;
		}
		
		@Override
		protected Bitmap doInBackground(byte[]... params) {
			byte[] data = params[0];
			// Decoding runs off the UI thread. Undecodable data yields null, and showNotification
			// then posts without the big picture.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		
		@Override
		protected void onPostExecute(Bitmap bmp) {
			EventNotificationService service = mServiceRef.get();
			// If the service is gone or destroyed, nothing is posted and the count is left as is.
			if (service != null && service.hasCreated()) {
				service.showNotification(mMessage, mCam, bmp);
				if (--service.mPendingCount == 0) {
					service.stopSelf(service.mLastStartId);
				}
			}
		}
	}

}
