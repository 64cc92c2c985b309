// Stand-in for the Adad ad network SDK's InterstitialAdListener (ir.adad.client): the full-screen
// ad callbacks.
package ir.adad.client;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialAdDisplayed();

    void onInterstitialClosed();
}
