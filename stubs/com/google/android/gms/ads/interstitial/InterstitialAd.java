// Stand-in for the Google Mobile Ads SDK (not served by any registry): no ad ever loads.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/** No instance is ever handed out: load always reports a failure on the main looper. */
public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback loadCallback) {
        // The context, ad unit ID and request are ignored, whereas the real load uses them to
        // request an ad.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill: stand-in SDK", "com.google.android.gms.ads")));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
