/*
 * Lists cameras found by repeated local discovery and lets the user pick one. Each resume starts a
 * discovery request. Every discovery result replaces the list on success and, success or not,
 * schedules the next request DISCOVERY_INTERVAL ms later on the activity's shared handler. That
 * request is sent only if the fragment is still resumed. A row click stores the selection and
 * moves the wizard forward, and the activity then reads it through getDevice.
 */
package com.nordatra.baiducam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatra.baiducam.itf.LocalItf;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.itf.ShortRequestGroup;

import java.util.ArrayList;
import java.util.List;

public class WiredAddCamGuideDeviceIdFragment extends Fragment implements
		AdapterView.OnItemClickListener, ShortRequest.Listener {
	
	/**
	 * Wait in ms between one discovery result and the next request.
	 */
	private static final int DISCOVERY_INTERVAL = 3000;
	
	private TextView mStateTextView;
	private DetectedCamAdapter mDetectedCamAdapter;
	/**
	 * Discovery requests join this group so onPause can cancel the pending one.
	 */
	private ShortRequestGroup mRequestGroup = new ShortRequestGroup();
	private List<LocalItf.CamLocalInfo> mDetectedCams;
	private LocalItf.CamLocalInfo mSelectedCam;
	
	public WiredAddCamGuideDeviceIdFragment() {
		mDetectedCams = new ArrayList<LocalItf.CamLocalInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_wired_add_cam_device_id, container, false);
		
		mStateTextView = (TextView) rootView.findViewById(R.id.text_view_state);
		ListView listView = (ListView) rootView.findViewById(R.id.list_view);
		mDetectedCamAdapter = new DetectedCamAdapter();
		listView.setAdapter(mDetectedCamAdapter);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(rootView.findViewById(R.id.text_view_empty));
		
		WiredAddCamGuideActivity activity = (WiredAddCamGuideActivity) this.getActivity();
		// Forward stays disabled here, because a row click navigates forward by itself.
		activity.setForwardEnable(false);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mStateTextView.setText(R.string.searching_devices);
		LocalItf.instance().genDeviceDiscoveryRequest().addToGroup(mRequestGroup).request(this);
	}

	@Override
	public void onPause() {
		mRequestGroup.cancel();
		super.onPause();
	}

	/**
	 * Null until a row has been clicked.
	 */
	LocalItf.CamLocalInfo getDevice() {
		return mSelectedCam;
	}
	
	private class DetectedCamAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDetectedCams.size();
		}

		@Override
		public Object getItem(int position) {
			return mDetectedCams.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView) convertView;
			if (textView == null) {
				// New rows use the platform drop-down item style; a recycled convertView is reused
				// and only its text reset.
				textView = new TextView(getActivity(), null, android.R.attr.dropDownItemStyle);
			}
			textView.setText(mDetectedCams.get(position).deviceId);
			return textView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mSelectedCam = mDetectedCams.get(position);
		
		WiredAddCamGuideActivity activity = (WiredAddCamGuideActivity) getActivity();
		activity.dispatchNavigate(WiredAddCamGuideActivity.NAVIGATE_FORWARD);
	}

	@Override
	public void onShortRequestResult(ShortRequest shortRequest) {
		final LocalItf.Request req = (LocalItf.Request) shortRequest;
		switch (req.getType()) {
		case LocalItf.TYPE_DISCOVERY: // device discovery
			// The state text changes even on failure, and in that case the previous list stays as
			// it was.
			mStateTextView.setText(R.string.discovery_list_updated);
			if (req.isSuccess()) {
				List<LocalItf.CamLocalInfo> discoveryResult = LocalItf.getDiscoveryResultFromRequestResult(req);
				// The list is cleared and refilled in place because the adapter reads
				// mDetectedCams directly.
				mDetectedCams.clear();
				mDetectedCams.addAll(discoveryResult);
				mDetectedCamAdapter.notifyDataSetChanged();
			}
			WiredAddCamGuideActivity activity = (WiredAddCamGuideActivity) getActivity();
			activity.getHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// A callback posted before a pause neither touches the view nor starts
					// discovery while the fragment is paused.
					if (isResumed()) {
						mStateTextView.setText(R.string.searching_devices);
						LocalItf.instance().genDeviceDiscoveryRequest().addToGroup(mRequestGroup).request(WiredAddCamGuideDeviceIdFragment.this);
					}
				}
			}, DISCOVERY_INTERVAL);
			break;
		default:
				break;
		}
	}
}
