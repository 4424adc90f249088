/*
 * Collects wired network settings for a camera: a DHCP switch plus four static-address fields,
 * seeded from the NetworkConfiguration parcelable in the fragment arguments. Each field's
 * TextWatcher keeps one bit of mValidIPBits in step with isValidIP. updateNavigateState enables
 * the activity's forward action when DHCP is on or all four bits are set. Toggling the switch
 * fades the static panel and, if the IP field is empty, prefills the fields from the current Wi-Fi
 * DHCP lease. collectParameters writes the switch and field texts back into the parcelable read
 * from the arguments.
 */
package com.nordatra.baiducam;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.nordatra.baiducam.itf.CamDeviceConfiguration;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class WiredAddCamGuideNetworkFragment extends Fragment implements
		CompoundButton.OnCheckedChangeListener {
	static final String KEY_NETWORK_CONFIGURATION = CamDeviceConfiguration.NetworkConfiguration.class
			.getSimpleName();

	/**
	 * Start and end alpha values for the panel fade: IN shows the static fields, OUT hides them.
	 */
	private static final float[] ALPHA_IN = { 0.0f, 1.0f };
	private static final float[] ALPHA_OUT = { 1.0f, 0.0f };

	private CompoundButton mDhcpCompoundButton;
	private LinearLayout mStaticIPPanel;
	private EditText mIPIPEditText;
	private EditText mIPNetmaskEditText;
	private EditText mIPGatewayEditText;
	private EditText mIPDNSEditText;

	private Animator mStaticIPPanelAnimator;

	/**
	 * Bitmask of fields currently holding a valid dotted address, one BIT_VALID_* bit per field;
	 * only setValidBit changes it, and ALL_VALID means all four pass.
	 */
	private int mValidIPBits;

	private static final int BIT_VALID_IP = 0x01;
	private static final int BIT_VALID_NETMASK = 0x02;
	private static final int BIT_VALID_GATEWAY = 0x04;
	private static final int BIT_VALID_DNS = 0x08;
	private static final int ALL_VALID = BIT_VALID_IP | BIT_VALID_NETMASK
			| BIT_VALID_GATEWAY | BIT_VALID_DNS;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle paramsBundle = getArguments();
		final CamDeviceConfiguration.NetworkConfiguration configuration = (CamDeviceConfiguration.NetworkConfiguration) paramsBundle
				.getParcelable(KEY_NETWORK_CONFIGURATION);

		View view = inflater.inflate(R.layout.fragment_wired_add_cam_network,
				container, false);
		mDhcpCompoundButton = (CompoundButton) view
				.findViewById(R.id.switch_button_dhcp);
		mStaticIPPanel = (LinearLayout) view
				.findViewById(R.id.staitc_ip_panel);
		mIPIPEditText = (EditText) view
				.findViewById(R.id.edit_text_ip_ip_addr);
		mIPNetmaskEditText = (EditText) view
				.findViewById(R.id.edit_text_ip_netmask);
		mIPGatewayEditText = (EditText) view
				.findViewById(R.id.edit_text_ip_gateway);
		mIPDNSEditText = (EditText) view
				.findViewById(R.id.edit_text_ip_dns);

		// The switch is set before its listener is attached, so restoring the saved state does not
		// start the fade or the prefill.
		mDhcpCompoundButton.setChecked(configuration.dhcpEnable);
		mDhcpCompoundButton.setOnCheckedChangeListener(this);

		// Each watcher is added before its field's setText, so the initial text is validated and
		// its bit set; it acts only on a change of validity, so edits that keep an address valid
		// or invalid leave the navigation state alone.
		mIPIPEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean prev = (mValidIPBits & BIT_VALID_IP) != 0;
				boolean curr = isValidIP(s.toString());
				if (prev != curr) {
					setValidBit(BIT_VALID_IP, curr);
					updateNavigateState();
				}
			}
		});
		mIPIPEditText.setText(configuration.ipAddressConfiguration.ipAddress);

		mIPNetmaskEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean prev = (mValidIPBits & BIT_VALID_NETMASK) != 0;
				boolean curr = isValidIP(s.toString());
				if (prev != curr) {
					setValidBit(BIT_VALID_NETMASK, curr);
					updateNavigateState();
				}
			}
		});
		mIPNetmaskEditText.setText(configuration.ipAddressConfiguration.netmask);

		mIPGatewayEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean prev = (mValidIPBits & BIT_VALID_GATEWAY) != 0;
				boolean curr = isValidIP(s.toString());
				if (prev != curr) {
					setValidBit(BIT_VALID_GATEWAY, curr);
					updateNavigateState();
				}
			}
		});
		mIPGatewayEditText.setText(configuration.ipAddressConfiguration.gateway);

		mIPDNSEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean prev = (mValidIPBits & BIT_VALID_DNS) != 0;
				boolean curr = isValidIP(s.toString());
				if (prev != curr) {
					setValidBit(BIT_VALID_DNS, curr);
					updateNavigateState();
				}
			}
		});
		mIPDNSEditText.setText(configuration.ipAddressConfiguration.dns);

		// The initial panel state is applied directly, without animation: hidden and transparent
		// under DHCP, shown and opaque for static settings.
		if (!mDhcpCompoundButton.isChecked()) {
			mStaticIPPanel.setVisibility(View.VISIBLE);
			mStaticIPPanel.setAlpha(1.0f);
		} else {
			mStaticIPPanel.setVisibility(View.INVISIBLE);
			mStaticIPPanel.setAlpha(0.0f);
		}

		WiredAddCamGuideActivity activity = (WiredAddCamGuideActivity) getActivity();
		activity.setBackEnable(true);
		// Forward is first enabled, then narrowed by updateNavigateState to the real rule.
		activity.setForwardEnable(true);
		updateNavigateState();

		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.switch_button_dhcp:
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hide the keyboard because the fields it may be typing into can fade out.
			imm.hideSoftInputFromWindow(buttonView.getWindowToken(), 0);

			// end() jumps a running fade to its final alpha and runs its onAnimationEnd, which
			// nulls this field; that happens before the new animator is assigned, so the old
			// callback cannot clear the new one.
			if (mStaticIPPanelAnimator != null) {
				mStaticIPPanelAnimator.end();
			}
			// Fades over 100 ms, to transparent when DHCP is turned on and to opaque when it is
			// turned off.
			mStaticIPPanelAnimator = ObjectAnimator
					.ofFloat(mStaticIPPanel, "alpha",
							isChecked ? ALPHA_OUT : ALPHA_IN)
					.setDuration(100L);
			mStaticIPPanelAnimator
					.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
							// The panel becomes visible before fading in and becomes INVISIBLE
							// only after fading out, so it stays drawn for the whole fade; both
							// callbacks read the switch at callback time rather than the captured
							// isChecked.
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

			// Prefill the static fields from the current Wi-Fi DHCP lease;
			// the IP field only gets the subnet prefix.
			if (mIPIPEditText.getText().length() == 0) {
				WifiManager wifiManager = (WifiManager) getActivity()
						.getSystemService(Context.WIFI_SERVICE);
				DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
				if (dhcpInfo != null) {
					// One 4-byte array serves all four conversions; the little-endian int view
					// puts each DhcpInfo int's lowest byte in addr[0], which becomes the first
					// octet.
					byte[] addr = new byte[4];
					IntBuffer order = ByteBuffer.wrap(addr)
							.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();

					try {
						// clear() resets the int view's position to 0 so each put overwrites the
						// same four bytes; without it a second put would overflow the one-int
						// buffer.
						order.clear();
						order.put(dhcpInfo.ipAddress);
						String ipAddress = Inet4Address.getByAddress(addr)
								.getHostAddress();
						int end = ipAddress.lastIndexOf('.');
						if (end >= 0) {
							mIPIPEditText.setText(ipAddress.substring(0,
									end + 1));
						}
					} catch (UnknownHostException e) {
					}

					try {
						order.clear();
						order.put(dhcpInfo.netmask);
						mIPNetmaskEditText.setText(Inet4Address
								.getByAddress(addr).getHostAddress());
					} catch (UnknownHostException e) {
					}

					try {
						order.clear();
						order.put(dhcpInfo.gateway);
						mIPGatewayEditText.setText(Inet4Address
								.getByAddress(addr).getHostAddress());
					} catch (UnknownHostException e) {
					}

					try {
						order.clear();
						order.put(dhcpInfo.dns1);
						mIPDNSEditText.setText(Inet4Address.getByAddress(addr)
								.getHostAddress());
					} catch (UnknownHostException e) {
					}
				}
			}
			updateNavigateState();

			break;
		}
	}

	/**
	 * Stores the page's input in the arguments' NetworkConfiguration: wireless off, the switch
	 * state, and all four texts as typed, also when DHCP is on and whether or not they pass
	 * isValidIP.
	 */
	void collectParameters() {
		Bundle paramsBundle = getArguments();
		final CamDeviceConfiguration.NetworkConfiguration configuration = (CamDeviceConfiguration.NetworkConfiguration) paramsBundle
				.getParcelable(KEY_NETWORK_CONFIGURATION);

		configuration.wireless.enable = false;
		configuration.dhcpEnable = mDhcpCompoundButton.isChecked();

		configuration.ipAddressConfiguration.ipAddress = mIPIPEditText
				.getText().toString();
		configuration.ipAddressConfiguration.netmask = mIPNetmaskEditText
				.getText().toString();
		configuration.ipAddressConfiguration.gateway = mIPGatewayEditText
				.getText().toString();
		configuration.ipAddressConfiguration.dns = mIPDNSEditText.getText()
				.toString();
	}

	/**
	 * Sets or clears one bit, e.g. with bits 0x0B, clearing BIT_VALID_NETMASK (0x02) leaves 0x09.
	 */
	private void setValidBit(int bit, boolean valid) {
		if (valid) {
			mValidIPBits |= bit;
		} else {
			mValidIPBits &= ~bit;
		}
	}

	/**
	 * Under DHCP the fields are ignored; otherwise forward needs mValidIPBits equal to ALL_VALID
	 * (0x0F).
	 */
	private void updateNavigateState() {
		WiredAddCamGuideActivity activity = (WiredAddCamGuideActivity) getActivity();
		activity.setForwardEnable(mDhcpCompoundButton.isChecked()
				|| mValidIPBits == ALL_VALID);
	}

	private static boolean isValidIP(String ip) {
		if (ip != null) {
			String[] segs = TextUtils.split(ip, "\\.");
			if (segs.length == 4) {
				for (String seg : segs) {
					if (seg.matches("[0-9]{1,3}")) {
						int num = Integer.valueOf(seg);
						if (num < 0 || num > 255) {
							return false;
						}
					} else {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
}
