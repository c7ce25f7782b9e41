/*
 * Plain holder for a request's path, method, headers, query, body and body type, with getters for
 * headers, body and path.
 */
package info.it.dgo.net;

import java.util.Map;

public class NetReq {
    String path = "/";
    int method;
    Map<String, String> headers;
    String query;
    String data;
    int dataType;

    public Map<String, String> headers() {
        return this.headers;
    }

    public String data() {
        return data;
    }

    public String getPath() {
        return path;
    }
}
