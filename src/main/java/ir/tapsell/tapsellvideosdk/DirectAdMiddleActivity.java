/*
 * Full-screen translucent activity that asks a server for a direct ad suggestion, lets the chosen
 * item run, then asks for the award earned and returns it to the caller. On a fresh start onCreate
 * sends a request marked "4" and stores the user's coin count. The first onResume only sets
 * resumedBefore. A later onResume, or one after recreation with a saved true flag, sends a request
 * marked "3" and computes the award. resumedBefore, userCoin and type are saved in
 * onSaveInstanceState so a recreated instance resumes at the award step. Every outcome reports
 * connected, available and award extras with result code 35.
 */
package ir.tapsell.tapsellvideosdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.a;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.c;
import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;
import ir.tapsell.tapsellvideosdk.utils.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Direct ad show activity.
 *
 */
public class DirectAdMiddleActivity extends Activity {

    /** The minimum award amount */
    private Integer minAward;
    /** Amount of the user coins before the ad */
    Integer userCoin = null;
    /** The user selected SuggestedCallToAction */
    SuggestedCallToActionsItem suggestedItem;
    /** The type of the SuggestedCallToAction */
    Integer type;
    /** Saved state of current activity */
    Bundle savedState;
    /** Check if needed to resumed again */
    private boolean resumedBefore = false;
    /** The layout used in this activity */
    private LinearLayout layout;

    /**
     * Setup core layout with a translucent black background
     */
    private void setupLayout() {
        // The colour 0xc0000000 is black with alpha 0xc0 (192 of 255), about 75% opaque, so the
        // screen underneath still shows faintly.
        layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setBackgroundColor(0xc0000000);
        setContentView(layout);
    }

    /**
     * Result main method.
     * This puts connected, availability and award amount values into intent.
     */
    private void setDirectResult(boolean res1, boolean res2, int res3) {
        Intent intent = new Intent();
        intent.putExtra("TAPSELL_DIRECT_CONNECTED_RESPONSE", res1);
        intent.putExtra("TAPSELL_DIRECT_AVAILABLE_RESPONSE", res2);
        intent.putExtra("TAPSELL_DIRECT_AWARD_RESPONSE", res3);
        // setResult only stores the result, and it reaches the caller when the activity finishes;
        // finishWithResult therefore sets it before calling finish.
        setResult(35, intent);
    }

