/*
 * Lists the clips stored per camera in the PCS cloud. When the view is created, it asks BaiduItf
 * for the user's cameras. The reply starts a ListTask, which runs one PCS list call per camera off
 * the main thread. onPostExecute then refills the adapter on the main thread. Both the camera
 * request and the task are cancelled when the view goes away.
 */
package com.nordatra.baiducam;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.ShortRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The "My clips" page: the clips that ClipService has copied into /apps/corsee/<deviceId>/clip/,
 * listed per camera through the PCS SDK, one row a clip: the camera's description and the clip's
 * name.
 */
public class MyClipFragment extends Fragment implements ShortRequest.Listener {

	/**
	 * Starts empty. It is replaced wholesale by each finished ListTask.
	 */
	private ArrayAdapter<String> mAdapter;
	private ShortRequest mCamsRequest;
	private ListTask mListTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.text_item, R.id.text_view,
				new ArrayList<String>());
		listView.setAdapter(mAdapter);
		// The result arrives in onShortRequestResult. The handle is kept so onDestroyView can
		// cancel it.
		mCamsRequest = BaiduItf.instance(getActivity()).pcsDevGenGetMyCamsRequest().request(this);
		return listView;
	}

	@Override
	public void onDestroyView() {
		mCamsRequest.cancel();
		if (mListTask != null) {
			mListTask.cancel(false);
		}
		super.onDestroyView();
	}

	@Override
	public void onShortRequestResult(ShortRequest req) {
		// A failed request, or one that yields no camera list, ends here with the list left empty.
		BaiduItf.CamDevice[] cams = req.isSuccess() ? BaiduItf.getCamList((BaiduItf.Request) req) : null;
		if (cams != null) {
			// The access token is read here, on the main thread, so the background work uses only
			// this string.
			mListTask = new ListTask(BaiduItf.instance(getActivity()).getToken().accessToken);
			mListTask.execute(cams);
		}
	}

	private class ListTask extends AsyncTask<BaiduItf.CamDevice, Void, List<String>> {
		private final String mAccessToken;

		ListTask(String accessToken) {
			mAccessToken = accessToken;
		}

		@Override
		protected List<String> doInBackground(BaiduItf.CamDevice... cams) {
			// All calls here block, which is why the task runs them in doInBackground.
			BaiduPCSClient client = new BaiduPCSClient(mAccessToken);
			List<String> clips = new ArrayList<String>();
			for (BaiduItf.CamDevice cam : cams) {
				BaiduPCSActionInfo.PCSListInfoResponse response =
						client.list("/apps/corsee/" + cam.deviceId + "/clip", "name", "desc");
				// a camera that has no clip folder yet has no list
				for (int i = 0; response.list != null && i < response.list.size(); i++) {
					String path = response.list.get(i).path;
					// For example, camera "Porch" with path "/apps/corsee/CS1/clip/a.mp4" gives
					// the row "Porch: a.mp4".
					clips.add(cam.description + ": " + path.substring(path.lastIndexOf('/') + 1));
				}
			}
			return clips;
		}

		@Override
		protected void onPostExecute(List<String> clips) {
			// Replaces the rows rather than appending, so a second run shows no duplicates.
			mAdapter.clear();
			mAdapter.addAll(clips);
		}
	}
}
