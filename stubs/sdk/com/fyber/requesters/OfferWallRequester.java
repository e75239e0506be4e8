/* Stand-in for the Fyber SDK's OfferWallRequester. */
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

/**
 * Its request never calls onAdNotAvailable, unlike the real SDK.
 */
public class OfferWallRequester extends Requester {
    private OfferWallRequester(RequestCallback callback) {
        super(callback, AdFormat.OFFER_WALL);
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }
}
