/*
 * Shows an editable camera description, prefilled from the KEY_DESCRIPTION argument when there is
 * one, and enables both wizard buttons whenever its view is built.
 */
package com.nordatra.baiducam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class WiredAddCamGuideDescriptionFragment extends Fragment {
	
	final static String KEY_DESCRIPTION = "description";
	private EditText mDescriptionEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wired_add_cam_description,
				container, false);
		mDescriptionEditText = (EditText) rootView.findViewById(R.id.edit_text_description);
		
		Bundle args = getArguments();
		if (args != null) {
			String description = args.getString(KEY_DESCRIPTION);
			if (description != null) {
				mDescriptionEditText.setText(description);
			}
		}
		
		WiredAddCamGuideActivity activity = (WiredAddCamGuideActivity) getActivity();
		activity.setBackEnable(true);
		activity.setForwardEnable(true);
		
		return rootView;
	}
	
	/**
	 * Reads the live field text; valid only after onCreateView has set the field, and returns an
	 * empty string if nothing was typed.
	 */
	String getDescription() {
		return mDescriptionEditText.getText().toString();
	}
}
