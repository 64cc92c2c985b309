/*
 * Drives the full-version purchase through an in-app billing service that the test binds in place
 * of the store's. `Store` answers the buy request with a pending intent, and answers the purchase
 * query with the golden item or with nothing. `buyAndAnswer` then delivers the store screen's
 * result code. The preferences "golden" and "token" hold the outcome. `limitedOnDouble` checks how
 * that outcome reaches the home screen: the limited-version dialog appears on "double" only while
 * the app is unpaid.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.OnStandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Covers four cases: no store at all, a confirmed purchase, a result of OK that the store's
 * purchase list does not back up, and a cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest extends OnStandInBackend {

    /** The store's billing service as only a test can provide it; paid = it lists the full version as bought. */
    static class Store extends IInAppBillingService.Stub {
        /**
         * Decides only what `getPurchases` lists; `getBuyIntent` answers the same way in both
         * cases.
         */
        final boolean paid;

        Store(boolean paid) {
            this.paid = paid;
        }

        @Override
        public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // Response code 0 together with a pending intent lets the screen go on to
            // `startIntentSenderForResult`. That request is what `buyAndAnswer` reads its request
            // code from.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("store.buy"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int api, String pkg, String type, String continuation) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            // A paid store lists the "golden" item with purchase state 0 and token "t-42". The
            // success test expects that token in the preferences.
            if (paid) {
                skus.add("golden");
                data.add("{\"productId\":\"golden\",\"purchaseState\":0,\"purchaseToken\":\"t-42\"}");
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            return b;
        }
    }

    private static void installStore(Store store) {
        // Binding to this action and package now reaches `store`. Tests that skip this call get no
        // billing service at all.
        Intent bind = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.farsitel.bazaar", "Billing"), store);
    }

    /** The home screen, its drawer item 3 pressed: the screen that item starts. */
    private static PurchaseActivity openFromDrawer(ActivityController<MainActivity> main) {
        ListView drawer = (ListView) main.get().findViewById(R.id.list_slidermenu);
        // Drawer position 3 with id 3 has to start the purchase screen; this is asserted before
        // the screen is built.
        drawer.performItemClick(null, 3, 3);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
        // Pauses the home screen as if the purchase screen covered it. `limitedOnDouble` resumes
        // it before its check.
        main.pause();
        return open(started);
    }

    private static PurchaseActivity open(Intent intent) {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        // Drains the main looper so the service binding and its callbacks finish before buy is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Presses buy and lets the store's purchase screen answer resultCode. */
    private static void buyAndAnswer(PurchaseActivity activity, int resultCode) {
        activity.findViewById(R.id.btnBuy).performClick();
        // Buy must have started an intent sender for a result. Its request code is reused so the
        // screen accepts the answer as its own.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // The reply intent is empty, so the outcome rests on the result code and on what the store
        // lists afterwards.
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, new Intent());
    }

    /** Back on the home screen, "more" then "double": true when the limited-version dialog comes instead. */
    private static boolean limitedOnDouble(ActivityController<MainActivity> main) {
        main.resume();
        main.get().findViewById(R.id.llMore).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.llDouble).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the limited-version dialog has the buy-golden entry, so another dialog on screen
        // does not count.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.llBuyGolden) != null;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
    }

    private static void assertUnpaid(int toast) {
        assertEquals(RuntimeEnvironment.getApplication().getString(toast), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("golden", false));
        // An unpaid outcome leaves no golden flag and no token, whichever toast explains it.
        assertNull(prefs().getString("token", null));
    }

    @Test
    public void fromTheDrawerWithoutTheStoreStaysUnpaidAndLimited() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Without `installStore`, pressing buy ends at once with the no-store toast.
        openFromDrawer(main).findViewById(R.id.btnBuy).performClick();
        assertUnpaid(R.string.purchase_no_store);
        assertTrue(limitedOnDouble(main));
    }

    @Test
    public void fromTheDrawerAPurchaseTheStoreConfirmsMakesGolden() {
        installStore(new Store(true));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PurchaseActivity purchase = openFromDrawer(main);
        buyAndAnswer(purchase, Activity.RESULT_OK);
        assertTrue(prefs().getBoolean("golden", false));
        assertEquals("t-42", prefs().getString("token", null));
        assertTrue(purchase.isFinishing());
        // Once golden, "double" no longer brings the limited-version dialog on the resumed home
        // screen.
        assertFalse(limitedOnDouble(main));
    }

    @Test
    public void resultOkTheStoreDoesNotConfirmEndsUnpaid() {
        installStore(new Store(false));
        // `open(null)` builds the purchase screen directly, skipping the drawer, for the cases
        // that only check the purchase result.
        buyAndAnswer(open(null), Activity.RESULT_OK);
        assertUnpaid(R.string.purchase_failed);
    }

    @Test
    public void canceledPurchaseEndsUnpaid() {
        installStore(new Store(true));
        // The store would list the item as bought, but a canceled result still ends unpaid, with
        // the canceled message.
        buyAndAnswer(open(null), Activity.RESULT_CANCELED);
        assertUnpaid(R.string.purchase_canceled);
    }
}
