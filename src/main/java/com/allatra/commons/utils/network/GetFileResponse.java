/*
 * Holds one HTTP file response for the download tasks: status code, the open body stream, the
 * request's pojo, the advertised length and the headers. The writers read the stream and close it.
 */
package com.allatra.commons.utils.network;

import com.allatra.commons.bridge.pojo.GetFilePojo;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class GetFileResponse {
    public int responseCode;
    public InputStream is;
    public GetFilePojo pojo;
    public long contentLength;
    public Map<String, List<String>> headers;

    public GetFileResponse() {

    }

    public GetFileResponse(GetFilePojo pojo, int responseCode, InputStream is, long contentLength, Map<String, List<String>> headers) {
        this.pojo = pojo;
        this.responseCode = responseCode;
        this.is = is;
        this.contentLength = contentLength;
        this.headers = headers;
    }
}
