/*
 * Lets the user edit one camera's settings and sharing state, and sends the changes as
 * asynchronous requests through BaiduItf. onCreate reads the camera and its control parameters
 * from the launching intent and fills the switches and spinners with them. The accept menu item
 * compares each widget with those values, sends a description request, a control request or both,
 * and tracks them in mRequests. Every request reports back to onShortRequestResult, which branches
 * on the request type and, for create-share requests, on their tag. A successful share passes the
 * built URL to shareToSocial, which offers WeChat or QQ targets through SocialShareUtil.
 */
package com.nordatra.baiducam;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.utils.SocialShareUtil;
import com.nordatra.baiducam.widget.DialogBuilder;
import com.nordatra.baiducam.widget.DialogFactory;
import com.nordatra.baiducam.widget.MMAlert;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CamManageActivity extends ActionBarActivity implements
        ShortRequest.Listener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * The three share values double as positions in the share_list array. setSelection(mCam.share)
     * picks the matching row of the share spinner, and the share-method dialog maps its rows 0, 1
     * and 2 to closing, public and private shares.
     */
    private static final int CLOSE_SHARE = 0;
    /**
     * Retry limit for committed requests in onShortRequestResult. A failed request is sent again
     * while getFailedCount() is below 2, and is abandoned once it reaches 2.
     */
    private static final int MAX_RETRY = 2;
    private static final int PRIVATE_SHARE = 2;
    private static final int PUBLIC_SHARE = 1;

	private EditText mDescriptionEditText;
	private CompoundButton mAudioEnableButton;
    private CompoundButton mWelcomeVoiceButton;
	private CompoundButton mHumanDetectButton;
	private CompoundButton mMotionDetectButton;
	private Spinner mMotionDetectSensitivitySpinner;
	private CompoundButton mAlertPushEnableButton;
	private CompoundButton mPublicShareEnableButton;
	private Spinner mSceneSpinner;
	private Spinner mModeSpinner;
	private Spinner mVideoQualitySpinner;
	private Spinner mShareSpinner;
	private Dialog mProgressingDialag;

	/**
	 * Requests sent by one accept action that have not yet succeeded. onShortRequestResult removes
	 * each one on success and finishes the activity when the list becomes empty.
	 */
	private List<ShortRequest> mRequests;
	
	/**
	 * Required extra, since onCreate throws without it. The accept action writes edited values
	 * into this object in place, so the control request carries them.
	 */
	private BaiduItf.ParamsControlInfo mParamsControlInfo;

	/**
	 * Camera being managed. Its share field is kept in step with the share spinner after each
	 * share result.
	 */
	private BaiduItf.CamDevice mCam;

	/**
	 * Shows a notice when a switch is turned on. Both the confirm button, which cancels the
	 * dialog, and a back press reach onCancel, so the switch is turned back off.
	 */
	private final CompoundButton.OnCheckedChangeListener mIneffectiveFeatureOnCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
        public void onCheckedChanged(CompoundButton buttonView,
		        boolean isChecked) {
			if (isChecked) {
				final CompoundButton button = buttonView;

				new AlertDialog.Builder(CamManageActivity.this)
						.setMessage(R.string.feature_coming_soon)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {

									@Override
                                    public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
                            public void onCancel(DialogInterface dialog) {
								button.setChecked(false);
							}
						}).show();

			}
		}
	};
	
	/**
	 * Used by the editable spinners. When the finger lifts, focus moves to the scroll view.
	 * Returning false leaves the touch to the spinner, so it still opens its list.
	 */
	private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
        public boolean onTouch(View v, MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				mPParentView.requestFocus();
			}
			return false;
		}
	};
	
	private View mPParentView;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_manage_cam);
		
		mRequests = new ArrayList<ShortRequest>();

		// The camera is read as a Parcelable and the control info as a Serializable, each keyed by
		// its class name. Only the control info is checked for null.
		mCam = (BaiduItf.CamDevice) getIntent().getParcelableExtra(
		        BaiduItf.CamDevice.class.getName());

		mParamsControlInfo = (BaiduItf.ParamsControlInfo) getIntent().getSerializableExtra(
		        BaiduItf.ParamsControlInfo.class.getName());
		
		if(mParamsControlInfo == null) {
		    throw new RuntimeException("Could not create Control Info !!");
		}

		mProgressingDialag = DialogFactory.createWaitDialog(this);
		// Optional thumbnail bytes for WeChat sharing. When they are absent, shareToWX falls back
		// to the app logo.
		WXthumnbail =  getIntent().getByteArrayExtra(SocialShareUtil.SOCIAL_THUMBNAIL);
		TextView idTextView = (TextView) findViewById(R.id.text_view_id);

		idTextView.setText(mCam.deviceId);
		mPParentView = findViewById(R.id.scroll_view);

		TextView versionTextView = (TextView) findViewById(R.id.text_view_version);
		versionTextView.setText(mParamsControlInfo.version);

		findViewById(R.id.button_device_update).setOnClickListener(this);
		findViewById(R.id.share_button).setOnClickListener(this);
		
		mDescriptionEditText = (EditText) findViewById(R.id.edit_text_description);
		mDescriptionEditText.setText(mCam.description);

		mAudioEnableButton = (CompoundButton) findViewById(R.id.switcher_cam_audio);
		mAudioEnableButton.setChecked(mParamsControlInfo.audioEnable);
		
		mWelcomeVoiceButton = (CompoundButton) findViewById(R.id.switcher_welcome_voice);
		mWelcomeVoiceButton.setChecked(mParamsControlInfo.welcomeVoiceEnable);

		mHumanDetectButton = (CompoundButton) findViewById(R.id.switcher_human_detect);
		mHumanDetectButton.setChecked(mParamsControlInfo.humanDetectEnable);

		mMotionDetectButton = (CompoundButton) findViewById(R.id.switcher_motion_detect);
		mMotionDetectButton.setChecked(mParamsControlInfo.motionDetectEnable);

		mMotionDetectSensitivitySpinner = (Spinner) findViewById(R.id.spinner_motion_detect_sensitivity);
		mMotionDetectSensitivitySpinner.setOnTouchListener(mOnTouchListener);
		mMotionDetectSensitivitySpinner.setAdapter(new ArrayAdapter<String>(
		        this, R.layout.text_item, R.id.text_view, getResources()
		                .getStringArray(R.array.motion_detect_sensitivities)));
		// Each spinner's initial selection uses the stored value directly as an index into its
		// string array, so those values must stay within the array bounds.
		mMotionDetectSensitivitySpinner
		        .setSelection(mParamsControlInfo.motionDetectSensitivityLevel);

		mAlertPushEnableButton = (CompoundButton) findViewById(R.id.switcher_alert_push_enable);
		mAlertPushEnableButton.setChecked(mParamsControlInfo.alertPushEnable);

		mPublicShareEnableButton = (CompoundButton) findViewById(R.id.switch_button_enable_pbulic_share);
		// The switch is set before its listener is attached, so this initial state sends no
		// request.
		mPublicShareEnableButton.setChecked(mCam.share == PUBLIC_SHARE);
		mPublicShareEnableButton
		        .setOnCheckedChangeListener(CamManageActivity.this);
		
		mShareSpinner = (Spinner) findViewById(R.id.spinner_share);
		mShareSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.text_item,
		        R.id.text_view, getResources().getStringArray(R.array.share_list)));
		mShareSpinner.setSelection(mCam.share);
		// The share spinner only displays mCam.share. Changes go through the public share switch
		// or the share-method dialog.
		mShareSpinner.setClickable(false);
		
		mSceneSpinner = (Spinner) findViewById(R.id.spinner_scene);
		mSceneSpinner.setOnTouchListener(mOnTouchListener);
		mSceneSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.text_item,
		        R.id.text_view, getResources().getStringArray(R.array.scenes)));
		mSceneSpinner.setSelection(mParamsControlInfo.scene);

		mModeSpinner = (Spinner) findViewById(R.id.spinner_mode);
		mModeSpinner.setOnTouchListener(mOnTouchListener);
		mModeSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.text_item,
		        R.id.text_view, getResources().getStringArray(R.array.modes)));
		mModeSpinner.setSelection(mParamsControlInfo.mode);

		mVideoQualitySpinner = (Spinner) findViewById(R.id.spinner_video_quality);
		mVideoQualitySpinner.setOnTouchListener(mOnTouchListener);
		mVideoQualitySpinner.setAdapter(new ArrayAdapter<String>(this,
		        R.layout.text_item, R.id.text_view, getResources().getStringArray(
		                R.array.video_qualities)));
		mVideoQualitySpinner.setSelection(mParamsControlInfo.definition);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.schedule, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_accept:
			// needToCommit and newSetParamsCount act as flags. OR-ing in 1 marks that something
			// changed, and zero means nothing did.
			int needToCommit = 0;
			final BaiduItf itf = BaiduItf.instance(this);
			mRequests.clear();
			final String description = mDescriptionEditText.getText()
					.toString();
			if (!description.equals(mCam.description)) {
				needToCommit |= 1;
				ShortRequest req = itf.pcsDevGenModifyDescriptionRequest(
				        mCam, description);
				mRequests.add(req);
				// The request is added to mRequests before it is sent, so its result can find and
				// remove it there.
				req.request(this);

			}
			int newSetParamsCount = 0;

			// Each widget is compared with the stored value, and a differing value is copied into
			// mParamsControlInfo. Example: switching audio off when audioEnable was true sets the
			// flag and writes false, and the single control request below then carries every
			// changed field together.
			if (mAudioEnableButton.isChecked() != mParamsControlInfo.audioEnable) {
				newSetParamsCount |= 1;
				mParamsControlInfo.audioEnable = mAudioEnableButton.isChecked();
			}
			
			if (mWelcomeVoiceButton.isChecked() != mParamsControlInfo.welcomeVoiceEnable) {
			    newSetParamsCount |= 1;
			    mParamsControlInfo.welcomeVoiceEnable = mWelcomeVoiceButton.isChecked();
			}

			if (mHumanDetectButton.isChecked() != mParamsControlInfo.humanDetectEnable) {
				newSetParamsCount |= 1;
				mParamsControlInfo.humanDetectEnable = mHumanDetectButton
				        .isChecked();
			}

			if (mMotionDetectButton.isChecked() != mParamsControlInfo.motionDetectEnable) {
				newSetParamsCount |= 1;
				mParamsControlInfo.motionDetectEnable = mMotionDetectButton
				        .isChecked();
			}

			if (mMotionDetectSensitivitySpinner.getSelectedItemPosition() != mParamsControlInfo.motionDetectSensitivityLevel) {
				newSetParamsCount |= 1;
				mParamsControlInfo.motionDetectSensitivityLevel = mMotionDetectSensitivitySpinner
				        .getSelectedItemPosition();
			}

			if (mAlertPushEnableButton.isChecked() != mParamsControlInfo.alertPushEnable) {
				newSetParamsCount |= 1;
				mParamsControlInfo.alertPushEnable = mAlertPushEnableButton
				        .isChecked();
			}
			
			if(mSceneSpinner.getSelectedItemPosition() != mParamsControlInfo.scene) {
				newSetParamsCount |= 1;
				mParamsControlInfo.scene = mSceneSpinner.getSelectedItemPosition();
			}
			
			if(mModeSpinner.getSelectedItemPosition() != mParamsControlInfo.mode) {
				newSetParamsCount |= 1;
				mParamsControlInfo.mode = mModeSpinner.getSelectedItemPosition();
			}
			
			if(mVideoQualitySpinner.getSelectedItemPosition() != mParamsControlInfo.definition) {
				newSetParamsCount |= 1;
				mParamsControlInfo.definition = mVideoQualitySpinner.getSelectedItemPosition();
			}

			// One control request sends the whole updated mParamsControlInfo, however many fields
			// changed.
			if (newSetParamsCount != 0) {
				needToCommit |= 1;
				ShortRequest req = itf.pcsDevGenCamControlRequest(
				        mCam.deviceId, mParamsControlInfo);
				mRequests.add(req);
				req.request(this);
			}
			
			// If requests are pending, the wait dialog stays up until onShortRequestResult
			// finishes the activity. If nothing changed, the activity closes at once and starts
			// its parent activity.
			if (needToCommit != 0) {
				mProgressingDialag.show();
			} else {
				finish();
				startActivity(getSupportParentActivityIntent());
			}

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sets the public share switch to the current share state without sending a request.
	 */
	private void showPublicShareState() {
		mPublicShareEnableButton.setOnCheckedChangeListener(null);
		mPublicShareEnableButton.setChecked(mCam.share == PUBLIC_SHARE);
		mPublicShareEnableButton.setOnCheckedChangeListener(this);
	}

	/**
	 * In this code only the public share switch registers this listener. Turning it on sends a
	 * create-share request tagged PUBLIC_SHARE, which onShortRequestResult needs to choose its
	 * branch. Turning it off sends a cancel request. The wait dialog shown here is dismissed in
	 * the matching result branch.
	 */
	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
            case R.id.switch_button_enable_pbulic_share:
                mProgressingDialag.show();
                ShortRequest req;
                BaiduItf itf = BaiduItf.instance(this);
                if(!isChecked) {
                    req = itf.pcsDevGenCancelShareRequest(mCam.deviceId);
                } else {
                    req = itf.pcsDevGenCreateShareRequest(mCam.deviceId,
                            PUBLIC_SHARE, null).setTag(PUBLIC_SHARE);
                }
                req.request(this);
                break;
            default:
                break;
		}
	}

	/**
	 * The update button sends an UPGRADE control command, whose outcome is shown as a toast in
	 * onShortRequestResult. The share button opens the share-method dialog.
	 */
	@Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_device_update:
			mProgressingDialag.show();
			BaiduItf itf = BaiduItf.instance(this);
			itf.pcsDevGenCamControlRequest(mCam.deviceId, new BaiduItf.ControlInfo(
			        BaiduItf.ControlCmd.UPGRADE)).request(this);
			break;
		case R.id.share_button:
			SelectShareMethod();
			break;
		default:
			break;
		}
	}

	/**
	 * Single callback for every request this activity sends. Upgrade results end with a toast,
	 * while other control results and description results share the commit logic. Create-share
	 * results branch on their tag, and cancel-share results record the closed state.
	 */
	@Override
    public void onShortRequestResult(ShortRequest request) {
		// The cast assumes each delivered request is a BaiduItf.Request.
		final BaiduItf.Request req = (BaiduItf.Request) request;

		switch (req.getType()) {

		// camera control command
		case BaiduItf.PcsDev_CAM_CONTROL:
		    if(BaiduItf.getControlCommand(req) == BaiduItf.ControlCmd.UPGRADE) {
				mProgressingDialag.dismiss();
				Toast.makeText(this, req.isSuccess() ? "发送成功" : "发送失败",
				        Toast.LENGTH_SHORT).show();
				break;
		    }
		    // other control commands are committed parameters, handled below
		// description change
		case BaiduItf.PcsDev_MODIFY_DESCRIPTION:

			// On success the request leaves mRequests and setResult marks a change. The activity
			// finishes only once the last of the one or two committed requests has succeeded.
			if (req.isSuccess()) {
				setResult(RESULT_OK);

				mRequests.remove(req);

				if (mRequests.isEmpty()) {
					mProgressingDialag.dismiss();
					finish();
				}
			} else {

				// Example with MAX_RETRY of 2: a failure with getFailedCount() of 1 sends the
				// request again. At 2 the request is dropped, the remaining requests are
				// cancelled, and the activity finishes.
				if (req.getFailedCount() >= MAX_RETRY) {
					mRequests.remove(req);

					for (ShortRequest r : mRequests) {
						r.cancel();
					}
					
					mProgressingDialag.dismiss();
					finish();
				} else {
					req.request(this);
				}
			}

			break;
			
			
			/**
             * SHARE CREATE OVER !!
             */
		case BaiduItf.PcsDev_CREATE_SHARE:
	        // Every create-share request built here sets an Integer tag, which equals() matches
	        // against the autoboxed share constant.
	        if(req.getTag().equals(PRIVATE_SHARE) ) {
	             mProgressingDialag.dismiss();
	             
	             if (req.isSuccess()) {
	                 // The play URL is built from the shareid and uk values of the response.
	                 // mCam.share and the spinner are updated before the social share chooser
	                 // opens.
	                 String PRIVACYshareUrl = String.format(Locale.getDefault(),
	                         "http://kankan.baidu.com/Play/live/%1$s/%2$s",
	                         req.getStringValue("shareid"),
	                         req.getStringValue("uk"));
	                 
	                 mCam.share = PRIVATE_SHARE;
	                 mShareSpinner.setSelection(mCam.share);
	                 
	                 shareToSocial(PRIVACYshareUrl);
	                 Log.d("TAG", "PRIVACY" + ">>>" + PRIVACYshareUrl);
	                 
	             } else {
	                 Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
	             }
	        } else if (req.getTag().equals(PUBLIC_SHARE) ){
	            mProgressingDialag.dismiss();
	            if (req.isSuccess()) {
		             
	                 String PUBshareUrl = String.format(Locale.getDefault(),
	                         "http://kankan.baidu.com/Play/live/%1$s/%2$s",
	                         req.getStringValue("shareid"),
	                         req.getStringValue("uk"));

	                 mCam.share = PUBLIC_SHARE;
	                 mShareSpinner.setSelection(mCam.share);
	                 
	                 shareToSocial(PUBshareUrl);
	                 Log.d("TAG", "PUBLIC" + ">>>" + PUBshareUrl);
	                 
	            } else {
	                 Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
	                 // No share was made, so the switch goes back off.
	                 showPublicShareState();
	            }
	        }
	        break;
	        
                 /**
                  * SHARE CANCEL OVER !!
                  */
	        case BaiduItf.PcsDev_CANCEL_SHARE:
				mProgressingDialag.dismiss();
				if (req.isSuccess()) {
					// The shareid from the response is stored on the camera.
					mCam.shareId = req.getStringValue("shareid");
					// In this case the type is always PcsDev_CANCEL_SHARE, so this yields CLOSE_SHARE.
					mCam.share = req.getType() == BaiduItf.PcsDev_CREATE_SHARE ? PUBLIC_SHARE
					        : CLOSE_SHARE;
					// setResult(RESULT_OK) tells the caller the share changed. The spinner then
					// moves to its close row.
					setResult(RESULT_OK);
					Toast.makeText(this, R.string.close_success,
	                        Toast.LENGTH_SHORT).show();
					mCam.share = CLOSE_SHARE;
					mShareSpinner.setSelection(mCam.share);
				} else {
					Toast.makeText(this, R.string.connection_failed,
	                        Toast.LENGTH_SHORT).show();
					// The switch is set back to the current share state.
					showPublicShareState();
				}
				break;

		}
	}
	
		   //wx share Function
	
	    private byte[] WXthumnbail;

		/**
		 * WeChat API obtained by the latest shareToWX call. shareToSocial uses it to send the
		 * request that call returns.
		 */
		private IWXAPI api;
        /**
         * Builds a WeChat web-page message for the share URL and also stores it in the request
         * field. It returns null when WeChat is missing or unsupported. The returned request has
         * no scene yet, and shareToSocial sets session or timeline before sending it.
         */
        public SendMessageToWX.Req shareToWX(String shareUrl) {
			Object object = SocialShareUtil.getWXAPI(this);// 获取api或者错误信息
			// getWXAPI returns either the API object or one of these error strings. On an error
			// null is returned, and the caller shows the error.
			if(object.equals(SocialShareUtil.WX_NOT_INSTALL)) {
                return null;
            } else if (object.equals(SocialShareUtil.WX_NOT_SUPPORT)) {
                return null;
            }
			api = (IWXAPI) object;
			// 分享的缩略图
			Bitmap WXbit;
			// The thumbnail is the bytes from the launching intent when present, otherwise the
			// bitmap of the logo drawable. The cast assumes the logo is a BitmapDrawable.
			if (WXthumnbail == null) {
				Drawable bmp = getResources().getDrawable(R.drawable.logo);
				BitmapDrawable bd = (BitmapDrawable) bmp;
				WXbit = bd.getBitmap();
			} else {
				WXbit = BitmapFactory.decodeByteArray(WXthumnbail, 0, WXthumnbail.length);
			}
			request = SocialShareUtil.sendWebUrlToWx(shareUrl,getString(R.string.share_desc), mCam.description, WXbit);
			return request;
		}
		/**
		 * Last WeChat request built, reassigned by each WeChat choice in shareToSocial.
		 */
		private SendMessageToWX.Req request = null;

		//qq share Funciton
		
		private Tencent tencent = null;
		
		/**
		 * Forwards results to the Tencent instance so the QQ SDK can deliver share outcomes to
		 * TencentUiListener. tencent is assigned only when a QQ option is picked in shareToSocial.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			tencent.onActivityResult(requestCode, resultCode, data);
		}
	
        /**
         * Select Share Method QQ OR WeChat
         */
		public void shareToSocial(final String shareUrl) {
		    // Shows four share targets. Both WeChat options build the same message and differ only
		    // in scene. Both QQ options need a Tencent instance and show an error toast when it is
		    // null.
		    MMAlert.showAlert(this, getString(R.string.share_title),
	                getResources().getStringArray(R.array.share_menu),null,
	                new MMAlert.OnAlertSelectId() {
	                @Override
	                public void onClick(int whichButton) {
	                // Positions 0 to 3 follow the order of share_menu and of the icon array below.
	                switch (whichButton) {
	                     
	                case 0:
	                	 /**
	                     * Wx Friend Share
	                     */
	                    request = shareToWX(shareUrl);
	                    if (request == null) {
	                        Toast.makeText(CamManageActivity.this, getString(R.string.wxshare_eorre), Toast.LENGTH_SHORT).show();
	                        break;
	                    }
	                    // Session scene sends to a single chat, while case 1 uses the timeline
	                    // scene instead.
	                    request.scene = SendMessageToWX.Req.WXSceneSession;
	                    api.sendReq(request);
	                    break;
	                case 1:
	                	
	                    /**
	                     * TimerLine
	                     */
	                    request = shareToWX(shareUrl);
	                    if (request == null) {
	                        Toast.makeText(CamManageActivity.this, getString(R.string.wxshare_eorre), Toast.LENGTH_SHORT).show();
	                        break;
	                    }
	                    request.scene = SendMessageToWX.Req.WXSceneTimeline;
	                    api.sendReq(request);
	                    break;

	                case 2:	
	                    /**
	                     * QQ Friend Share
	                     */
	                    tencent = SocialShareUtil.getTencent(CamManageActivity.this);
	                    if (tencent == null) {
	                        Toast.makeText(CamManageActivity.this, getString(R.string.qqshare_eorre), Toast.LENGTH_SHORT).show();
	                        break;
	                    }

	                    Bundle params2 = SocialShareUtil.shareWebUrlToQQChat(CamManageActivity.this,shareUrl,mCam.description, getString(R.string.share_desc), mCam.thumbnail);
	                    tencent.shareToQQ(CamManageActivity.this, params2, new TencentUiListener());
	                    break;

	                case 3:	
	                    /**
	                     * QQ Zone Share
	                     */
	                    tencent = SocialShareUtil.getTencent(CamManageActivity.this);
	                    if (tencent == null) {
	                        Toast.makeText(CamManageActivity.this, getString(R.string.qqshare_eorre), Toast.LENGTH_SHORT).show();
	                        break;
	                    }

	                    // Qzone takes a list of image strings, which here holds only the camera
	                    // thumbnail.
	                    ArrayList<String> QzoneImageUrl = new ArrayList<String>();
	                    QzoneImageUrl.add(mCam.thumbnail);
	                    Bundle params3 = SocialShareUtil.shareWebUrlToQZone(CamManageActivity.this,shareUrl, mCam.description, getString(R.string.share_desc), QzoneImageUrl);
	                    tencent.shareToQzone(CamManageActivity.this, params3, new TencentUiListener());
	                    break;

	                default:
	                    break;
	                }
	                }
	            }, null,new int[] { R.drawable.icon_wx_logo,
	                    R.drawable.icon_timeline_logo, R.drawable.icon_qq_logo,
	                    R.drawable.icon_qzone_logo });
		}

		/**
		 * Reports the outcome of a QQ or Qzone share with a toast. A cancel shows nothing.
		 */
		private class TencentUiListener implements IUiListener {

		@Override
		public void onCancel () {}

		@Override
		public void onComplete(Object arg0) {
		    Toast.makeText(CamManageActivity.this, R.string.share_success, Toast.LENGTH_SHORT).show();

		}
		    @Override
		public void onError(UiError arg0) {
		    Toast.makeText(CamManageActivity.this, R.string.share_fail, Toast.LENGTH_SHORT).show();
		}
		}

		BaiduPCSActionInfo.PCSFileInfoResponse ret;       
		private String select;
		/**
		 * Row picked in the share-method dialog, or -1 when none has been picked. It is read by
		 * the confirm button.
		 */
		private int method ;
		/**
		 * Shows the share_list rows in a dialog, and tapping a row records it in method and
		 * highlights it. Confirm acts on the recorded row: 0 cancels any share, 1 creates a public
		 * share and 2 a private one. Each create request is tagged so onShortRequestResult can
		 * tell them apart. Confirming with no row picked does nothing.
		 */
		@SuppressLint("InflateParams")
        private void SelectShareMethod() {
			// Reset so that a row picked in an earlier dialog is not reused.
			method = -1;
			String[] share_list = getResources().getStringArray(R.array.share_list);
			View dialog;
			LayoutInflater inflater = LayoutInflater.from(this);
			dialog = inflater.inflate(R.layout.dialog_list, null);
			ListView share = (ListView) dialog.findViewById(R.id.dialog_list);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_textview, share_list);
			share.setAdapter(adapter);
			share.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					select = parent.getItemAtPosition(position).toString();
					parent.getChildAt(position).setBackgroundColor(getResources().getColor(R.color.orange));

					// When a different row was picked before, its background is cleared;
					// Color.alpha(0) yields 0, a fully transparent color. Example: tapping row 2
					// after row 0 colors row 2 orange, clears row 0 and sets method to 2.
					if(method != -1 && method != position){
						View child = parent.getChildAt(method);
						child.setBackgroundColor(new Color().alpha(0));
						method = position;
					}else{
						method = position;
					}
				}
			});
			
			new DialogBuilder(this).setTitle(R.string.share_dialog)
	        .setView(share).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                switch (method) {
	                // Each choice shows the wait dialog first. It is later dismissed by the
	                // matching result branch, or by ShutDown when there is no share to close.
	                case 0:
	                	mProgressingDialag.show();
	                	ShutDown();
	                    break;
	                case 1:
	                	mProgressingDialag.show();
	                	BaiduItf.instance(CamManageActivity.this).pcsDevGenCreateShareRequest(mCam.deviceId,
	    	                    PUBLIC_SHARE, null).setTag(PUBLIC_SHARE).request(CamManageActivity.this);
	                    break;

	                case 2: 
	                	mProgressingDialag.show();
	                	BaiduItf.instance(CamManageActivity.this).pcsDevGenCreateShareRequest(mCam.deviceId,
	                            PRIVATE_SHARE, null).setTag(PRIVATE_SHARE).request(CamManageActivity.this);
	                    break;

	                default:
	                    break;
	                }

	            }
	        }).setNegativeButton(R.string.cancel, null).create().show();	
		}
		
		/**
		 * Cancels the current share. If mCam.share is already CLOSE_SHARE, it instead dismisses
		 * the wait dialog shown by the caller and reports that there is no share. The cancel
		 * result is handled in the PcsDev_CANCEL_SHARE branch, which dismisses the dialog.
		 */
		public void ShutDown(){
			switch (mCam.share) {
            case CLOSE_SHARE:
            	mProgressingDialag.dismiss();
                Toast.makeText(CamManageActivity.this, R.string.no_share, Toast.LENGTH_SHORT).show();
                break;

            default:
                BaiduItf itfObj = BaiduItf
                        .instance(CamManageActivity.this);
                ShortRequest req = itfObj.pcsDevGenCancelShareRequest(mCam.deviceId);
                req.request(CamManageActivity.this);
                break;
        }
	}
}
