/*
 * Checks a remote XML manifest for a newer app version, downloads the APK and hands it to the
 * installer, reporting to bound clients and through one status-bar notification. Work starts
 * either from the two intent actions or from VersionBinder calls. checkNewVersion resolves the
 * update host on a background thread, then requests the manifest, whose reply arrives in
 * onShortRequestResult. upgrade reuses an earlier verified download or starts a Downloader, whose
 * progress and end arrive in onProgressUpdate and onEnd. Two bit flags track the running check and
 * download, and the service stops itself only when both are clear and no client is bound.
 */
package com.nordatra.baiducam.version;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.nordatra.baiducam.CIApplication;
import com.nordatra.baiducam.R;
import com.nordatra.baiducam.itf.Downloader;
import com.nordatra.baiducam.itf.HTTPShortRequest;
import com.nordatra.baiducam.itf.ShortRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VersionService extends Service implements ShortRequest.Listener,
        Downloader.Listener {
    /**
     * Listener that clients register through VersionBinder. The service calls each method on every
     * registered callback in turn, and the order among callbacks is unspecified because they are
     * held in a HashSet.
     */
    public interface Callback {
        /**
         * Callback of checking update.
         *
         * @param result You must check this value to do proper actions.
         */
        void onCheckUpdateResult(int result);

        void onDownloadProgressChanged(long currentSize, long totalSize);

        void onDownloadCompleted();

        void onDownloadFailed();

        void onDownloadStart();
    }

    /**
     * Values passed to onCheckUpdateResult.
     */
    public final static int RESULT_NEW_VERSION_AVAILABLE = 1; // need update
    public final static int RESULT_UP_TO_DATE = 0; // no update needed.
    public final static int RESULT_CHECK_FAILED = -1; // check failed.

    public static final String ACTION_CHECK_UPDATE = "com.nordatra.baiducam.CHECK_UPDATE";
    public static final String EXTRA_SHOW_NOTIFICATION = "com.nordatra.baiducam.SHOW_NOTIFICATION";
    public static final String ACTION_BEGIN_UPDATE = "com.nordatra.baiducam.BEGIN_UPDATE";
    static final String KEY_UPDATE_DOWNLOAD_ID = "update_download_id";
    /**
     * Preference key for the version code of the last download that was renamed and
     * signature-checked; upgrade compares it with mVersionCode to skip downloading again.
     */
    static final String KEY_UPDATE_DOWNLOAD_VERSION_CODE = "update_download_version_code";
    static final String KEY_UPDATE_VERSION_PATH = "update_version_path";

    /**
     * Bits in mFlags. FLAG_CHECKING_UPDATE is set while a manifest check is in flight, and
     * FLAG_DOWNLOADING while a download is running; each one blocks a second start of the same
     * work.
     */
    private final static int FLAG_CHECKING_UPDATE = 1;
    private final static int FLAG_DOWNLOADING = 2;
    private int mFlags;
    private boolean mNeedShowNotification;

    /**
     * Set in onBind and cleared in onUnbind; clearFlag reads it so the service is not stopped
     * while a client is bound.
     */
    private boolean mHasBound;
    private Binder mLocalBinder;
    private Set<Callback> mCallbacks;

    // new version informations
    private String mVersion;
    /**
     * Describe the newest known version. They are filled by parsing the manifest or, for
     * ACTION_BEGIN_UPDATE, from the preferences saved after a successful check.
     */
    private int mVersionCode;
    private String mUrlString;
    private Set<String> mInfos;
    private Downloader mDownloader;

    /**
     * Preference keys under which onShortRequestResult saves a newer version, so a later
     * ACTION_BEGIN_UPDATE can restore it in a new service instance.
     */
    private static final String KEY_VERSION = "new_version_version";
    private static final String KEY_VERSION_CODE = "new_version_version_code";
    private static final String KEY_URL = "new_version_url";
    private static final String KEY_VERSION_INFO = "new_version_info";

    @Override
    public void onCreate() {
        super.onCreate();
        mCallbacks = new HashSet<>();
        mFlags = 0;
        mInfos = new HashSet<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDownloader != null) {
            mDownloader.cancel();
            mDownloader = null;
        }
    }

    /**
     * Creates one VersionBinder lazily and returns that same instance on every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        mHasBound = true;
        if (mLocalBinder == null) {
            mLocalBinder = new VersionBinder();
        }
        return mLocalBinder;
    }

    /**
     * The start mode becomes START_STICKY only when a check or download was actually started
     * (checkNewVersion or upgrade returned false), so the system may recreate the service if it is
     * killed while that work is pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int startMode = START_NOT_STICKY;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CHECK_UPDATE.equals(action)) {
                boolean show = intent.getBooleanExtra(
                        EXTRA_SHOW_NOTIFICATION, false);
                mNeedShowNotification |= show;
                mNeedShowNotification = true;
                if (!checkNewVersion()) {
                    startMode = START_STICKY;
                }
            } else if (ACTION_BEGIN_UPDATE.equals(action)) {
                // The service may have stopped since the check, so the version details are
                // reloaded from the preferences saved in onShortRequestResult.
                SharedPreferences sp = CIApplication.instance(this).getUserPreferences();
                mVersion = sp.getString(KEY_VERSION, null);
                mVersionCode = sp.getInt(KEY_VERSION_CODE, 0);
                mUrlString = sp.getString(KEY_URL, null);
                mInfos.clear();
                Set<String> s = sp.getStringSet(KEY_VERSION_INFO, null);
                if (s != null) {
                    mInfos.addAll(s);
                }
                // upgrade returns true when no download was started: one was already running, or a
                // verified local file was handed to the installer. Only in that case is the
                // notification removed here.
                if (!upgrade()) {
                    startMode = START_STICKY;
                } else {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // The update offer and the download progress share this notification id, so
                    // each notify replaces the previous one and this cancel removes either.
                    manager.cancel(268435456);
                }
            }
        }
        return startMode;
    }

    /**
     * Stops the service at once when no check or download is running; otherwise clearFlag stops it
     * when the last flag clears.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mHasBound = false;
        if (mFlags == 0) {
            stopSelf();
        }
        return false;
    }

    /**
     * Example: with mFlags 3 (checking and downloading), clearing 1 leaves 2 and the service keeps
     * running; clearing 2 next leaves 0 and stops it unless a client is bound.
     */
    private void clearFlag(int flag) {
        mFlags &= ~flag;
        if ((mFlags == 0) && !mHasBound) {
            stopSelf();
        }
    }

    private void setFlag(int flag) {
        mFlags |= flag;
    }

    private final static String ATTR_VERSION = "version";
    private final static String ATTR_VERSION_CODE = "versionCode";
    private final static String ATTR_URL = "url";

    private final static String TAG_ITEM = "item";
    private final static String TAG_APP_VERSION = "AppVersion";
    private final static String TAG_INFO = "Info";

    /**
     * Returns true when a check is already running and nothing new is started, and false after
     * starting one. The flag is cleared either in onPostExecute on a lookup failure or at the end
     * of onShortRequestResult.
     */
    private boolean checkNewVersion() {
        if ((mFlags & FLAG_CHECKING_UPDATE) != 0) {
            return true;
        }
        setFlag(FLAG_CHECKING_UPDATE);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Name resolution blocks on the network, so it runs in doInBackground; a
                    // failed lookup yields null.
                    InetAddress address = InetAddress.getByName("update.example");
                    return address.getHostAddress();
                } catch (UnknownHostException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // After a failed lookup no request is sent, so the failure is reported and the
                // flag cleared here rather than in onShortRequestResult.
                if (result == null) {
                    mNeedShowNotification = false;
                    for (Callback callback : mCallbacks) {
                        callback.onCheckUpdateResult(RESULT_CHECK_FAILED);
                    }
                    clearFlag(FLAG_CHECKING_UPDATE);
                    return;
                }
                // The manifest URL uses the resolved IP address instead of the host name, together
                // with port 8088.
                String urlString = String.format(Locale.getDefault(),
                        "http://%1$s:%2$d/corsee/android/camera4baidu.xml", result,
                        8088);
                HTTPShortRequest req = new HTTPShortRequest();
                req.setURLString(urlString);
                // The reply comes back through onShortRequestResult, which this service implements
                // as ShortRequest.Listener.
                req.request(VersionService.this);
            }
        }.execute((Void) null);

        return false;
    }

    /**
     * A NameNotFoundException is rethrown as a RuntimeException, so callers get either a package
     * info or an exception, never null.
     */
    public static PackageInfo myPackageInfo(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            return manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens the APK with an ACTION_VIEW intent using the package-archive MIME type.
     * FLAG_ACTIVITY_NEW_TASK is needed because a Service has no activity task to start from.
     */
    private void installNewVersion(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + path);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Accepts an APK only if it parses, carries signatures and has this app's package name, and
     * its signature set equals the installed app's set. Comparing as sets ignores order, and a
     * failed lookup counts as a mismatch.
     */
    private boolean hasMatchingSignature(String path) {
        PackageManager manager = getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(path,
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = manager.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Public Downloads folder on external storage; both the temporary and the final file live
     * here.
     */
    private String getDownloadDir() {
        return Environment.getExternalStorageDirectory() + File.separator
                + Environment.DIRECTORY_DOWNLOADS;
    }

    /**
     * Both file names come from the last path segment of mVersion, so version 1.2.0 gives
     * 1.2.0.apk, and 1.2.0.download while downloading. mVersion must be non-null here, since new
     * File(null) throws.
     */
    private String getUpdateFileName() {
        return new File(mVersion).getName() + ".apk";
    }

    private String getTemporaryUpdateFileName() {
        return new File(mVersion).getName() + ".download";
    }

    /**
     * Starts a Downloader into the temporary file, shows an ongoing progress notification at 0
     * percent and returns false. FLAG_DOWNLOADING is later cleared in onEnd or
     * handleDownloadFailed. It returns true when a download is already running, or when an earlier
     * download is reused and installed directly.
     */
    boolean upgrade() {
        if ((mFlags & FLAG_DOWNLOADING) != 0) {
            return true;
        }
        setFlag(FLAG_DOWNLOADING);
        SharedPreferences sp = CIApplication.instance(this).getUserPreferences();
        int offlineVersionCode = sp.getInt(KEY_UPDATE_DOWNLOAD_VERSION_CODE, 0);
        // An earlier download is reused only if its stored version code equals the one being
        // installed and the file still exists with a matching signature.
        if (offlineVersionCode == mVersionCode) {
            String path = getDownloadDir() + File.separator
                    + getUpdateFileName();
            File updateFile = new File(path);
            if (updateFile.exists() && hasMatchingSignature(path)) {
                for (Callback callback : mCallbacks) {
                    callback.onDownloadCompleted();
                }
                installNewVersion(path);
                clearFlag(FLAG_DOWNLOADING);
                return true;
            }
        }
        String downloadTo = getDownloadDir() + File.separator
                + getTemporaryUpdateFileName();
        mDownloader = new Downloader(mUrlString, downloadTo);
        mDownloader.setListener(this);
        mDownloader.setResolveDomain(true);
        mDownloader.start();
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo).setContentTitle("下载")
                .setContentText("...").setOngoing(true)
                .setProgress(100, 0, false).build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(268435456, notification);
        for (Callback callback : mCallbacks) {
            callback.onDownloadStart();
        }
        return false;
    }

    /**
     * Parses the manifest, compares its versionCode with the installed one and reports one RESULT
     * value to every callback. The manifest must have exactly one Info element holding exactly one
     * AppVersion element, with a non-empty version and a digits-only versionCode. Any other shape,
     * a failed request or a parse exception leaves valid false and gives RESULT_CHECK_FAILED.
     */
    @Override
    public void onShortRequestResult(ShortRequest req) {
        // The notification request is read and reset first, so each check consumes it once
        // whatever the outcome.
        boolean needShowNotification = mNeedShowNotification;
        mNeedShowNotification = false;
        boolean valid = false;
        if (req.isSuccess()) {
            // The labeled block lets every validation failure break out with valid still false,
            // skipping the rest of the parse.
            manifest: try {
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputStream input = new ByteArrayInputStream(req.getData());
                Document document = builder.parse(input);
                NodeList nodes = document.getElementsByTagName(TAG_INFO);
                if (nodes == null) {
                    break manifest;
                }
                if (nodes.getLength() != 1) {
                    break manifest;
                }
                Element infoElement = (Element) nodes.item(0);
                nodes = infoElement.getElementsByTagName(TAG_APP_VERSION);
                if (nodes == null) {
                    break manifest;
                }
                if (nodes.getLength() != 1) {
                    break manifest;
                }
                Element appVersionElement = (Element) nodes.item(0);
                mVersion = appVersionElement.getAttribute(ATTR_VERSION);
                if (mVersion == null) {
                    break manifest;
                }
                if (mVersion.length() == 0) {
                    break manifest;
                }
                String versionCodeString = appVersionElement
                        .getAttribute(ATTR_VERSION_CODE);
                // Rejects a missing attribute, for which getAttribute returns an empty string, and
                // any sign, dot or letter. Example: 12 passes, while 1.2 or -3 break out.
                if (!versionCodeString.matches("\\d+")) {
                    break manifest;
                }
                mVersionCode = Integer.valueOf(versionCodeString);
                mUrlString = appVersionElement.getAttribute(ATTR_URL);
                // Each item element's text becomes one line of release notes. Because they go into
                // a set, duplicate lines collapse and their order is lost.
                nodes = appVersionElement.getElementsByTagName(TAG_ITEM);
                if (nodes != null) {
                    mInfos = new HashSet<>();
                    for (int i = 0; i < nodes.getLength(); ++i) {
                        Element element = (Element) nodes.item(i);
                        mInfos.add(element.getTextContent());
                    }
                }
                valid = true;
            } catch (IOException | ParserConfigurationException
                    | SAXException e) {
                // Only parser creation and parse can throw these, and both come before any field
                // is assigned, so only the release notes need resetting.
                mInfos = new HashSet<>();
            }
        }
        int checkRes;
        if (valid) {
            PackageInfo info = myPackageInfo(this);
            // Only a strictly greater remote code counts as new. Installed 11 against manifest 12
            // gives RESULT_NEW_VERSION_AVAILABLE, while 12 against 12 gives RESULT_UP_TO_DATE.
            if (info.versionCode < mVersionCode) {
                SharedPreferences sp = CIApplication.instance(this).getUserPreferences();
                sp.edit().putString(KEY_VERSION, mVersion)
                        .putInt(KEY_VERSION_CODE, mVersionCode)
                        .putString(KEY_URL, mUrlString)
                        .putStringSet(KEY_VERSION_INFO, mInfos)
                        .apply();
                checkRes = RESULT_NEW_VERSION_AVAILABLE;
                if (needShowNotification) {
                    // Tapping the notification starts this same service with ACTION_BEGIN_UPDATE
                    // through a PendingIntent, which then runs upgrade from the saved details.
                    Intent intent = new Intent(ACTION_BEGIN_UPDATE);
                    intent.setComponent(new ComponentName(
                            getApplicationContext(), getClass()));
                    intent.putExtra(KEY_UPDATE_DOWNLOAD_VERSION_CODE, mVersionCode);
                    Notification n = new NotificationCompat.Builder(
                            getApplicationContext())
                            .setContentTitle(getString(R.string.update_available))
                            .setContentText(getString(R.string.update_available_text))
                            .setSmallIcon(R.drawable.logo)
                            .setContentIntent(
                                    PendingIntent.getService(
                                            getApplicationContext(), 0, intent, 0))
                            .setDefaults(Notification.DEFAULT_LIGHTS)
                            .setOngoing(false)
                            .setAutoCancel(true)
                            .build();
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.notify(268435456, n);
                }
            } else {
                checkRes = RESULT_UP_TO_DATE;
            }
        } else {
            checkRes = RESULT_CHECK_FAILED;
        }
        for (Callback callback : mCallbacks) {
            callback.onCheckUpdateResult(checkRes);
        }
        // The flag is cleared last, so the service can stop only after the callbacks have heard
        // the result.
        clearFlag(FLAG_CHECKING_UPDATE);
    }

    /**
     * Shared failure path: notifies the callbacks, removes the progress notification and clears
     * FLAG_DOWNLOADING, which may stop the service.
     */
    private void handleDownloadFailed() {
        for (Callback callback : mCallbacks) {
            callback.onDownloadFailed();
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(268435456);
        clearFlag(FLAG_DOWNLOADING);
    }

    @Override
    public void onProgressUpdate(Downloader downloader, long progress,
                                 long maxProgress) {
        // Converts bytes to a whole percentage; for example, 512 of 2048 gives 100*512/2048 = 25.
        // Multiplying before dividing keeps integer division from truncating the result to 0.
        int prog = (int) (100 * progress / maxProgress);
        Notification n = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo).setContentTitle("下载")
                .setContentText(prog + "%").setOngoing(true)
                .setProgress(100, prog, false).build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(268435456, n);
        for (Callback callback : mCallbacks) {
            callback.onDownloadProgressChanged(progress, maxProgress);
        }
    }

    /**
     * A successful download must still pass several steps before installing. The temporary file
     * must exist, any older APK of the same name is deleted, and the rename to the .apk name must
     * succeed with a matching signature. The download version code is stored only after all of
     * these, so upgrade reuses only verified files.
     */
    @Override
    public void onEnd(Downloader downloader, boolean success) {
        mDownloader = null;
        if (success) {
            File downloadFile = new File(getDownloadDir() + File.separator
                    + getTemporaryUpdateFileName());
            if (!downloadFile.exists()) {
                handleDownloadFailed();
            } else {
                File updateFile = new File(getDownloadDir() + File.separator
                        + getUpdateFileName());
                if (updateFile.exists()) {
                    // An older APK that cannot be deleted ends this attempt as a failure.
                    if (!updateFile.delete()) {
                        handleDownloadFailed();
                        return;
                    }
                }
                if (downloadFile.renameTo(updateFile)
                        && hasMatchingSignature(updateFile.getPath())) {
                    SharedPreferences sp = CIApplication.instance(this)

                            .getUserPreferences();
                    sp.edit()
                            .putInt(KEY_UPDATE_DOWNLOAD_VERSION_CODE,
                                    mVersionCode).apply();
                    for (Callback callback : mCallbacks) {
                        callback.onDownloadCompleted();
                    }
                    NotificationManager manager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
                    manager.cancel(268435456);
                    installNewVersion(getDownloadDir() + File.separator
                            + getUpdateFileName());
                    clearFlag(FLAG_DOWNLOADING);
                } else {
                    // The rejected file is removed so the reuse path in upgrade does not find it.
                    updateFile.delete();
                    handleDownloadFailed();
                }
            }
        } else {
            handleDownloadFailed();
        }
    }

    /**
     * Only drops the reference; no callbacks or flags change here.
     */
    @Override
    public void onCanceled(Downloader downloader) {
        mDownloader = null;
    }

    /**
     * In-process binder that lets clients register callbacks, read the last parsed or restored
     * version details, and start a check or a download. Adding a callback twice or removing an
     * unknown one throws IllegalStateException. getUpdateInfo returns the set object held in
     * mInfos.
     */
    public class VersionBinder extends Binder {
        public void addCallback(Callback callback) {
            if (!mCallbacks.add(callback)) {
                throw new IllegalStateException("Duplicated Adding");
            }
        }

        public void removeCallback(Callback callback) {
            if (!mCallbacks.remove(callback)) {
                throw new IllegalStateException("callback not found");
            }
        }

        public int getVersionCode() {
            return mVersionCode;
        }

        public String getVersion() {
            return mVersion;
        }

        public Set<String> getUpdateInfo() {
            return mInfos;
        }

        public void checkUpdate() {
            checkNewVersion();
        }

        public void updateToNewVersion() {
            upgrade();
        }
    }

}
