package com.nordatra.baiducam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Guide step where the user types the camera's id. Forward is enabled only for an id the guide
 * can use: the camera's access point is named after the id's last 6 characters. It must be hosted
 * by AddCamGuideActivity and given an arguments bundle.
 */
public class AddCamGuideDeviceIdFragment extends Fragment implements TextWatcher {
    static final String KEY_DEVICE_ID = "deviceId";
    private static final int MIN_DEVICE_ID_LENGTH = 6;
    private EditText mDeviceIdEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDeviceIdEditText = new EditText(getActivity());
        mDeviceIdEditText.setSingleLine();
        mDeviceIdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        mDeviceIdEditText.setHint("ID");
        mDeviceIdEditText.setText(getArguments().getString(KEY_DEVICE_ID));
        mDeviceIdEditText.addTextChangedListener(this);

        ((AddCamGuideActivity) getActivity()).setBackEnable(true);
        afterTextChanged(mDeviceIdEditText.getText());
        return mDeviceIdEditText;
    }

    /**
     * Valid only after onCreateView() has made the edit text.
     */
    String getDeviceId() {
        return mDeviceIdEditText.getText().toString().trim();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        ((AddCamGuideActivity) getActivity()).setForwardEnable(getDeviceId().length() >= MIN_DEVICE_ID_LENGTH);
    }
}
