/*
 * Supplies rows of sound entries to a list view, where each row is a SoundDetailHolder. getView
 * builds a holder once per new view and rebinds it for every position, passing it the three string
 * maps, the internet flag, the colour list and wo. The adapter keeps the same ArrayList it hands
 * to ArrayAdapter, so its list edits also change what the base class sees. Holder actions go out
 * through the callback given at construction, and a holder can ask the adapter to redraw every
 * row.
 */
package com.valdaro.dubsmashd.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdaro.dubsmashd.Adapters.Holder.SoundDetailHolder;
import com.valdaro.dubsmashd.MPManager.MyMPManager;
import com.valdaro.dubsmashd.Objects.SoundInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TempSoundAdapter extends ArrayAdapter<SoundInfo> {
    private Context mContext;
    private int mResource;
    /**
     * Same list object that is given to super, so edits made here and in the base class stay in
     * step.
     */
    private ArrayList<SoundInfo> data;
    boolean isFromInternet = false;
    private AdapterInteractCallBack adapterDialogCallBack;
    /**
     * These maps are passed unchanged to every populateFrom call; replacing them takes effect the
     * next time rows are bound.
     */
    HashMap<String, String> startInfo;
    HashMap<String, String> sInfo;
    HashMap<String, String> urlInfo;

    ArrayList<String> mColors;
    String wo = "";

    public TempSoundAdapter(Context mContext, int mResource, ArrayList<SoundInfo> data
            , boolean isFromInternet, AdapterInteractCallBack adapterDialogCallBack
            , HashMap<String, String> sInfo, HashMap<String, String> urlInfo,
                            HashMap<String, String> startInfo, ArrayList<String> mColors
            , String wo) {
        super(mContext, mResource, data);
        this.mContext = mContext;
        this.mResource = mResource;
        this.data = data;
        this.isFromInternet = isFromInternet;
        this.adapterDialogCallBack = adapterDialogCallBack;
        this.startInfo = startInfo;
        this.sInfo = sInfo;
        this.urlInfo = urlInfo;
        this.mColors = mColors;
        this.wo = wo;

    }

    /**
     * Refills the list in place rather than swapping the reference, which keeps the base class on
     * the same list; it does not notify, so rows change only after notifyDataSetChanged runs.
     */
    public void setData(ArrayList<SoundInfo> mdata) {
        data.clear();
        data.addAll(mdata);
    }

    public void setData(HashMap<String, String> sInfo, HashMap<String, String> urlInfo, HashMap<String, String> startInfo) {
        this.sInfo = sInfo;
        this.urlInfo = urlInfo;
        this.startInfo = startInfo;
    }

    public void setSINFO(HashMap<String, String> sInfo) {
        this.sInfo = sInfo;
    }

    public void setURLINFO(HashMap<String, String> urlInfo) {
        this.urlInfo = urlInfo;
    }

    public void setSTARINFO(HashMap<String, String> starInfo) {
        this.startInfo = starInfo;
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException; otherwise the list redraws at
     * once.
     */
    public void removeData(int p) {
        data.remove(p);
        notifyDataSetChanged();
    }

    public void updateColors(ArrayList<String> mColors) {
        this.mColors = mColors;
    }

    /**
     * Merges fresh entries into the list by name, where locations maps a name to its index in
     * infos. Each row whose name is found takes category, id, likes, name and star from its match
     * and keeps its place. Every entry of infos not yet seen is then appended, once per name.
     * Example: data [A, B], infos [B2, C], locations {B:0, C:1}: A is kept, B takes B2's fields, C
     * is appended, giving [A, B, C].
     */
    public void processChanges(List<SoundInfo> infos, HashMap<String, Integer> locations) {
        SoundInfo inf = new SoundInfo();

        SoundInfo n = new SoundInfo();
        ArrayList<String> usedNames = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            inf = data.get(i);
            if (locations.containsKey(inf.getName())) {
                n = infos.get(locations.get(inf.getName()));


                data.get(i).setCategory(n.getCategory());
                data.get(i).setId(n.getId());
                data.get(i).setLikes(n.getLikes());
                data.get(i).setName(n.getName());
                data.get(i).setStar(n.getStar());

                // Records the row's name after the copy, so the second loop skips the entry that
                // updated it.
                usedNames.add(inf.getName());
            }
        }
        inf = new SoundInfo();
        n = new SoundInfo();
        for (int i = 0; i < infos.size(); i++) {
            n = infos.get(i);
            if (!usedNames.contains(n.getName())) {
                data.add(n);
                usedNames.add(n.getName());
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public SoundInfo getItem(int position) {
        return data.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Returns the position as the id, so ids shift when rows are removed or merged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        /* create a new view of my layout and inflate it in the row */
        /* responsible for how the row appears */
        if (convertView == null) {
            // A fresh row: inflate it and build its holder once; the holder is stored as the
            // view's tag so recycled rows skip this work.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResource, parent, false);

            SoundDetailHolder viewHolder =
                    new SoundDetailHolder(convertView, mContext, mColors, wo,
                            new AdapterInteractCallBack() {
                                @Override
                                public void onAction(Bundle bnd, SoundInfo info) {
                                    // Passes holder actions straight through to the adapter's own
                                    // callback.
                                    adapterDialogCallBack.onAction(bnd, info);
                                }
                            }, new AdapterCallBack() {
                        @Override
                        public void onAction() {
                            // Called from the holder to redraw every row; the log records
                            // MyMPManager.playingPosition at that moment.
                            Log.e("TempSoundAdapter", "NotifyDataSetChanged" + MyMPManager.playingPosition);
                            notifyDataSetChanged();
                        }
                    });
            SoundInfo sound_info = getItem(position);
            viewHolder.populateFrom(sound_info, position, isFromInternet, sInfo, urlInfo, startInfo);


            convertView.setTag(viewHolder);
        } else {
            // Recycled row: reuse the holder kept in the tag and bind this position's data to it.
            SoundDetailHolder viewHolder = (SoundDetailHolder) convertView.getTag();
            SoundInfo sound_info = getItem(position);
            viewHolder.populateFrom(sound_info, position, isFromInternet, sInfo, urlInfo, startInfo);
        }

        return convertView;

    }
}
