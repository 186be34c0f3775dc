// Stand-in for the ads SDK, which no registry serves: why no ad was loaded.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
