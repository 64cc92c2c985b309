/*
 * Binds to the store's billing service on create and unbinds on destroy if the bind succeeded. A
 * tap on the buy button asks the service for a buy intent. If one comes back with code 0, the
 * store's purchase screen is started for a result; otherwise the owned purchases are checked
 * directly. Any result but cancel also reaches confirmPurchase, which sets the flag only for a
 * purchased "golden" entry, then turns off banner ads and finishes. billing is null before the
 * connection arrives and after a disconnect, and each use checks for that.
 */
package com.valdaro.dubsmashd.Activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.valdaro.dubsmashd.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import ir.adad.client.Adad;

/**
 * Offers the full ("golden") version and buys it through Cafe Bazaar's in-app billing. Only a purchase
 * the store confirms sets "golden" (and keeps its token under "token"); callers re-read "golden" when
 * they resume.
 */
public class PurchaseActivity extends Activity {
    static final String SKU_GOLDEN = "golden";
    /**
     * Request code that ties onActivityResult back to the purchase flow.
     */
    static final int RC_BUY = 1001;
    /**
     * Billing API version passed on every call.
     */
    private static final int BILLING_API = 3;
    private static final String ITEM_TYPE = "inapp";

    IInAppBillingService billing;
    boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billing = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billing = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
        intent.setPackage("com.farsitel.bazaar");
        // bindService returns false when no matching service exists; bound then stays false and
        // onDestroy skips unbinding.
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);

        findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });
    }

    void buy() {
        // Before onServiceConnected runs, or after a disconnect, a tap only shows a message.
        if (billing == null) {
            toast(R.string.purchase_no_store);
            return;
        }
        try {
            // The last argument is the developer payload, sent empty.
            Bundle buy = billing.getBuyIntent(BILLING_API, getPackageName(), SKU_GOLDEN, ITEM_TYPE, "");
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // A non-zero code or a missing intent goes to confirmPurchase, which sets the flag
            // only if the store already lists the item as owned.
            if (buy.getInt("RESPONSE_CODE") == 0 && pendingIntent != null)
                startIntentSenderForResult(pendingIntent.getIntentSender(), RC_BUY, new Intent(), 0, 0, 0);
            else
                confirmPurchase(); // e.g. already owned
        } catch (RemoteException | IntentSender.SendIntentException e) {
            e.printStackTrace();
            toast(R.string.purchase_failed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_BUY)
            return;
        // Any other result is checked against the store's owned list; the returned data is not
        // read.
        if (resultCode == RESULT_CANCELED)
            toast(R.string.purchase_canceled);
        else
            confirmPurchase();
    }

    /** Sets "golden" only when the store lists the full version as bought. */
    private void confirmPurchase() {
        if (billing == null) {
            toast(R.string.purchase_failed);
            return;
        }
        try {
            Bundle owned = billing.getPurchases(BILLING_API, getPackageName(), ITEM_TYPE, null);
            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            // The two lists run in parallel, so the SKU's index finds its JSON: skus [x, golden]
            // gives 1 and data.get(1). Missing lists or no match give -1.
            int i = skus == null || data == null ? -1 : skus.indexOf(SKU_GOLDEN);
            if (owned.getInt("RESPONSE_CODE") == 0 && i >= 0) {
                JSONObject purchase = new JSONObject(data.get(i));
                // purchaseState 0 is a completed purchase; any other state falls through to the
                // failure message.
                if (purchase.getInt("purchaseState") == 0) {
                    setGolden(purchase.getString("purchaseToken"));
                    return;
                }
            }
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
        toast(R.string.purchase_failed);
    }

    private void setGolden(String token) {
        // commit writes synchronously, so the flag is stored before finish() and before a caller
        // re-reads it on resume.
        getSharedPreferences("DubsmashD", MODE_PRIVATE).edit()
                .putBoolean("golden", true)
                .putString("token", token)
                .commit();
        Adad.disableBannerAds();
        toast(R.string.purchase_done);
        finish();
    }

    private void toast(int msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        if (bound)
            unbindService(connection);
        super.onDestroy();
    }
}
