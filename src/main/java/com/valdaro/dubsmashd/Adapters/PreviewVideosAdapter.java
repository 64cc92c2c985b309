/*
 * Shows video clips as square thumbnails loaded with Glide, each framed by a border drawable that
 * cycles through five styles by position. The clip list is kept by reference and exposed through
 * getItems, so callers that change it share the same list the adapter binds from. A tap on a
 * thumbnail reports the clip and its bound position to the listener set through
 * SetOnVideoClickListener.
 */
package com.valdaro.dubsmashd.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.Objects.VideoClipsObject;
import com.valdaro.dubsmashd.R;

import java.util.List;

public class PreviewVideosAdapter extends RecyclerView.Adapter<PreviewVideosAdapter.PreviewViewHolder> {

    /**
     * The caller's list, not a copy; getItems returns this same reference.
     */
    private List<VideoClipsObject> videos;
    private Context mContext;
    private Integer screenHeight;
    private OnVideoClickListener OnVideoClickListener;


    /**
     * Replaces any earlier listener; with none set, taps do nothing.
     */
    public void SetOnVideoClickListener(final OnVideoClickListener OnVideoClickListener) {
        this.OnVideoClickListener = OnVideoClickListener;
    }

    /**
     * Constructor
     */
    public PreviewVideosAdapter(Context mContext, List<VideoClipsObject> clips, Integer screen_height) {
        this.mContext = mContext;
        this.videos = clips;
        this.screenHeight = screen_height;
    }

    public List<VideoClipsObject> getItems() {
        return videos;
    }

    @Override
    public PreviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_video_preview, viewGroup, false);

        return new PreviewViewHolder(itemView, mContext, screenHeight);
    }

    @Override
    public void onBindViewHolder(PreviewViewHolder previewViewHolder, final int i) {
        // The clip is captured here so the click listener reports this bind's clip along with the
        // position i it was bound at.
        final VideoClipsObject clipsObject = videos.get(i);

        // Without an image address the view shows the empty frame, not an earlier image.
        if(clipsObject.getImageAddress() != null && clipsObject.getImageAddress().length() > 0) {
            Glide.with(mContext)
                    .load(clipsObject.getImageAddress())
                    .into(previewViewHolder.vPic);
        } else {
            // The cast to String picks Glide's String overload of load for the null model.
            Glide.with(mContext)
                    .load((String) null)
                    .placeholder(R.drawable.empty_frame)
                    .into(previewViewHolder.vPic);
        }

        previewViewHolder.vPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OnVideoClickListener != null) {
                    // The index passed is the position at bind time, boxed to Integer.
                    OnVideoClickListener.onVideoClick(clipsObject, i);
                }
            }
        });

        // The border colour repeats every five rows, matching i % 5, for every position.
        switch (i % 5) {
            case 0:
                previewViewHolder.item.setBackgroundResource(R.drawable.border_cadet_rounded);
                break;
            case 1:
                previewViewHolder.item.setBackgroundResource(R.drawable.border_blue_rounded);
                break;
            case 2:
                previewViewHolder.item.setBackgroundResource(R.drawable.border_yellow_rounded);
                break;
            case 3:
                previewViewHolder.item.setBackgroundResource(R.drawable.border_red_rounded);
                break;
            case 4:
                previewViewHolder.item.setBackgroundResource(R.drawable.border_base_rounded);
                break;
            case 5:
                previewViewHolder.item.setBackgroundResource(R.drawable.border_cadet_rounded);
                break;
            case 6:
                previewViewHolder.item.setBackgroundResource(R.drawable.border_blue_rounded);
                break;
            case 7:
                previewViewHolder.item.setBackgroundResource(R.drawable.border_yellow_rounded);
                break;
            case 8:
                previewViewHolder.item.setBackgroundResource(R.drawable.border_red_rounded);
                break;
            case 9:
                previewViewHolder.item.setBackgroundResource(R.drawable.border_base_rounded);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return (videos != null) ? videos.size() : 0;
    }

    /**
     * Sizes the thumbnail image, not the frame around it, to a square of one fifth of the screen
     * height minus twice a 5 dp margin; e.g. a 1920 px height with a 10 px margin gives 384 - 20 =
     * 364 px.
     */
    public static class PreviewViewHolder extends RecyclerView.ViewHolder {
        protected ImageView vPic;
        protected RelativeLayout item;

        public PreviewViewHolder(View v, Context context, Integer screen_height) {
            super(v);

            vPic = (ImageView) v.findViewById(R.id.ivPreviewPic);

            item = (RelativeLayout) v.findViewById(R.id.rlImage);


            Float mMargins = CommonTasks.convertDpToPixel(5, context);
            ViewGroup.LayoutParams imageParams = vPic.getLayoutParams();
            imageParams.height = screen_height / 5 - mMargins.intValue() * 2;
            imageParams.width = screen_height / 5 - mMargins.intValue() * 2;
            vPic.setLayoutParams(imageParams);

        }
    }

    /**
     * Receives the tapped clip and the adapter position it was bound at.
     */
    public interface OnVideoClickListener {
        void onVideoClick(VideoClipsObject videoClipsObject, Integer index);
    }
}
