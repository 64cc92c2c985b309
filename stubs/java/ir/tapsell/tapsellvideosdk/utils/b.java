// Stand-in for the Tapsell video ad SDK's user-info store utils.b (ir.tapsell.tapsellvideosdk.utils):
// keeps the last ad type and the done suggestions (none yet) that go with each request.
package ir.tapsell.tapsellvideosdk.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class b {

    private static b instance;

    private String doneSuggestions = "";
    private Integer type;

    public static synchronized b a(Context context) {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    public synchronized Map f() {
        Map<String, Object> map = new HashMap<>();
        map.put("doneSuggestions", doneSuggestions);
        if (type != null) {
            map.put("type", type);
        }
        return map;
    }

    public synchronized void b(Integer type) {
        this.type = type;
    }

    public synchronized void b(String doneSuggestions) {
        this.doneSuggestions = doneSuggestions;
    }
}