    /**
     * Finishing activity with a result
     */
    final void finishWithResult(final boolean res1, final boolean res2, final int res3) {
        setDirectResult(res1, res2, res3);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed so it is already in place when the default
        // back handling finishes the activity; the user leaving reports no connection, no ad and
        // zero award.
        setDirectResult(false, false, 0);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();

        /**
         *  Setting showing activity status
         */
        a.a(true, this);

        //save state for further usage
        savedState = savedInstanceState;
        // Runs the suggestion request only on a fresh start; an instance recreated after the ad
        // was shown skips it and goes straight to the award query in onResume.
        if (!resumedBefore && (savedInstanceState == null || !savedInstanceState.containsKey("isResumedBefore") || !savedInstanceState.getBoolean("isResumedBefore"))) {
                // show dialog
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setTitle("کمی صبر کنید");
                dialog.setMessage("در حال برقراری ارتباط");
                dialog.show();

                //collect user info
                final Map<String, Object> map = new HashMap<String, Object>();
                //fetch
            final Map fetched = b.a(this).f();
                map.putAll(fetched);

                //request a suggestion
                minAward = getIntent().getIntExtra("minAward", DeveloperInterface.DEFAULT_MIN_AWARD);
                // Missing extras fall back to DeveloperInterface.DEFAULT_MIN_AWARD and type 3.
                type = getIntent().getIntExtra("type", 3);

            // Failure finishes with not connected; success with a null item finishes with
            // connected but unavailable; success with an item keeps the dialog open and hands it
            // to the item.
            c.a().a(minAward, this, map, "4", type, new ServiceSimpleCallback() {
                    @Override
                    public void onResponse(Boolean response, Integer errno, Object item, Integer coin, Integer bonus) {
                    b.a(DirectAdMiddleActivity.this).b(type);
                        if (response) {
                        b.a(DirectAdMiddleActivity.this).b(fetched.get("doneSuggestions").toString());
                            if (item == null) {
                                // tapsell has no suggestion for this event
                                finishWithResult(true, false, 0);
                                dialog.dismiss();
                                finish();
                            } else {
                                suggestedItem = (SuggestedCallToActionsItem) item;
                                // The balance before the ad is the baseline that onResume
                                // subtracts from the later balance.
                                userCoin = coin;
                                suggestedItem.selectItem(DirectAdMiddleActivity.this, dialog);
                            }
                        } else {
                            // some error has occured and we simply do not provide this ad
                            finishWithResult(false, false, 0);
                            // Exceptions from dismiss are printed and ignored so that the result
                            // already set still stands.
                            try {
                            dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

            ir.tapsell.tapsellvideosdk.threads.a.a(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        try {
            // Only a nonzero saved type replaces the current value.
            if (savedInstanceState != null && savedInstanceState.containsKey("type") &&
                    savedInstanceState.getInt("type", 0) != 0) {
                type = savedInstanceState.getInt("type");
            }
            // onRestoreInstanceState runs before onResume, so storing the bundle here lets
            // onResume see isResumedBefore and userCoin.
            savedState = savedInstanceState;
        } catch (Exception ignored) {
            //doesn't need to care if exception called
            ignored.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first onResume after a fresh onCreate finds both conditions false and only marks
        // resumedBefore, so the award is queried when the user comes back from the ad.
        if (resumedBefore || (savedState != null && savedState.containsKey("isResumedBefore") && savedState.getBoolean("isResumedBefore"))) {
            //is resumed before
            //ask the server for the award of the shown suggestion
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setTitle("کمی صبر کنید");
                dialog.setMessage("در حال برقراری ارتباط");
                dialog.show();

            //fetch
            final Map userMap = b.a(this).f();
                // The award request passes null for minAward and type and uses the map read just
                // above.
                c.a().a(null, this, userMap, "3", null, new ServiceSimpleCallback() {
                    @Override
                    public void onResponse(Boolean response, Integer errno, Object item, Integer coin, Integer bonus) {
                    b.a(DirectAdMiddleActivity.this).b(type);
                        if (!response) {
                            //failed
                            finishWithResult(false, false, 0);
                        } else {
                        b.a(DirectAdMiddleActivity.this).b(userMap.get("doneSuggestions").toString());
                            int finalCoin;
                            try {
                                // If the server reports 150 coins and the stored baseline is 100,
                                // the result is 50. A recreated instance has a null userCoin and
                                // falls back to the saved value; any exception here gives 0.
                                finalCoin = coin - (userCoin == null ? savedState.getInt("userCoin") : userCoin);
                            } catch (Exception e) {
                                finalCoin = 0;
                                e.printStackTrace();
                            }
                            // A null bonus counts as 0, so a 50 coin gain with a bonus of 10
                            // reports an award of 60.
                            finishWithResult(true, true, finalCoin + (bonus != null ? bonus : 0));
                        }
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                });
        }
        // This is set after the check so that only a later resume triggers the award query.
        resumedBefore = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            //save all data
            outState.putBoolean("isResumedBefore", resumedBefore);
            // putInt takes an int, so a null Integer would throw on unboxing; when the key is
            // absent the award step falls back to the catch and reports 0.
            if (userCoin != null) {
                outState.putInt("userCoin", userCoin);
            }
            if (type != null) {
                outState.putInt("type", type);
            }
        } catch (Exception ignored) {
            //to handle exceptions
            ignored.printStackTrace();
        }
    }

}
