/*
 * Holds the editable description step of the add-camera guide. The field is prefilled from the
 * KEY_DESCRIPTION argument, and the step enables both navigation buttons of the hosting
 * AddCamGuideActivity. The current text is read back through getDescription.
 */
package com.nordatra.baiducam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class AddCamGuideDescriptionFragment extends Fragment {
    static final String KEY_DESCRIPTION = "description";
    private EditText mDescriptionEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_cam_guide_description, container, false);
        mDescriptionEditText = (EditText) v.findViewById(R.id.edit_text_description);

        // Arguments must be set before the view is created, and they must carry KEY_DESCRIPTION
        // for the field to be prefilled.
        Bundle paramsBundle = getArguments();
        mDescriptionEditText.setText(paramsBundle.getString(KEY_DESCRIPTION));

        // The cast requires the host activity to be an AddCamGuideActivity.
        AddCamGuideActivity activity = ((AddCamGuideActivity) getActivity());
        activity.setBackEnable(true);
        activity.setForwardEnable(true);
        return v;
    }

    /**
     * Reads the live text, so it is valid only after onCreateView has assigned the field.
     */
    public String getDescription() {
        return mDescriptionEditText.getText().toString();
    }
}
