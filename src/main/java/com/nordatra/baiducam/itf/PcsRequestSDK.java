/*
 * Wraps one shared Baidu PCS client for clip handling under /apps/corsee/: copying a clip into a
 * device folder, creating that folder and searching for a clip. instance() must be called first
 * because it creates the client. Each operation stores its response in a field and returns the
 * shared instance for chaining. createFileDir and checkDir also pass their response to the
 * registered callback.
 */
package com.nordatra.baiducam.itf;

import android.util.Log;

import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSClient;

public class PcsRequestSDK {
	private static String TAG = PcsRequestSDK.class.getSimpleName();
	public static String CLICP_DIR = "clip/";
	public static String CLICP = "clip";
	private static String MP4 = ".mp4";
	
	private static PcsRequestSDK pcs;
	private PcsRequestSDK.CallBack call;
	private static BaiduPCSClient baiduApi;
	private PCSFileFromToResponse respInfo;
	private PCSFileInfoResponse respInInfo;
	private PCSListInfoResponse respLiInfo;
	
	public interface CallBack {
		void onCallBack(Object obj);
	}
	
	public PcsRequestSDK addCallBack(PcsRequestSDK.CallBack call) {
		this.call = call;
		return pcs;
	}
	
	/**
	 * The token is used only on the first call. Later calls return the existing instance with its
	 * original client.
	 */
	public static PcsRequestSDK instance(String token) {
		if (pcs == null) {
			pcs = new PcsRequestSDK();
			baiduApi = new BaiduPCSClient(token);
		}
		return pcs;
	}
	
	public PcsRequestSDK moveFile(String fileName, String deviceId) {
		// With fileName a and deviceId d1, this copies /apps/corsee/clip/a.mp4 to
		// /apps/corsee/d1/clip/a.mp4. No callback is made.
		String from = "/apps/corsee/" + CLICP_DIR + fileName + MP4;
		String to = "/apps/corsee/" + deviceId + "/" + CLICP_DIR + fileName + MP4;
		Log.d(TAG, "form:" + from);
		Log.d(TAG, "to:" + to);
		respInfo = baiduApi.copy(from, to);
		Log.d(TAG, "respInfo-copy: " + respInfo.status.message);
		return pcs;
	}
	
	public PcsRequestSDK createFileDir(String deviceId) {
		String dir = "/apps/corsee/" + deviceId + "/" + CLICP;
		Log.d(TAG, dir);
		respInInfo = baiduApi.makeDir(dir);
		Log.d(TAG, "respInInfo-create: " + respInInfo.status.message);
		if (call != null) {
			call.onCallBack(respInInfo);
		}
		return pcs;
	}
	
	public PcsRequestSDK checkDir(String path, String clipName) {
		Log.d(TAG, path);
		// The path is searched as given, with no /apps/corsee/ prefix added.
		respLiInfo = baiduApi.search(path, clipName, true);
		Log.d(TAG, "respLiInfo-checkDir: " + respLiInfo.status.message);
		if (call != null) {
			call.onCallBack(respLiInfo);
		}
		return pcs;
	}

}
