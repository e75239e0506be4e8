/* Stand-in for the Fyber SDK's InterstitialRequester. */
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

/**
 * Its request never calls onAdNotAvailable, unlike the real SDK.
 */
public class InterstitialRequester extends Requester {
    private InterstitialRequester(RequestCallback callback) {
        super(callback, AdFormat.INTERSTITIAL);
    }

    public static InterstitialRequester create(RequestCallback callback) {
        return new InterstitialRequester(callback);
    }
}
