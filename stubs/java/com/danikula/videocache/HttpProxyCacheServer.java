// Stand-in for AndroidVideoCache's HttpProxyCacheServer (com.danikula.videocache): no cache, the
// proxy URL is the original URL, so the video streams straight from its server.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {

    public HttpProxyCacheServer(Context context) {
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
