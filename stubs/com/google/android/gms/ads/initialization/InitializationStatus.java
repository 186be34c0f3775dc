// Stand-in for the ads SDK, which no registry serves: what initialization reports.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
