// Stand-in for the Baidu PCS SDK's response types (the SDK can't be had here): only the members
// the app reads.
package com.baidu.pcs;

import java.util.List;

public class BaiduPCSActionInfo {

    public static class PCSSimplefiedResponse {
        public int errorCode;
        public String message;
    }

    public static class PCSCommonFileInfo {
        public String path;
    }

    public static class PCSFileInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
    }

    public static class PCSFileFromToResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
    }

    public static class PCSListInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        /** null when the reply carried no list */
        public List<PCSCommonFileInfo> list;
    }
}
