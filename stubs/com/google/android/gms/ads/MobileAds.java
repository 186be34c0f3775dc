// Stand-in for the ads SDK, which no registry serves: no ad server is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    // initialization completes on the main looper, after the call returns
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Passes an empty status; the SDK's maps each adapter's state.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }
}
