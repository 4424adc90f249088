/*
 * Polls cloud storage until a generated clip appears, then moves it. The intent supplies the
 * token, clip name and device id. startService waits about two seconds and asks PcsRequestSDK to
 * create the device folder. createFileCall then lists the clip folder for the clip name, and
 * checkFileCall either moves the clip or starts the cycle again.
 */
package com.nordatra.baiducam.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.nordatra.baiducam.itf.PcsRequestSDK;
import com.tencent.mm.sdk.platformtools.Log;

public class ClipService extends IntentService {
	
	public static String SERVICE_TOKEN = "token";
	public static String SERVICE_CLIPNAME = "clipName";
	public static String SERVICE_DEVICE_ID = "deviceId";
	public static String ACTION_CHECK_PCS = "com.nordatra.baiducam.server.CHECK_PCS";
	
	private String clipName;
	private String deviceId;
	private String token;
	private Runnable runnable;
	private Handler handler = new Handler();
	

	public ClipService() {
		super("ClipService");
	}
	
	public ClipService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("TAG", "服务开始");
		// getExtras() is dereferenced directly, so the intent must carry extras; a missing key
		// gives a null value.
		clipName = intent.getExtras().getString(SERVICE_CLIPNAME);
		token = intent.getExtras().getString(SERVICE_TOKEN);
		deviceId = intent.getExtras().getString(SERVICE_DEVICE_ID);
		
		// 开始服务延迟
		startService();
	}
	
	
	PcsRequestSDK.CallBack checkFileCall = new PcsRequestSDK.CallBack() {
		
		@Override
		public void onCallBack(Object obj) {
            // 查看剪辑文件是否存在
     		BaiduPCSActionInfo.PCSListInfoResponse response = (BaiduPCSActionInfo.PCSListInfoResponse) obj;
     		// A non-empty listing means the clip exists. An empty one loops back into
     		// startService, so polling repeats with no attempt limit.
     		if(response.list.size()!=0) {
     			// 文件已经生成，copy文件到云端
     			Log.d("TAG", "已经生成剪辑文件，可以进行copy");
     			handler.removeCallbacks(runnable);
     			PcsRequestSDK.instance(token).moveFile(clipName, deviceId);
     		}else {
     			startService();
     		}
		}
	};
	
	
	PcsRequestSDK.CallBack createFileCall = new PcsRequestSDK.CallBack() {

		@Override
		public void onCallBack(Object object) {
            PcsRequestSDK.instance(token)
            .addCallBack(checkFileCall)
            .checkDir("/apps/corsee/"+PcsRequestSDK.CLICP_DIR,clipName);
		}
		
	};
	
	
	private void startService() {
		long currentTime = System.currentTimeMillis();
		// Spins for about 2000 ms before each round, occupying the calling thread for that time.
		while(System.currentTimeMillis()-currentTime<=2*1000){}
		// 创建文件夹
		PcsRequestSDK.instance(token).addCallBack(createFileCall).createFileDir(deviceId);
	}
}
