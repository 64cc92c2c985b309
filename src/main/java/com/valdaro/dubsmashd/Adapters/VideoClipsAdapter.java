/*
 * Shows video clips in a RecyclerView, with each card holding a preview image, a like count, a
 * star toggle and a play button. onBindViewHolder reads star and like state from static
 * collections on VideoClipsMainActivity, so those take precedence over what each VideoClipsObject
 * carries. Binding the last item asks the OnLoadMore listener for more clips, which the caller
 * then feeds in through addItems. Taps on play and star go to the single OnClickListener set by
 * the caller, if any.
 */
package com.valdaro.dubsmashd.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valdaro.dubsmashd.Activities.VideoClipsMainActivity;
import com.valdaro.dubsmashd.AppUtils.AsyncImageLoad;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.FontUtil;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoClipsObject;
import com.valdaro.dubsmashd.R;

import java.util.ArrayList;
import java.util.List;

public class VideoClipsAdapter extends RecyclerView.Adapter<VideoClipsAdapter.PreviewViewHolder> {
    private List<VideoClipsObject> videos;
    private OnClickListener onClickListener;
    private OnLoadMore onLoadMore;
    private Context mContext;
    /**
     * Basis for card sizing; each preview image is made half of this value on each side.
     */
    private Integer screenWidth;
    /**
     * Default font from FontUtil, applied to the like count on every bind.
     */
    private Typeface font;

    public VideoClipsAdapter(Context mContext, List<VideoClipsObject> videos, Integer screenWidth) {
        this.mContext = mContext;
        this.videos = videos;
        this.screenWidth = screenWidth;
        font = FontUtil.getFontDefault();
    }

    /**
     * Returns the backing list itself rather than a copy, or a new empty list when there is none,
     * so edits to the result change the adapter's data.
     */
    public ArrayList<VideoClipsObject> getItems() {
        return videos == null ? new ArrayList<VideoClipsObject>() : (ArrayList<VideoClipsObject>) videos;
    }

    @Override
    public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_videoclips, parent, false);
        return new PreviewViewHolder(itemView, mContext, screenWidth);
    }


    @Override
    public void onBindViewHolder(PreviewViewHolder holder, final int position) {

        /*
                * Load More Items
    */
        if (position >= getItemCount() - 1 && onLoadMore != null)
            onLoadMore.onLoad(getItemCount());


        // The load-more check above fires when the last position is bound and passes the current
        // size: with 20 clips, binding position 19 calls onLoad(20).
        final VideoClipsObject info = videos.get(position);

        holder.likesNumber.setTypeface(font);

        // Alternates card borders: red for even positions, cadet for odd positions.
        if (position % 2 == 0) {
            holder.frame.setBackgroundResource(R.drawable.border_red_rounded);
        } else {
            holder.frame.setBackgroundResource(R.drawable.border_cadet_rounded);
        }

        // Star state comes from the activity's static staredOnes set, keyed by clip id; a null set
        // shows every star unselected.
        if (VideoClipsMainActivity.staredOnes != null &&
                VideoClipsMainActivity.staredOnes.contains(info.getId())) {
            holder.star.setImageResource(R.drawable.star_selected);
        } else {
            holder.star.setImageResource(R.drawable.star_unselected);
        }

        // A clip with a non-empty image address loads through Glide; otherwise a placeholder
        // drawable is loaded by AsyncImageLoad through the app-wide bitmap cache.
        if (info.getImageAddress() != null && info.getImageAddress().length() > 0) {
            Glide.with(mContext)
                    .load(info.getImageAddress())
                    .into(holder.pic);
        } else {
            new AsyncImageLoad(
                    mContext,
                    DubShowApp.bitmapCache,
                    holder.pic,
                    CommonTasks.resIdToUri(R.drawable.empty_frame)
            ).execute();
        }

        // A count stored in the activity's likeNumbers map for this id is shown in place of the
        // clip's own star number.
        if (VideoClipsMainActivity.likeNumbers.containsKey(info.getId())) {
            holder.likesNumber.setText(VideoClipsMainActivity.likeNumbers.get(info.getId()));
        } else
            holder.likesNumber.setText(info.getStarNumber() + "");

        // The listeners capture this clip and position at bind time; with no listener set, taps do
        // nothing.
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClickPlay(info, position);
                }
            }
        });

        holder.star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClickStar(info);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return videos != null ? videos.size() : 0;
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one.
     */
    public void SetOnVideoClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }


    /*
      * Event to Load More Video Clips
      * */
    public interface OnLoadMore {
        /**
         * allSize is the item count at the moment the last row was bound.
         */
        void onLoad(Integer allSize);
    }


    public interface OnClickListener {
        void onClickPlay(VideoClipsObject video, Integer position);

        void onClickStar(VideoClipsObject video);
    }

    public void SetOnLoadMoreListener(OnLoadMore onLoadMore) {
        this.onLoadMore = onLoadMore;
    }

    /*
    * Add New Video Clips
    * */
    public void addItems(List<VideoClipsObject> items) {
        // Appends to the existing list, or creates one when the adapter was built with null, then
        // redraws every item.
        if (videos != null) {
            videos.addAll(items);
            notifyDataSetChanged();
        } else {
            videos = new ArrayList<VideoClipsObject>();
            videos.addAll(items);
            notifyDataSetChanged();
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Looks up a card's views once and makes the preview image square at half the screen width;
     * for example, 1080 gives 540 by 540.
     */
    public static class PreviewViewHolder extends RecyclerView.ViewHolder {
        protected TextView likesNumber;
        protected ImageView pic, play, star;
        protected RelativeLayout frame;

        public PreviewViewHolder(View v, Context mContext, Integer screenWidth) {
            super(v);

            likesNumber = (TextView) v.findViewById(R.id.tvNumber);
            pic = (ImageView) v.findViewById(R.id.ivPreviewPic);
            play = (ImageView) v.findViewById(R.id.ivPlayVideo);
            star = (ImageView) v.findViewById(R.id.ivStar);
            frame = (RelativeLayout) v.findViewById(R.id.rlMain);

            ViewGroup.LayoutParams imageParams = pic.getLayoutParams();
            imageParams.height = screenWidth / 2;
            imageParams.width = screenWidth / 2;
            pic.setLayoutParams(imageParams);
        }
    }
}
