// Stand-in for the AdMob SDK (play-services-ads), which no registry here serves. Not Google's code:
// the stand-in never fails a load or a show, so no AdError is ever made.
package com.google.android.gms.ads;

public class AdError {
}
