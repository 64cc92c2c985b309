/*
 * Fetches the latest video list from the server and turns it into VideoClipsObject entries for a
 * callback. doInBackground requests params[0] + GET_NEW + params[1] as a JSON array.
 * onPostExecute, on the main thread, parses the entries and filters them by the stored videoMode.
 * Once VIDEO_TO_DISPLAY_COUNT entries match, it copies them in reverse order into the result list
 * and saves their JSON with CommonTasks.setVideoHistoryToSD. A null or empty reply gives the
 * callback an empty list, and the prepare callback runs before the request.
 */
package com.valdaro.dubsmashd.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoClipsObject;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNewVideosTask  extends AsyncTask<String, Void, Void> {

    public interface Response {
        void processFinish(ArrayList<VideoClipsObject> output);
    }

    public Response deligatePost = null;

    public interface Prepare {
        void processPrepare();
    }

    public Prepare deligatePrepare = null;

    final String GET_NEW = "GetLatestInstaVideos?request_number=";
    JSONArray jsonArray = null;
    private ArrayList<VideoClipsObject> videos;
    /**
     * Number of matches needed before anything is handed on; a reply with fewer matches yields an
     * empty list.
     */
    public static final Integer VIDEO_TO_DISPLAY_COUNT = 10;

    public GetNewVideosTask(Prepare deligatePrepare, Response deligatePost) {
        this.deligatePost = deligatePost;
        this.deligatePrepare = deligatePrepare;
    }

    @Override
    protected Void doInBackground(String... params) {
        JSONParser jsonparser = new JSONParser();
        // params[0] is the server base and params[1] the request number, e.g. request number "3"
        // ends the URL in "GetLatestInstaVideos?request_number=3".
        jsonArray = jsonparser.getJSONFromUrl(params[0] + GET_NEW + params[1]);
        return null;
    }

    @Override
    protected void onPreExecute() {
        deligatePrepare.processPrepare();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Null covers a failed request; both null and empty replies hand an empty, non-null list
        // to the callback.
        if (jsonArray == null) {
            videos = new ArrayList<>();
            deligatePost.processFinish(videos);
        } else if (jsonArray.length() == 0) {
            videos = new ArrayList<>();
            deligatePost.processFinish(videos);
        } else {
            videos = new ArrayList<>();
            // Matches go into videosTemp and jsonArrayForSDTemp at the same index j, so the two
            // stay aligned for the reverse copy below.
            ArrayList<VideoClipsObject> videosTemp = new ArrayList<>();
            // videoMode 2 keeps every type. Any other value keeps only entries of that type.
            Integer videoMode = DubShowApp.getAppContext().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE).getInt("videoMode", 2);
            JSONArray jsonArrayForSD = new JSONArray();
            JSONArray jsonArrayForSDTemp = new JSONArray();
            // Entries are read until VIDEO_TO_DISPLAY_COUNT match or the reply ends.
            if (jsonArray.length() > 0) {
                Integer j = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // A missing or mistyped field throws JSONException before the entry is
                        // added, so the whole entry is skipped and j does not advance.
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        VideoClipsObject info = new VideoClipsObject();

                        info.setId(jsonObject.getString("id"));

                        //For Indexing the videos
                        Log.e("videoTrack,Online", "i:" + i + ", id:"+info.getId());

                        info.setImageAddress(jsonObject.getString("image"));
                        info.setVideoAddress(jsonObject.getString("video"));
                        info.setStarNumber(jsonObject.getInt("like_count"));
                        info.setDate(jsonObject.getString("date"));
                        info.setLink(jsonObject.getString("link"));
                        info.setText(jsonObject.getString("text"));
                        info.setType(jsonObject.getInt("type"));

                        //For show all we needn't check the mode
                        if (videoMode == 2) {
                            videosTemp.add(j, info);
                            jsonArrayForSDTemp.put(j, jsonObject);

                            j++;
                        } else {
                            if (videoMode == info.getType()) {
                                videosTemp.add(j, info);
                                jsonArrayForSDTemp.put(j, jsonObject);

                                j++;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Checked after every entry, skipped ones included. When the tenth match
                    // arrives, the temp lists are copied from index 9 down to 0, so matches A to J
                    // come out as J to A. If the reply ends with j below 10, this block never runs
                    // and videos stays empty.
                    if (j == VIDEO_TO_DISPLAY_COUNT) {
                        for (int ai = VIDEO_TO_DISPLAY_COUNT - 1; ai >= 0; ai--) {
                            videos.add(videosTemp.get(ai));
                            try {
                                jsonArrayForSD.put(jsonArrayForSDTemp.getJSONObject(ai));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            // The ten reversed entries are written as one JSON array string; a
                            // failure here is only printed and the list is still delivered.
                            CommonTasks.setVideoHistoryToSD(jsonArrayForSD.toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e("videoTrack", "j:" + j + ",vtd:" + VIDEO_TO_DISPLAY_COUNT);
                        break;
                    }
                }
                // Reached whether or not ten matches were found, so the callback gets either the
                // ten reversed entries or an empty list.
                deligatePost.processFinish(videos);
                return;
            }
        }
    }

}
