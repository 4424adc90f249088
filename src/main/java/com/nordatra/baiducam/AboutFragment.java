/*
 * Shows the installed version name, opens the about and introduction screens, and drives update
 * checks through a bound VersionService. The fragment binds in onStart and unbinds in onStop. When
 * the binder arrives, the fragment registers itself as the callback and asks for a check at once,
 * so the new-version badge is refreshed quietly on each start. A tap on the update row sets
 * mIsRequestingCheckUpdate, so the next result is also announced with a toast or a confirm dialog.
 * Confirming the dialog starts the service with ACTION_BEGIN_UPDATE. The download callbacks do
 * nothing here.
 */
package com.nordatra.baiducam;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatra.baiducam.version.VersionService;
import com.nordatra.baiducam.widget.DialogBuilder;

public class AboutFragment extends Fragment implements View.OnClickListener, ServiceConnection, VersionService.Callback {
    private View mNewVersionView;
    /**
     * True only from a tap on the update row until the next onCheckUpdateResult. It decides
     * whether a result is announced to the user or only updates the badge.
     */
    private boolean mIsRequestingCheckUpdate;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop. Code that uses
     * it checks for null first.
     */
    private VersionService.VersionBinder mVersionBinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_about, container, false);

        TextView textView = (TextView) v.findViewById(R.id.text_view_version);

        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package, so the checked exception is rethrown
            // unchecked rather than handled.
            throw new RuntimeException(e);
        }

        String versionString = getString(R.string.version_name, info.versionName);
        textView.setText(versionString);

        // The flag is reset whenever the view is rebuilt, so a tap made before recreation is not
        // announced afterwards.
        mIsRequestingCheckUpdate = false;
        v.findViewById(R.id.view_app_update).setOnClickListener(this);
        v.findViewById(R.id.view_about_corsee_cam).setOnClickListener(this);
        v.findViewById(R.id.view_introduction).setOnClickListener(this);
        mNewVersionView = v.findViewById(R.id.image_view_new_version);

        TextView homeWebTextView = (TextView) v.findViewById(R.id.text_view_home_web);
        // LinkMovementMethod makes the link spans in this text respond to taps.
        homeWebTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // This bind pairs with the unbind in onStop, so the fragment holds the service only while
        // it is started.
        bindVersionService();
    }

    @Override
    public void onStop() {
        // Takes this fragment off the service's callbacks once a binder has arrived, since the
        // service may outlive the binding, and unbinds whether or not it has arrived.
        if (mVersionBinder != null) {
            mVersionBinder.removeCallback(this);
            mVersionBinder = null;
        }
        getActivity().unbindService(this);

        super.onStop();
    }

    private void bindVersionService() {
        Intent bindIntent = new Intent(getActivity(), VersionService.class);
        getActivity().bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_app_update:
                // Without a binder the fragment binds again. onServiceConnected then runs
                // checkUpdate, and because the flag is already set, that result is announced.
                mIsRequestingCheckUpdate = true;
                if (mVersionBinder != null) {
                    mVersionBinder.checkUpdate();
                } else {
                    bindVersionService();
                }
                break;
            case R.id.view_about_corsee_cam:
                Intent aboutCaseeCamIntent = new Intent(getActivity(), AboutCorseeCamActivity.class);
                startActivity(aboutCaseeCamIntent);
                // Applies the clip-in-right, slide-out-left animation to the activity start that
                // was just requested.
                getActivity().overridePendingTransition(R.anim.clip_in_right, R.anim.slide_out_left);
                break;
            case R.id.view_introduction:
                Intent introduceIntent = new Intent(getActivity(), WebPresentActivity.class);
                introduceIntent.putExtra(WebPresentActivity.EXTRA_TITLE, getString(R.string.about_corsee_cam));
                introduceIntent.putExtra(WebPresentActivity.EXTRA_URL, "http://camera.vendor.example/product.html");
                startActivity(introduceIntent);
                getActivity().overridePendingTransition(R.anim.clip_in_right, R.anim.slide_out_left);
                break;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires the service's onBind to return a VersionService.VersionBinder.
        mVersionBinder = (VersionService.VersionBinder) service;
        mVersionBinder.addCallback(this);
        // Checks on every connection, so the badge reflects the latest result even when the user
        // has tapped nothing.
        mVersionBinder.checkUpdate();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mVersionBinder.removeCallback(this);
        mVersionBinder = null;
    }

    @Override
    public void onDownloadStart() {

    }

    @Override
    public void onDownloadProgressChanged(long currentSize, long totalSize) {

    }

    @Override
    public void onDownloadCompleted() {

    }

    @Override
    public void onDownloadFailed() {

    }

    @Override
    public void onCheckUpdateResult(int res) {
        // The flag is copied and then cleared, so any result ends the user's request, including a
        // failure. For example, a tap followed by RESULT_UP_TO_DATE hides the badge and shows a
        // toast, while the automatic check on the next start only hides the badge.
        boolean isRequestingCheckUpdate = mIsRequestingCheckUpdate;
        mIsRequestingCheckUpdate = false;

        switch (res) {
            // A failed check leaves the badge as it was and tells the user only when they asked.
            case VersionService.RESULT_CHECK_FAILED:
                if (isRequestingCheckUpdate) {
                    Toast.makeText(getActivity(), R.string.check_update_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case VersionService.RESULT_UP_TO_DATE:
                mNewVersionView.setVisibility(View.INVISIBLE);
                if (isRequestingCheckUpdate) {
                    Toast.makeText(getActivity(), R.string.up_to_date, Toast.LENGTH_SHORT).show();
                }
                break;
            case VersionService.RESULT_NEW_VERSION_AVAILABLE:
                mNewVersionView.setVisibility(View.VISIBLE);
                if (isRequestingCheckUpdate) {
                    // Falls back to an empty name when the binder has already gone, for instance
                    // after onStop.
                    String newVersionName = "";
                    if (mVersionBinder != null) {
                        newVersionName = mVersionBinder.getVersion();
                    }
                    new DialogBuilder(getActivity()).setTitle(R.string.title_new_version_available)
                            .setMessage(getString(R.string.message_new_version_available, newVersionName))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The explicit component sends the begin-update action to
                                    // VersionService itself.
                                    Intent intent = new Intent(VersionService.ACTION_BEGIN_UPDATE);
                                    intent.setComponent(new ComponentName(getActivity(), VersionService.class));
                                    getActivity().startService(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
                break;
        }
    }
}
