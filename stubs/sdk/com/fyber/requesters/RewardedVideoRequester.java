/* Stand-in for the Fyber SDK's RewardedVideoRequester. */
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

/**
 * Its request never calls onAdNotAvailable, unlike the real SDK.
 */
public class RewardedVideoRequester extends Requester {
    private RewardedVideoRequester(RequestCallback callback) {
        super(callback, AdFormat.REWARDED_VIDEO);
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }
}
