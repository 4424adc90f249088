/*
 * Lists a folder under /apps/corsee/ on Baidu PCS off the main thread and hands the filtered
 * entries to a listener on the UI thread. doInBackground runs downloadList with the path and token
 * given to the constructor. onPostExecute calls the listener directly, so it must be set before
 * execute().
 */
package com.nordatra.baiducam.itf;

import android.os.AsyncTask;
import android.util.Log;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSClient;

import java.util.ArrayList;
import java.util.List;

public class PcsBatchRequest extends AsyncTask<Void, Void, List<PCSCommonFileInfo>> {
	private ListListener listener;
	private String path;
	private String token;

	public interface ListListener {
		void onListListener(List<PCSCommonFileInfo> infos);
	}

	public PcsBatchRequest(String path, String token) {
		this.path = path;
		this.token = token;
	}

	public void setListener(ListListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected List<PCSCommonFileInfo> doInBackground(Void... params) {
		return downloadList(path, token);
	}
	
	@Override
	protected void onPostExecute(List<PCSCommonFileInfo> result) {
		listener.onListListener(result);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	public List<PCSCommonFileInfo> downloadList(String folder, String accessToken) {  
		List<PCSCommonFileInfo> list = new ArrayList<PCSCommonFileInfo>();  
		BaiduPCSClient baiduApi = new BaiduPCSClient();  
		baiduApi.setAccessToken(accessToken);  
		PCSListInfoResponse listAll = baiduApi.list("/apps/corsee/" + folder, "name", "desc");
		Log.d("PCSFILE", listAll.status.errorCode + listAll.status.message);
		list = listAll.list;
		// A listing the response does not carry is returned as null, so the listener may receive
		// null.
		if (list == null) {
			return list;
		}
		// drop log and clip entries from the listing
		for (int i = 0; i < list.size(); i++) {  
			if (list.get(i).path.contains("log") || list.get(i).path.contains("clip")) {  
				list.remove(i);  
				// Stepping back keeps the entry that has shifted into index i from being skipped.
				// For [a, clip1, log2, b], clip1 and then log2 are both removed at index 1.
				i--;
			}  
		}  
		return list;  
	}  
	
}
