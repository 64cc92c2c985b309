/*
 * Fills nav_drawer_list_item rows from NavDrawerItem objects for a list and reuses recycled rows.
 * Each new row gets the default font and keeps its title's original colours in its tag. A reused
 * row can then have those colours restored when its new item sets none, and its icon cleared when
 * the item has none.
 */
package com.valdaro.dubsmashd.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaro.dubsmashd.AppUtils.FontUtil;
import com.valdaro.dubsmashd.Objects.NavDrawerItem;
import com.valdaro.dubsmashd.R;

import java.util.ArrayList;

/**
 * The drawer rows: icon, title in the item's colour. Clicks are handled by the list's listener.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public NavDrawerItem getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids; the rows have no stable ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nav_drawer_list_item, parent, false);
            ((TextView) convertView.findViewById(R.id.tvNavTitle)).setTypeface(FontUtil.getFontDefault());
            // Kept only on creation, so the tag holds the layout's own colours, not a colour set
            // later.
            convertView.setTag(((TextView) convertView.findViewById(R.id.tvNavTitle)).getTextColors());
        }
        NavDrawerItem item = getItem(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.ivNavIcon);
        TextView title = (TextView) convertView.findViewById(R.id.tvNavTitle);
        // -1 means no icon; clearing it stops a reused row from showing the previous item's icon.
        if (item.getIcon() != -1)
            icon.setImageResource(item.getIcon());
        else
            icon.setImageDrawable(null);
        title.setText(item.getTitle());
        // -1 means no colour, and the tag's defaults are restored; otherwise a reused row would
        // keep the last item's colour. Any other value is a colour resource id.
        if (item.getColor() != -1)
            title.setTextColor(context.getResources().getColor(item.getColor()));
        else
            title.setTextColor((ColorStateList) convertView.getTag());
        return convertView;
    }
}
