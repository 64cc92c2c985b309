// Stand-in for the Tapsell video ad SDK's CheckCtaAvailabilityResponseHandler
// (ir.tapsell.tapsellvideosdk.developer): the answer of DeveloperInterface.checkCtaAvailability.
package ir.tapsell.tapsellvideosdk.developer;

public interface CheckCtaAvailabilityResponseHandler {
    void onResponse(Boolean isConnected, Boolean isAvailable);
}
