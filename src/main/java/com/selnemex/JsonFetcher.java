/*
 * Sends an empty POST to a URL with the Apache HTTP client and parses the reply as a JSON object.
 * The body is read line by line into one string, with each line ending in "\n". Any network or
 * read error returns null, and so does a body that is not a valid JSON object. The call blocks on
 * the network, so it runs off the main thread.
 */
package com.selnemex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonFetcher {

    static InputStream responseStream = null;
    static JSONObject jsonResult = null;
    static String responseText = "";

    public static JSONObject fetchJson(String url) {
        InputStream responseStream = null;
        JSONObject jsonResult = null;
        String responseText = "";
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // Only the stream is obtained here; reading happens below so that network errors and
            // read errors stay separate.
            responseStream = entity.getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // readLine strips line terminators; they are added back as "\n" below, so line breaks
            // inside string values survive.
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            responseStream.close();
            responseText = sb.toString();
        } catch (Exception ignored) {
            return null;
        } finally {
            // This also closes the stream when reading throws partway, which the close inside the
            // try would miss.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException closeIgnored) {
                }
            }
        }

        try {
            // A JSONException leaves jsonResult null, so malformed text, or a top-level array,
            // returns null just like a network failure.
            jsonResult = new JSONObject(responseText);
        } catch (JSONException ignored) {
        }

        return jsonResult;
    }
}
