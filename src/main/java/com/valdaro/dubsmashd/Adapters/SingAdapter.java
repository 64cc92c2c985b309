/*
 * Shows CategoryInfo entries as square tiles with a title, an alternating red or green background
 * and an icon loaded in the background, with a progress spinner while an entry has no icon path.
 * The list passed in is held by reference and changed in place: updateIcons and updateIcon fill in
 * icon paths by name, and processChanges compares the stored entries with a freshly parsed list
 * and either replaces them all or appends the new ones. Tile clicks go to the listener set through
 * SetOnItemClickListener.
 */
package com.valdaro.dubsmashd.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaro.dubsmashd.AppUtils.AsyncImageLoad;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.FontUtil;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.CategoryInfo;
import com.valdaro.dubsmashd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for Category list
 */
public class SingAdapter extends RecyclerView.Adapter<SingAdapter.PreviewViewHolder> {

    /**
     * The caller's list, not a copy; setJSON, processChanges and the icon updates all modify it in
     * place.
     */
    private List<CategoryInfo> categoryInfos;
    private Context mContext;
    private Integer screenWidth;
    private Typeface font;

    private OnItemClickListener onItemClickListener;


    /**
     * Interface for handling user clicks.
     */
    public interface OnItemClickListener {
        void onItemClick(CategoryInfo categoryInfo);
    }

