/*
 * Finds a given camera on the local network by UDP broadcast and, once it is found, builds its
 * live stream URL. Starting the request runs an AsyncTask that broadcasts a hashed form of the
 * device id's last five characters. The task waits for a reply carrying the matching hashed answer
 * and a nonce, and keeps the nonce and the reply's sender address. The task's outcome sets
 * isSuccess and is dispatched to the listener on the main thread.
 */
package com.nordatra.baiducam.itf;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocalDeviceDetectRequest extends ShortRequest {

    private static final int BUFFER_SIZE = 256;
    private static final int BROADCAST_PORT = 14010;
    private static final int DEFAULT_TIME_OUT = 2500;

    private String mDeviceId;
    private String mNonce;
    /**
     * Set from the first matching reply; null until then.
     */
    private InetAddress mDeviceIP;

    private boolean mIsSuccess;
    private int mTimeOutMS = DEFAULT_TIME_OUT;

    private LocalDeviceDetectRequest() {}

    /**
     * The id must have at least five characters, since both the probe and the expected reply use
     * its last five.
     */
    public static LocalDeviceDetectRequest instance(String deviceID) {
        LocalDeviceDetectRequest request = new LocalDeviceDetectRequest();
        request.mDeviceId = deviceID;
        return request;
    }

    /**
     * Meaningful only after a successful detection, since the address is null before that. The
     * path is the MD5 hex of a fixed prefix followed by the nonce the device sent.
     */
    public String generateLiveURL() {
        return "rtmp://"
                + mDeviceIP.getHostAddress() + "/" + md5("acmecam" + mNonce);
    }

    private static String md5(String str) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            //Should not happen!
            throw new RuntimeException(e);
        }

        digest.update(str.getBytes());

        // Uses the same byte-to-hex rule as the sign code: bytes are lifted into 0..255 and
        // zero-padded to two digits.
        StringBuffer sbuf = new StringBuffer();
        for (int i : digest.digest()) {
            if (i < 0) {
                i += 256;
            }
            if (i < 16) {
                sbuf.append("0");
            }
            sbuf.append(Integer.toHexString(i));
        }

        return sbuf.toString();
    }

    @Override
    public ShortRequest setTimeout(int ms) {
        mTimeOutMS = ms;
        return this;
    }

    @Override
    public boolean isSuccess() {
        return mIsSuccess;
    }

    @Override
    public int getError() {
        //No error codes are reported.
        return 0;
    }

    @Override
    public String getErrorMsg() {
        //No error messages are reported.
        return null;
    }

    /**
     * There is no reply body; callers read the outcome through isSuccess and generateLiveURL.
     */
    @Override
    public byte[] getData() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getDataLength() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void requestBegin() {
        // Reset so a restarted request reports failure until its new task succeeds.
        mIsSuccess = false;
        mLocalDetector = new LocalDetector();
        //Start detect task, first.
        mLocalDetector.execute((Void)null);
    }

    @Override
    protected void requestCancel() {
        if (mLocalDetector != null) {
            // cancel(false) does not interrupt the background loop, which keeps running until it
            // finds a reply or times out. AsyncTask skips onPostExecute for a cancelled task, so
            // no result is dispatched.
            mLocalDetector.cancel(false);
            mLocalDetector = null;
        }
    }

    private LocalDetector mLocalDetector;
    public class LocalDetector extends AsyncTask<Void, Void, Boolean> {

        private byte[] mBuffer = new byte[BUFFER_SIZE];

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            long beginTime = SystemClock.uptimeMillis();
            // E.g. an id ending in "12345" sends the MD5 of the fixed prefix followed by "12345".
            String s = "acmecam" + mDeviceId.substring(mDeviceId.length() - 5);
            s = md5(s);
            s = String.format("{\"deviceid\":\"%s\"}", s);

            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                // Each receive waits at most 1000 ms before the probe is broadcast again.
                socket.setSoTimeout(1000); //1s per receive.

                byte[] content;
                DatagramPacket packet;

                while (true) {
                    content = s.getBytes();
                    packet = new DatagramPacket(content, content.length);
                    // The target address can be set through a system property and otherwise is the
                    // limited broadcast address.
                    packet.setAddress(InetAddress.getByName(System.getProperty(
                            "com.nordatra.baiducam.broadcast_address", "255.255.255.255")));
                    packet.setPort(BROADCAST_PORT);
                    socket.send(packet);

                    // Replies longer than the 256-byte buffer are cut short, and their JSON then
                    // fails to parse.
                    packet = new DatagramPacket(mBuffer, mBuffer.length);
                    try {
                        socket.receive(packet);
                        JSONTokener jsonTokener = new JSONTokener(
                                new String(packet.getData(),
                                        0, packet.getLength()));
                        try {
                            JSONObject obj = (JSONObject) jsonTokener.nextValue();
                            if (obj != null) {
                                String value = obj.getString("DeviceID");
                                String expectV = "reply" + mDeviceId.substring(
                                        mDeviceId.length() - 5);
                                String md5Value = md5(expectV);
                                // Replies from other devices, or in another shape, are skipped and
                                // the loop keeps broadcasting.
                                if (md5Value.equals(value)) {
                                    mNonce = obj.getString("Nonce");
                                    mDeviceIP = packet.getAddress();

                                    result = true;
                                    break;
                                }
                            }
                        } catch (JSONException ignored) {}
                    } catch (InterruptedIOException ignored) {
                    }

                    // The deadline is checked only after a receive ends. With no replies each pass
                    // takes about 1000 ms, so the default 2500 ms gives about three broadcasts and
                    // stops near 3000 ms.
                    if (SystemClock.uptimeMillis() >= beginTime + mTimeOutMS) {
                        //Wait time out.
                        break;
                    }
                }
            } catch (IOException ignored) {
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the main thread; the listener learns the outcome through isSuccess.
            mIsSuccess = aBoolean;
            dispatchShortRequestResult();
        }
    }
}
