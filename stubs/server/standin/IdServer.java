// Stand-in for the camera maker's ID server at camera.example/productreg.php (a server that commands
// devices: not rebuilt, a plain stand-in). It hands out a signed session with its cookie, checks
// camera ids against the ones it knows, records committed user tokens, and reports a camera ready
// (GETSTATE) once the camera stand-in has been configured.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class IdServer implements HttpHandler {

    private static final int ERROR_INVALID_ID = 7;
    private static final int ERROR_AUTH_FAILED = 4;

    private final AtomicInteger mSerial = new AtomicInteger(1);
    private final Map<String, String> mSigns = Collections.synchronizedMap(new java.util.HashMap<String, String>());
    /** the camera ids the maker has made */
    public final Set<String> knownIds = Collections.synchronizedSet(new HashSet<String>());
    /** the cameras that have applied their settings */
    public final Set<String> readyIds = Collections.synchronizedSet(new HashSet<String>());
    /** the user tokens committed with UPDATETOKEN */
    public final Set<String> committedTokens = Collections.synchronizedSet(new HashSet<String>());

    public IdServer() {
        knownIds.add("CS200000000001");
        knownIds.add("CS200000000002");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = Cloud.parse(ex.getRequestURI().getRawQuery());
        String cmd = String.valueOf(q.get("cmd"));
        try {
            if (cmd.equals("GETSIGN")) {
                String session = "s" + mSerial.incrementAndGet();
                String sign = "sign" + mSerial.incrementAndGet();
                mSigns.put(session, sign);
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
                Cloud.json(ex, 200, new JSONObject().put("error_code", 0).put("sign", sign));
                return;
            }
            String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            String sign = mSigns.get(cookie.replace("PHPSESSID=", ""));
            if (sign == null || !Cloud.md5(sign + "acmecam").equals(q.get("sign"))) {
                reply(ex, ERROR_AUTH_FAILED, new JSONObject());
                return;
            }
            String id = q.get("deviceid");
            if (cmd.equals("VERIFICATIONID")) {
                reply(ex, knownIds.contains(id) ? 0 : ERROR_INVALID_ID, new JSONObject());
            } else if (cmd.equals("GETSTATE")) {
                reply(ex, knownIds.contains(id) ? 0 : ERROR_INVALID_ID,
                        new JSONObject().put("device_state", readyIds.contains(id) ? 1 : 0));
            } else if (cmd.equals("UPDATETOKEN")) {
                committedTokens.add(q.get("token"));
                reply(ex, 0, new JSONObject());
            } else {
                reply(ex, 5, new JSONObject());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int error, JSONObject body) throws IOException, JSONException {
        Cloud.json(ex, 200, body.put("error_code", error).put("error_msg", error == 0 ? "" : "error " + error));
    }
}
