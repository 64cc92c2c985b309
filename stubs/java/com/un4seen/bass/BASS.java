// Stand-in for the BASS audio library's Java binding (com.un4seen.bass, native, not served): keeps
// the init/free state of the output device and the loaded plugins, with no native code.
package com.un4seen.bass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BASS {

    private static boolean initialized;
    private static final List<String> plugins = new ArrayList<>();

    /** False when the device is already initialised, as in BASS. */
    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        if (initialized) {
            return false;
        }
        initialized = true;
        return true;
    }

    public static synchronized boolean BASS_Free() {
        if (!initialized) {
            return false;
        }
        initialized = false;
        return true;
    }

    /** A handle (1-based) for an existing plugin file, 0 when it can't be loaded. */
    public static synchronized int BASS_PluginLoad(String file, int flags) {
        if (file == null || !new File(file).isFile()) {
            return 0;
        }
        int index = plugins.indexOf(file);
        if (index < 0) {
            plugins.add(file);
            index = plugins.size() - 1;
        }
        return index + 1;
    }

    /** Handle 0 frees every plugin. */
    public static synchronized boolean BASS_PluginFree(int handle) {
        if (handle == 0) {
            plugins.clear();
            return true;
        }
        if (handle < 1 || handle > plugins.size() || plugins.get(handle - 1) == null) {
            return false;
        }
        plugins.set(handle - 1, null);
        return true;
    }
}
