/*
 * Reports a banner event to the server with one request and only logs the outcome. The constructor
 * builds the full address from JSONParser.serverAddress, the banner id and an action such as
 * ACTION_VISITED or ACTION_CLICKED. doInBackground fetches the JSON reply and onPostExecute checks
 * it.
 */
package com.valdaro.dubsmashd.Tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.valdaro.dubsmashd.AppUtils.JSONParser;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerActionsTask extends AsyncTask<Void, Void, JSONObject> {

    private String BANNER_ACTION_ADDRESS = "";

    public static final String ACTION_VISITED = "visited";
    public static final String ACTION_CLICKED = "clicked";

    public BannerActionsTask(String id, String action) {
        // id and action are appended as given, e.g. id 7 with ACTION_CLICKED ends in
        // "BannerActions?banner_id=7&action=clicked".
        BANNER_ACTION_ADDRESS = JSONParser.serverAddress("http://203.0.113.10:9090/DubShow/") + "BannerActions?banner_id=" +id + "&action="+action;
    }

    @Override
    protected JSONObject doInBackground(Void... unused) {
        JSONParser parser = new JSONParser();
        JSONObject result = parser.getJSONFrom(BANNER_ACTION_ADDRESS);
        return  result;
    }

    @Override
    protected void onPostExecute(JSONObject userObject) {
        if(userObject != null)
            try {
                Log.e("Result Report:", "" + userObject.toString());
                // Only a reply whose "success" key is true counts as sent. A missing key, a false
                // value, a non-boolean value (which throws JSONException) or a null reply all log
                // "Not Sent".
                if(userObject.has("success") && userObject.getBoolean("success"))
                    Log.e("Banner Action","Sent");
                else
                    Log.e("Banner Action","Not Sent");
            } catch (JSONException e) {
                Log.e("Banner Action","Not Sent");
                e.printStackTrace();
            }
        else
            Log.e("Banner Action","Not Sent");
    }

}
