// Stand-in for the Tapsell video ad SDK's ServiceSimpleCallback
// (ir.tapsell.tapsellvideosdk.services.asynchservices.callback): the answer of a service request.
package ir.tapsell.tapsellvideosdk.services.asynchservices.callback;

public interface ServiceSimpleCallback {
    void onResponse(Boolean response, Integer errno, Object item, Integer coin, Integer bonus);
}
