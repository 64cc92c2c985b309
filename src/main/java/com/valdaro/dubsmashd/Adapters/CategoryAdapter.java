/*
 * Shows a list of CategoryInfo entries as square tiles, each with a title in the default font, a
 * title color taken from the entry and an icon loaded in the background. The list passed to the
 * constructor is kept by reference, so updateIcons and updateIcon write icon paths straight into
 * the caller's objects and then ask the view to rebind. A tile click hands its entry to the
 * listener set through SetOnVideoClickListener, if one is set.
 */
package com.valdaro.dubsmashd.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaro.dubsmashd.AppUtils.AsyncImageLoad;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.FontUtil;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.CategoryInfo;
import com.valdaro.dubsmashd.R;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for Category list
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.PreviewViewHolder> {

    /**
     * Held by reference, not copied; the update methods change its entries in place.
     */
    private List<CategoryInfo> categoryInfos;
    private Context mContext;
    private Integer screenWidth;
    private OnCategoryClickListener onCategoryClickListener;
    private Typeface font;


    /**
     * Interface for handling user clicks.
     */
    public interface OnCategoryClickListener {
        void onCategoryClick(CategoryInfo categoryInfo);
    }

    @Override
    public CategoryAdapter.PreviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_category, viewGroup, false);

        return new CategoryAdapter.PreviewViewHolder(itemView, mContext, screenWidth);
    }

    @Override
    public void onBindViewHolder(PreviewViewHolder previewViewHolder, final int i) {
        // The entry is captured in a final local so the click listener reports the item bound at
        // this position.
        final CategoryInfo info = categoryInfos.get(i);
        previewViewHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCategoryClickListener != null) {
                    onCategoryClickListener.onCategoryClick(info);
                }
            }
        });
        previewViewHolder.title.setText(info.getName());
        previewViewHolder.title.setTypeface(font);

        // Any exception from parsing the color string is printed and swallowed, so the title keeps
        // whatever color it already had.
        try {
            previewViewHolder.title.setTextColor(Color.parseColor(info.getColor()));
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (Exception nfe) {
            nfe.printStackTrace();
        }
        if (info.getUri() != null && info.getUri().length() > 0) {
            new AsyncImageLoad(mContext, DubShowApp.bitmapCache, previewViewHolder.icon, Uri.parse("file://" + info.getUri())).execute();
        } else {
            new AsyncImageLoad(mContext, DubShowApp.bitmapCache, previewViewHolder.icon,
                    CommonTasks.resIdToUri(R.drawable.music_blue)).execute();
        }

    }

    @Override
    public int getItemCount() {
        return categoryInfos != null ? categoryInfos.size() : 0;
    }

    /**
     * Replaces any earlier listener; passing null turns clicks into no-ops.
     */
    public void SetOnVideoClickListener(final OnCategoryClickListener onCategoryCLickListener) {
        this.onCategoryClickListener = onCategoryCLickListener;
    }

    /**
     * Constructor
     */
    public CategoryAdapter(Context mContext, List<CategoryInfo> categoryInfos, Integer screenWidth) {
        this.mContext = mContext;
        this.categoryInfos = categoryInfos;
        this.screenWidth = screenWidth;

        font = FontUtil.getFontDefault();
    }

    /**
     * Sets the uri of every entry whose name is a key of dataHMS to the mapped path, then
     * refreshes the whole list once, even when nothing matched.
     */
    public void updateIcons(HashMap<String, String> dataHMS) {
        CategoryInfo inf = new CategoryInfo();
        for (int i = 0; i < categoryInfos.size(); i++) {
            inf = categoryInfos.get(i);
            if (dataHMS.containsKey(inf.getName())) {
                categoryInfos.get(i).setUri(dataHMS.get(inf.getName()));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike updateIcons, stops at the first entry whose name matches a key, so at most one entry
     * changes, and refreshes only when one did.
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
     * Sizes each tile's root layout to a square one third of the screen width, using integer
     * division; for example 1080 gives 360 by 360.
     */
    public static class PreviewViewHolder extends RecyclerView.ViewHolder {
        protected ImageView icon;
        protected RelativeLayout item;
        protected TextView title;


        public PreviewViewHolder(View v, Context context, Integer screen_width) {
            super(v);

            icon = (ImageView) v.findViewById(R.id.ivCategoryIcon);
            item = (RelativeLayout) v.findViewById(R.id.rlItem);
            title = (TextView) v.findViewById(R.id.tvCategory);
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