    @Override
    public SingAdapter.PreviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_frames, viewGroup, false);

        return new SingAdapter.PreviewViewHolder(itemView, mContext, screenWidth);
    }

    @Override
    public void onBindViewHolder(PreviewViewHolder previewViewHolder, final int i) {
        // Captured as final so the click listener reports the entry bound at this position.
        final CategoryInfo info = categoryInfos.get(i);
        previewViewHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(info);
                }
            }
        });

        previewViewHolder.title.setText(info.getName());
        previewViewHolder.title.setTypeface(font);
        // Positions 0, 2, 4 get red and 1, 3, 5 get green; the color is set on every bind, so a
        // recycled tile never keeps its old one.
        if (i % 2 == 0) {
            previewViewHolder.item.setBackgroundColor(mContext.getResources().getColor(R.color.red));
        } else {
            previewViewHolder.item.setBackgroundColor(mContext.getResources().getColor(R.color.green));
        }

        // With an icon path the spinner is hidden and the file is loaded. Without one the spinner
        // stays visible until updateIcon or updateIcons supplies a path, and any image from an
        // earlier bind is replaced by the placeholder icon.
        if (info.getUri() != null && info.getUri().length() > 0) {
            previewViewHolder.progressBar.setVisibility(View.GONE);
            new AsyncImageLoad(mContext, DubShowApp.bitmapCache, previewViewHolder.icon, Uri.parse("file://" + info.getUri())).execute();
        } else {
            new AsyncImageLoad(mContext, DubShowApp.bitmapCache, previewViewHolder.icon,
                    CommonTasks.resIdToUri(R.drawable.music_blue)).execute();
            previewViewHolder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return categoryInfos != null ? categoryInfos.size() : 0;
    }

    /**
     * Replaces any earlier listener; with none set, taps do nothing.
     */
    public void SetOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Constructor
     */
    public SingAdapter(Context mContext, List<CategoryInfo> categoryInfos, Integer screenWidth) {
        this.mContext = mContext;
        this.categoryInfos = categoryInfos;
        this.screenWidth = screenWidth;

        font = FontUtil.getFontDefault();
    }

    /**
     * Sets the uri of each entry whose name is a key of dataHMS and refreshes the whole list after
     * every match, so three matches mean three refresh calls; with no match nothing is refreshed.
     */
    public void updateIcons(HashMap<String, String> dataHMS) {
        CategoryInfo inf = new CategoryInfo();
        for (int i = 0; i < categoryInfos.size(); i++) {
            inf = categoryInfos.get(i);
            if (dataHMS.containsKey(inf.getName())) {
                categoryInfos.get(i).setUri(dataHMS.get(inf.getName()));
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Changes only the first entry whose name is a key of dataHMS, refreshes once and stops;
     * synchronized so concurrent calls on this adapter run one at a time.
     */
    public synchronized void updateIcon(HashMap<String, String> dataHMS) {
        CategoryInfo inf = new CategoryInfo();
        for (int i = 0; i < categoryInfos.size(); i++) {
            inf = categoryInfos.get(i);
            if (dataHMS.containsKey(inf.getName())) {
                categoryInfos.get(i).setUri(dataHMS.get(inf.getName()));
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * hashMapNameLocation maps each name to its index in rootJSONArray. If any stored category's
     * name is missing from the map, or its id, name or uri differs from the entry at the mapped
     * index, the whole list is replaced. Otherwise entries whose names were not matched are
     * appended, e.g. stored [A, B] with map keys {A, B, C} appends C. Stored ids must be
     * non-null, because equals is called on them. An empty stored list appends every entry.
     */
    public void processChanges(List<CategoryInfo> rootJSONArray, HashMap<String, Integer> hashMapNameLocation) {
        boolean replace = false;

        // Collects the names of stored entries that matched their new entry on id, name and uri;
        // the append step skips these.
        ArrayList<String> nameFounds = new ArrayList<>();
        for (int i = 0; i < categoryInfos.size(); i++) {
            // if the storing categories' names doesn't exists in json
            if (!hashMapNameLocation.containsKey(categoryInfos.get(i).getName())) {
                replace = true;
                break;
            } else {
                // The map gives the index of the same-named entry in the new list; the first
                // mismatch on id, name or uri ends the scan with replace set.
                if (!categoryInfos.get(i).getId().equals(rootJSONArray.get(hashMapNameLocation.get(categoryInfos.get(i).getName())).getId())) {
                    replace = true;
                    break;
                }
                if (!categoryInfos.get(i).getName().equals(rootJSONArray.get(hashMapNameLocation.get(categoryInfos.get(i).getName())).getName())) {
                    replace = true;
                    break;
                }
                // TextUtils.equals treats two null uris as equal and tolerates a null on either
                // side.
                if (!TextUtils.equals(categoryInfos.get(i).getUri(), rootJSONArray.get(hashMapNameLocation.get(categoryInfos.get(i).getName())).getUri())) {
                    replace = true;
                    break;
                } else {
                    nameFounds.add(categoryInfos.get(i).getName());
                }
            }
        }

        if (replace) {
            setJSON(rootJSONArray);
            notifyDataSetChanged();

        } else {
            boolean mUpdate = false;
            ArrayList<String> keyArray = new ArrayList<>();
            // Keys come from a HashMap, so new entries are appended in the map's iteration order,
            // not in the new list's order.
            keyArray.addAll(hashMapNameLocation.keySet());
            for (int i = 0; i < keyArray.size(); i++) {
                if (!nameFounds.contains(keyArray.get(i))) {
                    categoryInfos.add(rootJSONArray.get(hashMapNameLocation.get(keyArray.get(i))));
                    mUpdate = true;
                }
            }
            // Refreshes only when something was appended, so an unchanged list triggers no rebind.
            if (mUpdate)
                notifyDataSetChanged();
        }
    }

    /**
     * Swaps the contents of the shared list without notifying the view; processChanges notifies
     * right after, other callers must do so themselves.
     */
    public void setJSON(List<CategoryInfo> rootJSONArray) {
        categoryInfos.clear();
        categoryInfos.addAll(rootJSONArray);
    }


    public static class PreviewViewHolder extends RecyclerView.ViewHolder {
        protected ImageView icon;
        protected RelativeLayout item;
        protected TextView title;
        protected ProgressBar progressBar;

        /**
         * Sizes each tile's root to a square one third of the screen width, using integer
         * division, e.g. 720 gives 240 by 240.
         */
        public PreviewViewHolder(View v, Context context, Integer screen_width) {
            super(v);

            icon = (ImageView) v.findViewById(R.id.ivSongBanner);
            item = (RelativeLayout) v.findViewById(R.id.rlRoot);
            title = (TextView) v.findViewById(R.id.tvSongBanner);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

            ViewGroup.LayoutParams imageParams = item.getLayoutParams();
            imageParams.height = screen_width / 3;
            imageParams.width = screen_width / 3;
            item.setLayoutParams(imageParams);

        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
