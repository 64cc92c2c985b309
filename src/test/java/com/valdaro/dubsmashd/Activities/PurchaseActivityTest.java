package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.valdaro.dubsmashd.AppUtils.AdManager;
import com.valdaro.dubsmashd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    /** The store's billing service as only a test can provide it; paid = it lists the full version as bought. */
    static class Store extends IInAppBillingService.Stub {
        final boolean paid;

        Store(boolean paid) {
            this.paid = paid;
        }

        @Override
        public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("store.buy"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int api, String pkg, String type, String continuation) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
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
        Intent bind = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.farsitel.bazaar", "Billing"), store);
    }

    /** Opens the screen, presses buy and lets the store's purchase screen answer resultCode. */
    private static PurchaseActivity buyAndAnswer(int resultCode) {
        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnBuy).performClick();
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, new Intent());
        return activity;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
    }

    private static void assertUnpaid(int toast) {
        assertEquals(RuntimeEnvironment.getApplication().getString(toast), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("golden", false));
        assertNull(prefs().getString("token", null));
    }

    @Test
    public void buyWithoutTheStoreEndsUnpaid() {
        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnBuy).performClick();
        assertUnpaid(R.string.purchase_no_store);
    }

    @Test
    public void purchaseConfirmedByTheStoreSetsGoldenAndKeepsToken() {
        installStore(new Store(true));
        assertTrue(AdManager.shouldDisplayAd());
        PurchaseActivity activity = buyAndAnswer(Activity.RESULT_OK);
        assertTrue(prefs().getBoolean("golden", false));
        assertFalse(AdManager.shouldDisplayAd()); // golden: no limited-version dialog, no ad
        assertEquals("t-42", prefs().getString("token", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultOkTheStoreDoesNotConfirmEndsUnpaid() {
        installStore(new Store(false));
        buyAndAnswer(Activity.RESULT_OK);
        assertUnpaid(R.string.purchase_failed);
    }

    @Test
    public void canceledPurchaseEndsUnpaid() {
        installStore(new Store(true));
        buyAndAnswer(Activity.RESULT_CANCELED);
        assertUnpaid(R.string.purchase_canceled);
    }
}
