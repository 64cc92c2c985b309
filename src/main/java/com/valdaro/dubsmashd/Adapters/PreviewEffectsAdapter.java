/*
 * Shows effects as fixed-size icon tiles and reports a tapped effect to an OnEffectListener. The
 * constructor copies the given entries into its own list in reverse order, and each bind casts its
 * entry to EffectObject, looks up the drawable named by the effect's icon and wires both the tile
 * and its image to the same share callback.
 */
package com.valdaro.dubsmashd.Adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.R;
import com.valdaro.voicechanger.voicechanger.object.EffectObject;

import java.util.ArrayList;

public class PreviewEffectsAdapter extends RecyclerView.Adapter<PreviewEffectsAdapter.PreviewViewHolder> {

    /**
     * Entries appear in reverse of the constructor input, e.g. [a, b, c] is stored as [c, b, a];
     * every entry must be an EffectObject for binding to succeed.
     */
    public ArrayList<Object> mListObjects;
    Context mContext;
    private OnEffectListener OnEffectListener;

    public PreviewEffectsAdapter(Activity context, ArrayList<? extends Object> entries) {
        this.mContext = context;

        this.mListObjects = new ArrayList<>();
        int len = entries.size();
        for (int i = len - 1; i >= 0; i--) {
            mListObjects.add(entries.get(i));
        }
    }

    @Override
    public PreviewEffectsAdapter.PreviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_effects_just_icons, viewGroup, false);

        return new PreviewEffectsAdapter.PreviewViewHolder(itemView, mContext);
    }

    @Override
    public void onBindViewHolder(PreviewEffectsAdapter.PreviewViewHolder previewViewHolder, int position) {
        // The cast throws ClassCastException for any entry that is not an EffectObject.
        final EffectObject effectObject = (EffectObject) mListObjects.get(position);
        previewViewHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OnEffectListener != null) {
                    OnEffectListener.onShareEffect(effectObject);
                }
            }
        });

        // The image gets its own listener too, so a tap on it reaches onShareEffect even if the
        // image consumes the click.
        previewViewHolder.vPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OnEffectListener != null) {
                    OnEffectListener.onShareEffect(effectObject);
                }
            }
        });

        // The icon string is a drawable resource name, resolved against this app's package on each
        // bind.
        int resID = mContext.getResources().getIdentifier(effectObject.getIcon(), "drawable", mContext.getPackageName());
        previewViewHolder.vPic.setImageResource(resID);


    }

    @Override
    public int getItemCount() {
        return (mListObjects != null) ? mListObjects.size() : 0;
    }

    public void setOnEffectListener(OnEffectListener onListItemListener) {
        this.OnEffectListener = onListItemListener;
    }

    public interface OnEffectListener {
        void onPlayEffect(EffectObject effectObject);
        void onShareEffect(EffectObject effectObject);
    }

    public static class PreviewViewHolder extends RecyclerView.ViewHolder {
        protected ImageView vPic;
        protected RelativeLayout item;

        public PreviewViewHolder(View v, Context context) {
            super(v);

            vPic = (ImageView) v.findViewById(R.id.ivIcon);

            item = (RelativeLayout) v.findViewById(R.id.rlItem);
            // Each tile root becomes a square of 80 dp converted to pixels by CommonTasks, with
            // the fraction dropped by intValue.
            Float mMargins = CommonTasks.convertDpToPixel(80, context);
            ViewGroup.LayoutParams imageParams = item.getLayoutParams();
            imageParams.height = mMargins.intValue();
            imageParams.width = mMargins.intValue();
            item.setLayoutParams(imageParams);

        }
    }
}
