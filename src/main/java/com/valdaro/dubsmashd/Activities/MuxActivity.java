package com.valdaro.dubsmashd.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.valdaro.dubsmashd.R;

/**
 * Only shows activity_mux and its options menu.
 */
public class MuxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mux);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mux, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

}
