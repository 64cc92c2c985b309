// Stand-in for the Tapsell video ad SDK's SuggestedCallToActionsItem
// (ir.tapsell.tapsellvideosdk.services.models): a suggested ad. The stand-in service never
// suggests one; selecting it shows nothing and only closes the waiting dialog.
package ir.tapsell.tapsellvideosdk.services.models;

import android.app.Activity;
import android.app.ProgressDialog;

public class SuggestedCallToActionsItem {

    public void selectItem(Activity activity, ProgressDialog dialog) {
        dialog.dismiss();
    }
}
