// Stand-in for the Adad ad network SDK's AdView (ir.adad.client): a banner that never loads an ad,
// so it stays gone and its listener is never called.
package ir.adad.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setAdListener(AdListener listener) {
    }
}
