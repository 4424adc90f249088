/*
 * Builds a small text file holding a UK and ShareId pair, writes it to local storage and uploads
 * it to the app folder on Baidu PCS. resolveCacheFile parses such a file's bytes back into the two
 * values. Both methods share the UK=...&ShareId=... layout, and resolveCacheFile's fixed offsets
 * depend on it.
 */
package com.nordatra.baiducam.itf;

import android.annotation.SuppressLint;
import android.util.Log;

import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 请求百度网盘文件
 * */
public class PcsFileRequest {
	private final static int FILE_EXITE = 31061;
	@SuppressLint("SdCardPath")
	private final static String TEMP_ROOT = "/mnt/sdcard/";
	public final static String FILE_PUBLIC = "public";
	public final static String FILE_PRIVACY = "privacy";
	
	/**
	 * 上传作为缓存的作为缓存百度云用户信息
	 * 
	 * */
	public static PCSFileInfoResponse upBaiduCache(String token,
			String cicode, String uk, String shareid, int direct) {

		String filename = null;
		// direct 1 selects the public name and any other value the privacy name. With cicode A1
		// and direct 1, the local file is /mnt/sdcard/A1public.txt and the remote one
		// /apps/corsee/A1public.txt.
		if (1 == direct) {
			filename = FILE_PUBLIC;
		} else {
			filename = FILE_PRIVACY;
		}
		byte[] cachefile = null;
		StringBuffer sb = new StringBuffer();
		StringBuffer uksb = sb.append("UK").append("=").append(uk).append("&")
				.append("ShareId").append("=").append(shareid);
		try {
			cachefile = uksb.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		File file = new File(TEMP_ROOT + cicode + filename + ".txt");

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {

			// An existing local file is deleted and recreated so it holds only the new pair.
			if (file.delete()) {
				Log.d("delete", "delete_success");
			}

			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		OutputStream output;
		try {
			output = new FileOutputStream(TEMP_ROOT + cicode + filename
					+ ".txt");
			for (int i = 0; i < cachefile.length; i++) {
				output.write(cachefile[i]);
				Log.d("CamManage", "文件写入" + i);
			}
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		BaiduPCSClient baiduApi = new BaiduPCSClient(); // 创建百度网盘客户端
		baiduApi.setAccessToken(token);
		PCSFileInfoResponse res = baiduApi.uploadFile(TEMP_ROOT + cicode
				+ filename + ".txt", "/apps/corsee/" + cicode + filename
				+ ".txt");
		
		// When the upload fails with FILE_EXITE, the remote file is deleted and the upload is
		// retried once. The second response is returned whatever its code.
		switch (res.status.errorCode) {
		case FILE_EXITE:
			baiduApi.deleteFile("/apps/corsee/" + cicode + filename
					+ ".txt");
			res = baiduApi.uploadFile(TEMP_ROOT + cicode
					+ filename + ".txt", "/apps/corsee/" + cicode + filename
					+ ".txt");
			Log.d("res", res.status.errorCode + res.status.message);
			break;
		default:
			break;
		}
		return res;
	}
	
	/**
	 * 获取并解析该单位的UK、ShareId信息
	 * */
	public static String resolveCacheFile(byte[] cache) {
		String UK_SHAREID = new String(cache);
		Log.d("UK_SHAREID", UK_SHAREID);
		String[] temp = UK_SHAREID.split("&");
		// The offsets skip the 3-character UK= and 8-character ShareId= prefixes, so
		// UK=12&ShareId=34 becomes 12&34. Input lacking an & part throws.
		String UK = temp[0].substring(3, temp[0].length());
		String SHARE_ID = temp[1].substring(8, temp[1].length());
		return UK + "&" + SHARE_ID;
	}
	
	
	

}
