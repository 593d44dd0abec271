// Stand-in for the AdMob SDK (play-services-ads), which no registry here serves. Not Google's code:
// loads never fail here, so no LoadAdError is ever made.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
