// Stand-in for the Baidu PCS SDK's client (the SDK can't be had here): the called members only,
// each one blocking HTTP call to the PCS file API (https://pcs.baidu.com/rest/2.0/pcs/file).
package com.baidu.pcs;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BaiduPCSClient {

    private static final String FILE_API = "https://pcs.baidu.com/rest/2.0/pcs/file";

    private String mAccessToken;

    public BaiduPCSClient() {
    }

    public BaiduPCSClient(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public PCSListInfoResponse list(String path, String by, String order) {
        PCSListInfoResponse r = new PCSListInfoResponse();
        JSONObject o = call("list", "&path=" + enc(path) + "&by=" + enc(by) + "&order=" + enc(order), null, r.status);
        fillList(o, r);
        return r;
    }

    public PCSListInfoResponse search(String path, String keyword, boolean recursive) {
        PCSListInfoResponse r = new PCSListInfoResponse();
        JSONObject o = call("search", "&path=" + enc(path) + "&wd=" + enc(keyword) + "&re=" + (recursive ? 1 : 0), null, r.status);
        fillList(o, r);
        return r;
    }

    public PCSFileInfoResponse makeDir(String path) {
        PCSFileInfoResponse r = new PCSFileInfoResponse();
        call("mkdir", "&path=" + enc(path), null, r.status);
        return r;
    }

    public PCSFileFromToResponse copy(String from, String to) {
        PCSFileFromToResponse r = new PCSFileFromToResponse();
        call("copy", "&from=" + enc(from) + "&to=" + enc(to), null, r.status);
        return r;
    }

    public PCSFileInfoResponse uploadFile(String localPath, String remotePath) {
        PCSFileInfoResponse r = new PCSFileInfoResponse();
        byte[] data;
        try {
            data = read(new FileInputStream(new File(localPath)));
        } catch (Exception e) {
            r.status.errorCode = -1;
            r.status.message = e.toString();
            return r;
        }
        call("upload", "&path=" + enc(remotePath) + "&ondup=overwrite", data, r.status);
        return r;
    }

    public PCSSimplefiedResponse deleteFile(String remotePath) {
        PCSSimplefiedResponse s = new PCSSimplefiedResponse();
        call("delete", "&path=" + enc(remotePath), null, s);
        return s;
    }

    private JSONObject call(String method, String query, byte[] body, PCSSimplefiedResponse status) {
        try {
            URL url = new URL(FILE_API + "?method=" + method + "&access_token=" + enc(mAccessToken) + query);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            if (body != null) {
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            JSONObject o = new JSONObject(new String(read(in), "UTF-8"));
            status.errorCode = o.optInt("error_code", 0);
            status.message = o.optString("error_msg", code < 400 ? "OK" : "HTTP " + code);
            return status.errorCode == 0 ? o : null;
        } catch (Exception e) {
            status.errorCode = -1;
            status.message = e.toString();
            return null;
        }
    }

    private static void fillList(JSONObject o, PCSListInfoResponse r) {
        JSONArray a = o == null ? null : o.optJSONArray("list");
        if (a != null) {
            r.list = new ArrayList<PCSCommonFileInfo>();
        }
        for (int i = 0; a != null && i < a.length(); i++) {
            PCSCommonFileInfo f = new PCSCommonFileInfo();
            f.path = a.optJSONObject(i).optString("path");
            r.list.add(f);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        if (in != null) in.close();
        return out.toByteArray();
    }
}
