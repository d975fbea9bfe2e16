/* Stand-in for xUtils 2, which no registry here serves: only the members the app calls. */
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod {
        /**
         * Only GET and POST, unlike the fuller xUtils 2 list.
         */
        GET, POST
    }
}
