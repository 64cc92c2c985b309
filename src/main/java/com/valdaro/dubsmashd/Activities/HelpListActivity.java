/*
 * Lists five fixed help topics and opens Help for the tapped one, passing its title as the "name"
 * extra. onCreate loads a list of colour strings from the app database, then a BaseAdapter builds
 * each row through an ItemHolder that sets the title, its colour and its click handler. A colour
 * is drawn at random from that list the first time a title is shown and cached in colorInfo. The
 * same title therefore keeps its colour when rows are rebound while the activity lives.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class HelpListActivity extends Activity {
    public static String TAG = HelpListActivity.class.getSimpleName();
    FirebaseAnalytics firebaseAnalytics;
    Typeface font;
    ListView list;
    ItemAdapter adapter;

    /**
     * Holds the colour strings loaded from the database in onCreate; getRandomColor reads from it,
     * so it is filled before the adapter is set.
     */
    ArrayList<String> mColors;
    /**
     * Maps each title to the colour it was first given, so rebinding a row reuses that colour
     * instead of drawing a new one.
     */
    HashMap<String, String> colorInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help_list);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

        DubShowApp.seenOthers = true;
        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");

        colorInfo = new HashMap<>();

        ImageView back = (ImageView) findViewById(R.id.ivBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView headerTitle = (TextView) findViewById(R.id.tvTitle);

        headerTitle.setTypeface(font);

        list = (ListView) findViewById(R.id.lvItems);
        list.setDividerHeight(1);

        // The order here is the display order, and each string is sent to Help as its "name"
        // extra, so it has to equal one of the titles Help matches on.
        ArrayList<String> items = new ArrayList<>();

        items.add("صداهای من");
        items.add("ویدیو میکس");
        items.add("خوانندگی");
        items.add("تماس با ما در تلگرام");
        items.add("ضبط ویدیو");

        // The database is opened only for this read and closed right after; mColors keeps the
        // returned list.
        DubShowApp.database.open();
        mColors = DubShowApp.database.getColors();
        DubShowApp.database.close();

            adapter = new ItemAdapter(items);
            list.setAdapter(adapter);
    }

    /**
     * Looks up a row's views once per inflated row, so recycled rows skip the findViewById calls.
     */
    public class ItemHolder {
        private TextView catTitle = null;
        private TextView catNumber = null;
        private RelativeLayout item = null;
        private View bar = null;

        ItemHolder(View v) {
            catTitle = (TextView) v.findViewById(R.id.tvCategory);
            catNumber = (TextView) v.findViewById(R.id.tvNumber);
            item = (RelativeLayout) v.findViewById(R.id.rlItem);
            bar = v.findViewById(R.id.vBar);
        }

        @SuppressLint("InlinedApi")
        void populateFrom(final String cat) {
            catTitle.setTypeface(font);
            catTitle.setText(cat);

            if (colorInfo.containsKey(cat)) {
                try {
                    String c = colorInfo.get(cat);
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse; the exception is caught and printed, and the views keep whatever
                    // colour they already had.
                    catTitle.setTextColor(Color.parseColor(c));
                    bar.setBackgroundColor(Color.parseColor(c));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    String c = getRandomColor();
                    catTitle.setTextColor(Color.parseColor(c));
                    bar.setBackgroundColor(Color.parseColor(c));
                    // The colour is stored only after both parse calls succeed, so a bad string is
                    // not cached and a new colour is drawn on the next bind.
                    colorInfo.put(cat, c);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The listener captures cat, and replacing it on every bind keeps a recycled row from
            // opening the title it showed before.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HelpListActivity.this, Help.class);
                    Bundle extras = new Bundle();
                    extras.putString("name", cat);

                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Picks a colour from mColors, or a fixed fallback when the list is empty.
     */
    public String getRandomColor() {
        Random r = new Random();
        String s;

        if (mColors.size() != 0) {
            int random = r.nextInt();

            // nextInt can return a negative value, so the sign is flipped before the modulo. For
            // example, -7 with three colours becomes 7, and 7 % 3 = 1 picks mColors.get(1).
            if(random < 0) {
                random *= -1;
            }

            int index = random % mColors.size();
            s = mColors.get(index);
        } else
            s = "#1a1a1a";

        return s;
    }

    class ItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Holds the caller's list by reference rather than a copy, so setJSON's clear and addAll
         * also change the list built in onCreate.
         */
        ArrayList<String> adapterList = null;

        public ItemAdapter(ArrayList<String> arr) {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adapterList = arr;
        }

        public ArrayList<String> getList() {
            return adapterList;
        }

        public void setJSON(List<String> arr) {
            adapterList.clear();
            adapterList.addAll(arr);
        }

        @Override
        public int getCount() {

            // A null list counts as zero rows.
            return (adapterList == null) ? 0 : adapterList.size();
        }

        @Override
        public String getItem(int position) {
            return adapterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is returned as the id, so ids do not stay with an item if the list
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated and given a holder stored as its tag, while a recycled row
            // gets its holder back from that tag. Both paths then rebind through populateFrom.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_category_mix, null);

                ItemHolder holder = new ItemHolder(convertView);

                String cat = getItem(position);
                holder.populateFrom(cat);
                convertView.setTag(holder);
            } else {
                ItemHolder holder = (ItemHolder) convertView.getTag();

                String cat = getItem(position);
                holder.populateFrom(cat);
            }

            return convertView;
        }
    }
}
