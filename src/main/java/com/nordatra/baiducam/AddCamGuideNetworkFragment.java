/*
 * Collects a camera's network settings (Wi-Fi on/off, SSID, password, DHCP or a static IPv4
 * address, netmask, gateway and DNS) and writes them back into the NetworkConfiguration passed in
 * the fragment arguments. onCreateView fills the form from that configuration and wires the
 * listeners. The first pre-draw pass then measures the Wi-Fi panel and places the panels without
 * animation. Later toggles animate the panels, and every change that affects validity goes through
 * updateNavigateState, which enables the host activity's forward button. The host calls
 * collectParameters to copy the form back into the configuration.
 */
package com.nordatra.baiducam;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.database.DataSetObserver;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatra.baiducam.AddCamGuideActivity.WifiScanResultSource;
import com.nordatra.baiducam.itf.CamDeviceConfiguration.NetworkConfiguration;
import com.nordatra.baiducam.widget.DialogBuilder;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Screen which configure camera network infomation.
 */
public class AddCamGuideNetworkFragment extends Fragment
        implements OnCheckedChangeListener, OnClickListener, OnKeyListener, OnPreDrawListener {
    /**
     * Bundle key for the NetworkConfiguration argument. It is the class's simple name, so the
     * caller must store the parcelable under the same string.
     */
    static final String KEY_NETWORK_CONFIGURATION
            = NetworkConfiguration.class.getSimpleName();

    /**
     * Vertical form whose children below the Wi-Fi panel slide up over the panel's space when
     * Wi-Fi is off.
     */
    private LinearLayout mFormParent;
    private LinearLayout mWifiPanel, mStaticIPPanel;

    /** Toggles the wifi configuration panel.*/
    private CompoundButton mWifiCompoundButton;

    /** Indicate whether dhcp enabled.*/
    private CompoundButton mDhcpCompoundButton;
    /**
     * Shows the chosen SSID and opens the scan-result picker when clicked. It is not edited
     * directly.
     */
    private TextView mWifiSSIDTextView;
    private EditText mWifiPasswordEditText;
    private EditText mIPIPEditText;
    private EditText mIPNetmaskEditText;
    private EditText mIPGatewayEditText;
    private EditText mIPDNSEditText;

    /**
     * Start and end alpha values for fading a panel in or out.
     */
    private static final float[] ALPHA_IN = new float[] {0.0f, 1.0f};
    private static final float[] ALPHA_OUT = new float[] {1.0f, 0.0f};

    /**
     * One bit per static-IP field, set while that field holds a dotted IPv4 address. Forward is
     * allowed without DHCP only when the value equals ALL_VALID (binary 1111, or 15).
     */
    private int mValidIPBits;
    private static final int BIT_VALID_IP = 1 << 0;
    private static final int BIT_VALID_NETMASK = 1 << 1;
    private static final int BIT_VALID_GATEWAY = 1 << 2;
    private static final int BIT_VALID_DNS = 1 << 3;
    private static final int ALL_VALID = BIT_VALID_IP
            | BIT_VALID_NETMASK
            | BIT_VALID_GATEWAY
            | BIT_VALID_DNS;

    /**
     * Position of mWifiPanel among mFormParent's children, found in onCreateView. Every child
     * after it is translated when the panel hides.
     */
    private int mWifiPanelIndex;
    /**
     * Height of the Wi-Fi panel, measured in onPreDraw. The slide animations use it as their
     * offset, so it is 0 until the first pre-draw.
     */
    private int mWifiPanelHeight;
    /**
     * Running panel animations, or null once they finish. A new toggle ends the old one first so
     * the panels jump to a consistent end state.
     */
    private Animator mWifiPanelAnimator, mStaticIPPanelAnimator;

    /**
     * Picker dialog, built on the first SSID click and reused afterwards.
     */
    private Dialog mPickWifiDialog;

    private TextView mPickWifiStateTextView;

    private WifiScanResultAdapter mWifiScanResultAdapter;

    /**
     * Scan results shared with the host activity. It is assigned when WifiScanResultAdapter is
     * constructed, so it is null until the picker has been built once.
     */
    private WifiScanResultSource mScanResultSource;
    /**
     * Refreshes the picker list whenever the scan source reports new results. It stays registered
     * only while the dialog is showing.
     */
    private DataSetObserver mScanResultSourceObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mWifiScanResultAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The arguments must hold a NetworkConfiguration under KEY_NETWORK_CONFIGURATION. The
        // fields read below assume its wireless and ipAddressConfiguration parts are non-null.
        Bundle bundle = getArguments();
        NetworkConfiguration configuration
                = bundle.getParcelable(KEY_NETWORK_CONFIGURATION);
        // Inflates through a context wrapped in HackResourcesContextWapper instead of the plain
        // activity context. The picker dialog is inflated the same way.
        inflater = inflater.cloneInContext(new HackResourcesContextWapper(getActivity()));
        View fragment = inflater.inflate(R.layout.fragment_add_cam_guide_network, container, false);
        mFormParent = (LinearLayout) fragment.findViewById(R.id.form_parent);
        mWifiCompoundButton = (CompoundButton) fragment.findViewById(R.id.switch_button_wifi);
        mDhcpCompoundButton = (CompoundButton) fragment.findViewById(R.id.switch_button_dhcp);
        mWifiPanel = (LinearLayout) fragment.findViewById(R.id.wifi_panel);
        mStaticIPPanel = (LinearLayout) fragment.findViewById(R.id.staitc_ip_panel);
        mWifiSSIDTextView = (TextView) fragment.findViewById(R.id.text_view_wifi_ssid);
        mWifiPasswordEditText = (EditText) fragment.findViewById(R.id.edit_text_wifi_password);
        mIPIPEditText = (EditText) fragment.findViewById(R.id.edit_text_ip_ip_addr);
        mIPNetmaskEditText = (EditText) fragment.findViewById(R.id.edit_text_ip_netmask);
        mIPGatewayEditText = (EditText) fragment.findViewById(R.id.edit_text_ip_gateway);
        mIPDNSEditText = (EditText) fragment.findViewById(R.id.edit_text_ip_dns);
        mWifiCompoundButton.setChecked(configuration.wireless.enable);
        mWifiCompoundButton.setOnCheckedChangeListener(this);
        mWifiSSIDTextView.setOnClickListener(this);
        String ssid = configuration.wireless.ssid;
        // With no saved SSID, the field defaults to the network the phone is connected to. The
        // "<unknown ssid>" value returned when no SSID is available is skipped, leaving the field
        // empty.
        if (ssid == null) {
            WifiManager wifiManager
                    = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getSSID() != null
                    && !"<unknown ssid>".equals(wifiInfo.getSSID())) {
                ssid = wifiInfo.getSSID();
            }
        }
        if (ssid != null) {
            mWifiSSIDTextView.setText(AddCamGuideActivity.trimSSID(ssid));
        }
        mWifiPasswordEditText.setText(configuration.wireless.password);
        CheckBox showPasswordCheckBox
                = (CheckBox) fragment.findViewById(R.id.check_box_wifi_show_password);
        showPasswordCheckBox.setOnCheckedChangeListener(this);
        // The DHCP switch gets its state before its listener is attached, and Wi-Fi does the same,
        // so restoring saved state neither starts animations nor prefills fields from DhcpInfo.
        mDhcpCompoundButton.setChecked(configuration.dhcpEnable);
        mDhcpCompoundButton.setOnCheckedChangeListener(this);
        mIPIPEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean lastValid = (mValidIPBits & BIT_VALID_IP) != 0;
                boolean valid = isValidIP(s.toString());
                if (lastValid != valid) {
                    setValidBit(BIT_VALID_IP, valid);
                    updateNavigateState();
                }
            }
        });
        // The watcher is attached before the saved text is set, so this setText already computes
        // the field's initial validity bit.
        mIPIPEditText.setText(configuration.ipAddressConfiguration.ipAddress);
        // Enter moves focus to the next field. The listener is attached to the IP, netmask and
        // gateway fields, but not to DNS.
        mIPIPEditText.setOnKeyListener(this);
        mIPNetmaskEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean lastValid = (mValidIPBits & BIT_VALID_NETMASK) != 0;
                boolean valid = isValidIP(s.toString());
                if (lastValid != valid) {
                    setValidBit(BIT_VALID_NETMASK, valid);
                    updateNavigateState();
                }
            }
        });
        mIPNetmaskEditText.setText(configuration.ipAddressConfiguration.netmask);
        mIPNetmaskEditText.setOnKeyListener(this);
        mIPGatewayEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean lastValid = (mValidIPBits & BIT_VALID_GATEWAY) != 0;
                boolean valid = isValidIP(s.toString());
                if (lastValid != valid) {
                    setValidBit(BIT_VALID_GATEWAY, valid);
                    updateNavigateState();
                }
            }
        });
        mIPGatewayEditText.setText(configuration.ipAddressConfiguration.gateway);
        mIPGatewayEditText.setOnKeyListener(this);
        mIPDNSEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean lastValid = (mValidIPBits & BIT_VALID_DNS) != 0;
                boolean valid = isValidIP(s.toString());
                if (lastValid != valid) {
                    setValidBit(BIT_VALID_DNS, valid);
                    updateNavigateState();
                }
            }
        });
        mIPDNSEditText.setText(configuration.ipAddressConfiguration.dns);

        // All four fields are filled by this point, so the forward button starts in the right
        // state even if no validity bit changed.
        // Precondition: mWifiPanel must be a direct child of mFormParent. This loop has no other
        // exit.
        mWifiPanelIndex = 0;
        // Finds the panel's index so the animations know which siblings follow it.
        while (mFormParent.getChildAt(mWifiPanelIndex) != mWifiPanel) {
            mWifiPanelIndex++;
        }

        // The listener is on the decor view, so onPreDraw runs once layout has given the Wi-Fi
        // panel a real height.
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(this);

        // Both navigation buttons are enabled here, then updateNavigateState narrows forward to
        // the form's actual validity.
        AddCamGuideActivity activity = (AddCamGuideActivity) getActivity();
        activity.setBackEnable(true);
        activity.setForwardEnable(true);
        updateNavigateState();

        return fragment;
    }

    /**
     * Copies every form value into the NetworkConfiguration returned from the arguments under
     * KEY_NETWORK_CONFIGURATION. The SSID is taken as displayed, and static-IP fields are copied
     * even when DHCP is on or their text is invalid. The view fields must exist, so call only
     * after onCreateView.
     */
    void collectParameters() {
        Bundle expectedArguments = getArguments();
        NetworkConfiguration configuration
                = expectedArguments.getParcelable(KEY_NETWORK_CONFIGURATION);
        configuration.wireless.enable = mWifiCompoundButton.isChecked();
        configuration.wireless.ssid = mWifiSSIDTextView.getText().toString();
        configuration.wireless.password = mWifiPasswordEditText.getText().toString();
        configuration.dhcpEnable = mDhcpCompoundButton.isChecked();
        configuration.ipAddressConfiguration.ipAddress = mIPIPEditText.getText().toString();
        configuration.ipAddressConfiguration.netmask = mIPNetmaskEditText.getText().toString();
        configuration.ipAddressConfiguration.gateway = mIPGatewayEditText.getText().toString();
        configuration.ipAddressConfiguration.dns = mIPDNSEditText.getText().toString();
    }

    @Override
    public boolean onPreDraw() {
        if (getView() != null) {
            if (getView().getViewTreeObserver().isAlive()) {
                getView().getViewTreeObserver().removeOnPreDrawListener(this);
            }

            // Switching to INVISIBLE instead of GONE keeps the panel in the layout, so its height
            // stays valid. The following siblings are shifted up by that height to cover the gap.
            mWifiPanelHeight = mWifiPanel.getHeight();
            // The Wi-Fi switch decides the start offset. For example, with Wi-Fi off and a 300 px
            // panel, every later child starts at translationY -300.
            int startOffsetY = mWifiCompoundButton.isChecked() ? 0 : -mWifiPanelHeight;
            if (mWifiCompoundButton.isChecked()) {
                mWifiPanel.setVisibility(View.VISIBLE);
                mWifiPanel.setAlpha(1.0f);
            } else {
                mWifiPanel.setVisibility(View.INVISIBLE);
                mWifiPanel.setAlpha(0.0f);
            }
            for (int i = mWifiPanelIndex + 1; i < mFormParent.getChildCount(); i++) {
                mFormParent.getChildAt(i).setTranslationY(startOffsetY);
            }

            // The static-IP panel is shown only when DHCP is off. It only fades and never shifts
            // its neighbours.
            if (!mDhcpCompoundButton.isChecked()) {
                mStaticIPPanel.setVisibility(View.VISIBLE);
                mStaticIPPanel.setAlpha(1.0f);
            } else {
                mStaticIPPanel.setVisibility(View.INVISIBLE);
                mStaticIPPanel.setAlpha(0.0f);
            }

            return true;
        }

        // No fragment view exists yet, so this drawing pass is cancelled.
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.check_box_wifi_show_password:
                // Reads the cursor position before swapping the transformation method and sets it
                // again afterwards, so revealing or masking the password keeps the cursor in
                // place.
                int selection = mWifiPasswordEditText.getSelectionStart();
                if (isChecked) {
                    mWifiPasswordEditText
                            .setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mWifiPasswordEditText.setSelection(selection);
                } else {
                    mWifiPasswordEditText
                            .setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mWifiPasswordEditText.setSelection(selection);
                }
                break;
            case R.id.switch_button_wifi:
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the layout animates.
                imm.hideSoftInputFromWindow(buttonView.getWindowToken(), 0);

                updateNavigateState();

                if (mWifiPanelAnimator != null) {
                    mWifiPanelAnimator.end();
                }

                AnimatorSet animatorSet = new AnimatorSet();
                mWifiPanelAnimator = animatorSet;
                animatorSet.addListener(new AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (mWifiCompoundButton.isChecked()) {
                            mWifiPanel.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Hiding on end rather than start lets the fade-out stay visible.
                        // onAnimationStart likewise makes the panel visible before a fade-in.
                        if (!mWifiCompoundButton.isChecked()) {
                            mWifiPanel.setVisibility(View.INVISIBLE);
                        }
                        mWifiPanelAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });

                Animator alphaAnimator
                        = ObjectAnimator.ofFloat(mWifiPanel, "alpha",
                                isChecked ? ALPHA_IN : ALPHA_OUT)
                                .setDuration(100);

                // With Wi-Fi on, the following children slide from -height to 0 for 200 ms before
                // the 100 ms fade-in. With Wi-Fi off, the fade-out runs first and the children
                // then slide from 0 to -height.
                float[] startOffsetY = isChecked ? new float[] {-mWifiPanelHeight, 0.0f}
                        : new float[] {0.0f, -mWifiPanelHeight};

                animatorSet.play(alphaAnimator);
                for (int i = mWifiPanelIndex + 1; i < mFormParent.getChildCount(); i++) {
                    if (isChecked) {
                        animatorSet.play(ObjectAnimator.ofFloat(mFormParent.getChildAt(i),
                                "translationY", startOffsetY).setDuration(200))
                                .before(alphaAnimator);
                    } else {
                        animatorSet.play(ObjectAnimator.ofFloat(mFormParent.getChildAt(i),
                                "translationY", startOffsetY).setDuration(200))
                                .after(alphaAnimator);
                    }
                }

                animatorSet.start();
                break;
            case R.id.switch_button_dhcp:
                imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(buttonView.getWindowToken(), 0);

                updateNavigateState();

                if (mStaticIPPanelAnimator != null) {
                    mStaticIPPanelAnimator.end();
                }

                // When DHCP turns on, the static-IP panel fades out. When it turns off, the panel
                // fades in. Visibility changes at start or end as in the Wi-Fi animator.
                mStaticIPPanelAnimator
                        = ObjectAnimator.ofFloat(mStaticIPPanel,
                                "alpha", isChecked ? ALPHA_OUT : ALPHA_IN)
                                .setDuration(100);
                mStaticIPPanelAnimator.addListener(new AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!mDhcpCompoundButton.isChecked()) {
                            mStaticIPPanel.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mDhcpCompoundButton.isChecked()) {
                            mStaticIPPanel.setVisibility(View.INVISIBLE);
                        }
                        mStaticIPPanelAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                mStaticIPPanelAnimator.start();

                // try using the info from DhcpInfo for the config settings
                if (mIPIPEditText.getText().length() == 0) {
                    WifiManager wifiManager = (WifiManager) getActivity()
                            .getSystemService(Context.WIFI_SERVICE);
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    if (dhcpInfo != null) {
                        // The DhcpInfo integers are written little-endian into a 4-byte array read
                        // as an IPv4 address. For example, 0x0101A8C0 becomes the bytes C0 A8 01
                        // 01, which reads as 192.168.1.1. The one buffer is reused for each field.
                        byte[] addr = new byte[4];
                        IntBuffer intBuffer
                                = ByteBuffer.wrap(addr).order(ByteOrder.LITTLE_ENDIAN)
                                        .asIntBuffer();

                        try {
                            intBuffer.clear();
                            intBuffer.put(dhcpInfo.ipAddress);
                            String hostAddress = Inet4Address.getByAddress(addr).getHostAddress();
                            int indexOfLastDot = hostAddress.lastIndexOf('.');
                            if (indexOfLastDot >= 0) {
                                mIPIPEditText.setText(hostAddress.substring(0, indexOfLastDot + 1));
                            }
                        } catch (UnknownHostException e) {
                        }

                        // Netmask, gateway and the first DNS address are copied in full. A
                        // conversion failure just leaves that field unchanged.
                        try {
                            intBuffer.clear();
                            intBuffer.put(dhcpInfo.netmask);
                            mIPNetmaskEditText
                                    .setText(Inet4Address.getByAddress(addr).getHostAddress());
                        } catch (UnknownHostException e) {
                        }

                        try {
                            intBuffer.clear();
                            intBuffer.put(dhcpInfo.gateway);
                            mIPGatewayEditText
                                    .setText(Inet4Address.getByAddress(addr).getHostAddress());
                        } catch (UnknownHostException e) {
                        }

                        try {
                            intBuffer.clear();
                            intBuffer.put(dhcpInfo.dns1);
                            mIPDNSEditText.setText(Inet4Address.getByAddress(addr).getHostAddress());
                        } catch (UnknownHostException e) {
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_view_wifi_ssid:
                // The dialog is built lazily. Creating the adapter also sets mScanResultSource,
                // which lines below rely on even on the first click.
                if (mPickWifiDialog == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater = inflater.cloneInContext(new HackResourcesContextWapper(getActivity()));
                    View pickWifiView = inflater.inflate(R.layout.view_pick_wifi, null);
                    mPickWifiStateTextView = (TextView) pickWifiView.findViewById(R.id.text_view_state);
                    ListView listView = (ListView) pickWifiView.findViewById(R.id.list_view);
                    mWifiScanResultAdapter = new WifiScanResultAdapter();
                    listView.setAdapter(mWifiScanResultAdapter);
                    listView.setOnItemClickListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            // Reads the result from the shared source by list position. It assumes
                            // the list has not changed since the adapter last drew it.
                            ScanResult scanResult = (ScanResult) mScanResultSource.getResult().get(position);
                            mWifiSSIDTextView.setText(scanResult.SSID);
                            updateNavigateState();
                            mPickWifiDialog.dismiss();
                        }
                    });
                    mPickWifiDialog = new DialogBuilder(getActivity())
                            .setTitle(R.string.pick_wifi_title)
                            .setView(pickWifiView)
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    mPickWifiDialog.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Stops list refreshes while the dialog is hidden. Each show registers
                            // the observer again, pairing with this call.
                            mScanResultSource.unregisterObserver(mScanResultSourceObserver);
                        }
                    });
                }
                mScanResultSource.registerObserver(mScanResultSourceObserver);
                mPickWifiDialog.show();
                // The status text is set after show, on every open, so it always starts as the
                // scanning message.
                mPickWifiStateTextView.setText(R.string.scanning_wifi);
                break;
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Consumes both the down and up Enter events so the key does nothing else in the field.
        // Focus moves only on the up event to the next view below. Any other key returns false for
        // default handling.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                View newFocusView = view.focusSearch(View.FOCUS_DOWN);
                if (newFocusView != null) {
                    newFocusView.requestFocus();
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Sets or clears one bit of mValidIPBits, leaving the other fields' bits untouched.
     */
    private void setValidBit(int bit, boolean valid) {
        if (valid) {
            mValidIPBits |= bit;
        } else {
            mValidIPBits &= ~bit;
        }
    }

    /**
     * Forward is enabled when Wi-Fi is off or an SSID is shown, and DHCP is on or all four static
     * fields are valid. For example, Wi-Fi on with an empty SSID keeps forward disabled whatever
     * the IP fields hold.
     */
    private void updateNavigateState() {
        AddCamGuideActivity activity = (AddCamGuideActivity) getActivity();
        activity.setForwardEnable((!mWifiCompoundButton.isChecked() || mWifiSSIDTextView.length() > 0)
                && (mDhcpCompoundButton.isChecked() || mValidIPBits == ALL_VALID));
    }

    private static boolean isValidIP(String str) {
        if (str == null) {
            return false;
        }

        String[] segments = TextUtils.split(str, "\\.");
        if (segments.length != 4) {
            return false;
        }

        for (String s : segments) {
            if (!s.matches("[0-9]{1,3}")) {
                return false;
            }
            int value = Integer.valueOf(s);
            if (value < 0 || value > 255) {
                return false;
            }
        }

        return true;
    }

    /**
     * List adapter that reads items directly from the shared scan-result source instead of a copy.
     * Each row is a TextView showing the SSID.
     */
    private class WifiScanResultAdapter extends BaseAdapter {

        /**
         * Binds the shared scan source on the outer fragment, so it must be constructed while the
         * fragment is attached to an AddCamGuideActivity.
         */
        WifiScanResultAdapter() {
            AddCamGuideActivity activity = (AddCamGuideActivity) getActivity();

            mScanResultSource = activity.getWifiScanResultSource();
        }

        @Override
        public int getCount() {
            return mScanResultSource.getResult().size();
        }

        @Override
        public Object getItem(int index) {
            return mScanResultSource.getResult().get(index);
        }

        @Override
        public long getItemId(int index) {
            // Uses the position as the item id, so ids are not stable across rescans.
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given and otherwise builds a TextView with the
            // platform drop-down item style.
            TextView itemView = (TextView) convertView;
            if (itemView == null) {
                itemView = new TextView(getActivity(), null,
                        android.R.attr.dropDownItemStyle);
            }
            ScanResult scanResult = (ScanResult) getItem(index);
            itemView.setText(scanResult.SSID);
            return itemView;
        }
    }
}
