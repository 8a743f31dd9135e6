// Stand-in for Google Mobile Ads' AdRequest (play-services-ads is not served): no request leaves the
// device, so the network extras are not sent anywhere.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            // The extras are dropped; the real builder sends them.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
