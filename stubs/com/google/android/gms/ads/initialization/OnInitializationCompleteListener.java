// Stand-in for the AdMob SDK (play-services-ads), which no registry here serves. Not Google's code.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
