// Stand-in for cameras on the phone's LAN (devices: not rebuilt, a plain stand-in). It answers, on
// UDP 127.0.0.1:14010, the detection probe of LocalDeviceDetectRequest for the cameras it holds
// (DeviceID and Nonce), and the discovery probe of LocalItf with each camera's id. Its HTTP setup
// pages (/Baidu/BaiduMediaServer/setup.php and /Baidu/Ethenet/setup.php, at 127.0.0.1, the address
// the phone reaches it by) record the documents they are sent and mark the camera configured with
// the ID server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LanCamera implements HttpHandler, Runnable {

    /** device id -> nonce of the cameras that answer on the LAN */
    public final Map<String, String> cams = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** the setup documents received, "path body", in order */
    public final List<String> setups = Collections.synchronizedList(new ArrayList<String>());
    private final IdServer mIdServer;
    private final DatagramSocket mSocket;

    public LanCamera(Cloud cloud) throws SocketException {
        mIdServer = cloud.idServer;
        mSocket = new DatagramSocket(null);
        mSocket.setReuseAddress(true);
        mSocket.bind(new InetSocketAddress("127.0.0.1", 14010));
        cloud.addHost("127.0.0.1", this);
        Thread t = new Thread(this, "lan-camera");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        mSocket.close();
    }

    /** The live URL the app makes from this camera's reply. */
    public String liveUrl(String deviceId) {
        return "rtmp://127.0.0.1/" + Cloud.md5("acmecam" + cams.get(deviceId));
    }

    @Override
    public void run() {
        byte[] buf = new byte[512];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                mSocket.receive(packet);
                JSONObject probe = new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                List<String> ids;
                synchronized (cams) {
                    ids = new ArrayList<String>(cams.keySet());
                }
                for (String id : ids) {
                    String last5 = id.substring(id.length() - 5);
                    JSONObject reply = null;
                    if (probe.has("discovery")) {
                        reply = new JSONObject().put("deviceid", id);
                    } else if (Cloud.md5("acmecam" + last5).equals(probe.optString("deviceid"))) {
                        reply = new JSONObject().put("DeviceID", Cloud.md5("reply" + last5)).put("Nonce", cams.get(id));
                    }
                    if (reply != null) {
                        byte[] data = reply.toString().getBytes("UTF-8");
                        mSocket.send(new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort()));
                    }
                }
            } catch (IOException | JSONException e) {
                // a closed socket ends the loop; a probe that is not JSON is not for a camera
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(Cloud.read(ex.getRequestBody()), "UTF-8");
        try {
            if (!"POST".equals(ex.getRequestMethod())
                    || !(path.equals("/Baidu/BaiduMediaServer/setup.php") || path.equals("/Baidu/Ethenet/setup.php"))) {
                Cloud.send(ex, 404, "text/plain", "not found".getBytes());
                return;
            }
            setups.add(path + " " + body);
            int i = body.indexOf("<deviceID type=\"xs:string\" >");
            if (i >= 0) {
                mIdServer.readyIds.add(body.substring(i + 28, body.indexOf("</deviceID>")));
            }
            Cloud.send(ex, 200, "text/plain", "OK".getBytes());
        } finally {
            ex.close();
        }
    }
}
