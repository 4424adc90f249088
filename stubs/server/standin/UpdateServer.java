// Stand-in for the app's update server, update.example:8088: it serves the version document that
// VersionService reads (/corsee/android/camera4baidu.xml) and the update archive that Downloader
// fetches. It listens on 127.0.0.1:8088, the port the code names, as a plain HTTP/1.1 server that
// writes a Content-Length header, as Downloader needs.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class UpdateServer implements Runnable {

    /** The newest version this server offers. */
    public volatile String version = "2.0.1";
    public volatile int versionCode = 21;
    /** The archive it serves for that version; null, and it answers 404. */
    public volatile byte[] archive = "PK\u0003\u0004 CorseeCam 2.0.1".getBytes();
    /** When set, the version document served as it is, instead of one made from the above. */
    public volatile String document;
    private final ServerSocket mSocket;
    private final Thread mThread;

    public UpdateServer() throws IOException {
        mSocket = new ServerSocket();
        mSocket.setReuseAddress(true);
        mSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8088));
        mThread = new Thread(this, "update-server");
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Returns once the accept loop has ended: until then a connection made after close() may
     * still be accepted, and answered, by an accept() that was already blocked.
     */
    public void stop() throws IOException, InterruptedException {
        mSocket.close();
        mThread.join();
    }

    public String archivePath() {
        return "/corsee/android/camera4baidu-" + version + ".apk";
    }

    /** The type and body for a path, or null when there is none. */
    private Object[] answer(String path) throws IOException {
        if (path.equals("/corsee/android/camera4baidu.xml")) {
            String xml = document != null ? document : "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Info>\n"
                    + "  <AppVersion version=\"" + version + "\" versionCode=\"" + versionCode + "\"\n"
                    + "              url=\"http://update.example:8088" + archivePath() + "\">\n"
                    + "    <item>Faster live video</item>\n    <item>Alert schedule per weekday</item>\n"
                    + "  </AppVersion>\n</Info>\n";
            return new Object[] {"text/xml", xml.getBytes("UTF-8")};
        } else if (path.equals(archivePath()) && archive != null) {
            return new Object[] {"application/vnd.android.package-archive", archive};
        }
        return null;
    }

    @Override
    public void run() {
        while (!mSocket.isClosed()) {
            try (Socket s = mSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                String[] request = String.valueOf(in.readLine()).split(" ");
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // headers are not needed
                }
                Object[] a = request.length > 1 ? answer(request[1]) : null;
                byte[] body = a == null ? "not found".getBytes() : (byte[]) a[1];
                OutputStream out = s.getOutputStream();
                out.write(((a == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\n"
                        + "Content-Type: " + (a == null ? "text/plain" : a[0]) + "\r\n"
                        + "Content-Length: " + body.length + "\r\n"
                        + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // a closed socket ends the loop
            }
        }
    }
}
