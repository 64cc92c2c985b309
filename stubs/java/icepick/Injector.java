// Stand-in for Icepick's Injector (icepick): the base of the generated <Class>$$Icepick helpers
// (Injector.Object) and the Bundle access they use (Injector.Helper), keys prefixed per class.
package icepick;

import android.os.Bundle;

import java.util.Map;

public class Injector {

    public static class Helper {
        private final String baseKey;

        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
        }

        public boolean getBoolean(Bundle state, String key) {
            return state.getBoolean(baseKey + key);
        }

        public void putBoolean(Bundle state, String key, boolean value) {
            state.putBoolean(baseKey + key, value);
        }
    }

    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }
}
