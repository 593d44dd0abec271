// Stand-in for the AdMob SDK (play-services-ads), which no registry here serves. Not Google's code:
// the stand-in's native ads have no media, so this type has no members.
package com.google.android.gms.ads;

public interface MediaContent {
}
