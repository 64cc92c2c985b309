/*
 * Reads an app asset into a String, decoding UTF-8 once after all bytes are collected.
 */
package com.valdaro.voicechanger.voicechanger.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    /**
     * Reads a whole asset as UTF-8 text. Returns null if the asset cannot be read.
     */
    public static String readStringFromAssets(Context ctx, String fileName) {
        InputStream in = null;
        try {
            in = ctx.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding at the end keeps a multibyte character split across two 4096-byte reads
            // intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // in is null when opening failed; close errors are only printed, so a result already
            // computed is still returned.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
